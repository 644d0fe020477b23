/*
 * Turns a download-history list of AppInfo into rows of date headers, app items and one footer,
 * and lets the user select apps in a delete mode or an install mode. generateData builds the rows
 * and analytics params, and the convert overrides bind them. Mode flags set through
 * setIsDeleteMode and setIsInstallMode decide whether checkboxes and click-to-select appear.
 * canSetState tells the SelectionTracker which adapter positions may be selected. The tracker then
 * sends a "Selection-Changed" payload that refreshes only the checkbox. getExposeEventItems
 * reports the analytics params of app rows that are fully on screen.
 */
package com.xiaomi.appuniverse.ui

import android.graphics.Rect
import android.graphics.Typeface
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.utils.IExposureEvent
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.data.DownloadInstallManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.Item
import com.xiaomi.appuniverse.model.ItemApp
import com.xiaomi.appuniverse.model.ItemText
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.rvselection.SelectionTracker
import com.xiaomi.appuniverse.widget.SelectionAdapter
import java.util.Calendar
import java.util.Date

class DownloadHistoryRvAdapter(private val iNativeFragmentContext: INativeFragmentContext<BaseFragment>) :
    CommonAppsRvAdapter(),
    IExposureEvent, SelectionAdapter {

  /**
   * Stays null until setSelectionTracker is called; until then checkboxes read as unchecked and
   * selection clicks do nothing.
   */
  private var tracker: SelectionTracker? = null
  /**
   * At most one of delete and install mode is on, because each setter clears the other;
   * mIsActionMode is true when either is on.
   */
  private var mIsDeleteMode = false
  private var mIsInstallMode = false
  private var mIsActionMode = false

  override fun addAppItemType(delegate: BaseMultiTypeDelegate<Item>) {
    delegate.addItemType(Item.TYPE_APP, R.layout.editable_common_app_item_container)
  }

  /**
   * Uses the default Calendar time zone; MONTH is zero-based, so a January time yields month 1.
   */
  private fun getTimeAsString(time: Long): String {
    val date = Date(time)
    val calendar = Calendar.getInstance()
    calendar.time = date
    val year = calendar[Calendar.YEAR]
    val month = calendar[Calendar.MONTH] + 1
    val day = calendar[Calendar.DAY_OF_MONTH]
    // Two times on the same calendar day format to equal strings, which generateData relies on to
    // group apps under one header.
    return context.getString(R.string.download_time, year, month, day)
  }

  override fun getCommonAppItem(helper: BaseViewHolder): CommonAppItem {
    return helper.getView(R.id.editable_app_item)
  }

  /**
   * A header is added only when the day changes from the previous app. Input sorted by download
   * time therefore gets one header per day. index counts apps only, so item_position skips
   * headers. The footer is always added, so empty input yields a list holding just the
   * footer.
   */
  override fun generateData(appInfoList: List<AppInfo>): MutableList<Item> {
    val data = mutableListOf<Item>()
    val pageRefInfo = iNativeFragmentContext.pageRefInfo
    var index = 0
    var lastTimeString = ""
    appInfoList.forEach { appInfo ->
      val timeString = getTimeAsString(appInfo.downloadTime)
      // a date header precedes each group of apps downloaded on the same day
      if (!TextUtils.equals(lastTimeString, timeString)) {
        data.add(ItemText(Item.TYPE_HEADER, timeString))
        lastTimeString = timeString
      }
      // For apps A and B on one day and C on the next, rows are header, A(0), B(1), header, C(2),
      // footer, so the value here is the app's rank, not its adapter position.
      val refInfo = RefInfo(pageRefInfo.ref, index.toLong())
      val oneTrackParam = appInfo.oneTrackParam
      // Page-level params are merged into the app's params, skipped when createOneTrackParams
      // returns null; item_position is put afterwards, so it replaces any value of that key from
      // the page.
      OneTrackAnalyticUtils.createOneTrackParams(pageRefInfo)?.let {
        oneTrackParam.putAll(it)
      }
      oneTrackParam.put("item_position", index)
      refInfo.addLocalOneTrackParams(oneTrackParam)
      data.add(
          ItemApp(
              appInfo = appInfo,
              refInfo = refInfo,
          ))
      index++
    }
    data.add(Item(Item.TYPE_FOOTER))
    return data
  }

  override fun convert(helper: BaseViewHolder, item: Item) {
    // The header's own top padding is kept before super.convert changes it at position 0.
    if (helper.itemViewType == Item.TYPE_HEADER) helper.getView<FrameLayout>(R.id.list_common_header).let {
      if (it.getTag(R.id.list_common_header) == null) it.setTag(R.id.list_common_header, it.paddingTop)
    }
    super.convert(helper, item)
    // Only headers need restyling here; app rows are handled in convertAppItem, which
    // super.convert is expected to reach.
    when (helper.itemViewType) {
      Item.TYPE_HEADER -> {
        val headerView: TextView = helper.getView<TextView>(
            R.id.header_title)
        headerView.textSize = 13.09f
        headerView.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
        headerView.text = (item as ItemText).text
        headerView.setTextColor(
            AppGlobals.getResources().getColor(
                DarkUtils.adaptDarkRes(R.color.color_8C93B0, R.color.color_757989)))
        val frameLayout = helper.getView<FrameLayout>(R.id.list_common_header)
        // Reading the padding saved on first bind means a recycled header computes from the
        // original value each time, instead of losing 4 more px on every rebind; for a saved 40 px
        // the top padding becomes 36 px.
        val basePaddingTop = frameLayout.getTag(R.id.list_common_header) as Int
        frameLayout.setPadding(
            ResourceUtils.dp2px(21.81f),
            if (helper.adapterPosition == 0) (ResourceUtils.dp2px(10.45f)) else (basePaddingTop - 4),
            frameLayout.paddingRight,
            frameLayout.paddingBottom
        )
      }
    }
  }

  override fun convert(helper: BaseViewHolder, item: Item, payloads: List<Any>) {
    // Only the first payload is checked; this partial bind updates the checkbox state without
    // rebinding the rest of the row.
    if ("Selection-Changed" == payloads[0]) {
      if (item.type == Item.TYPE_APP) {
        val appItem = item as ItemApp
        val appInfo = appItem.appInfo
        val editableCommonAppItem = helper.getView<EditableCommonAppItem>(R.id.editable_app_item)
        // In install mode only apps that can be downloaded or installed have a checkbox, so the
        // others are left untouched.
        if (mIsInstallMode) {
          if (DownloadInstallManager.getManager().canDownloadOrInstall(appInfo)) {
            editableCommonAppItem.setCheckBoxChecked(tracker?.isSelected(helper.adapterPosition) ?: false)
          }
        } else if (mIsDeleteMode) {
          editableCommonAppItem.setCheckBoxChecked(tracker?.isSelected(helper.adapterPosition) ?: false)
        }
      }
    }
  }

  override fun convertAppItem(helper: BaseViewHolder, item: Item) {
    val appItem = item as ItemApp
    val appInfo = appItem.appInfo
    val editableCommonAppItem =
      helper.getView<EditableCommonAppItem>(R.id.editable_app_item)
    editableCommonAppItem.setNeedTrackClick(true)

    if (mIsInstallMode) {
      editableCommonAppItem.setNeedCheckBox(
          DownloadInstallManager.getManager().canDownloadOrInstall(appInfo))
      editableCommonAppItem.setCheckBoxChecked(tracker?.isSelected(helper.adapterPosition) ?: false)
    } else if (mIsDeleteMode) {
      editableCommonAppItem.setNeedCheckBox(true)
      editableCommonAppItem.setCheckBoxChecked(tracker?.isSelected(helper.adapterPosition) ?: false)
    } else {
      editableCommonAppItem.setNeedCheckBox(false)
    }
    // The listener reads adapterPosition at click time, so it counts header rows and stays correct
    // after items move; canSetState then decides whether the tracker accepts the toggle.
    if (mIsActionMode) {
      editableCommonAppItem.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
          tracker?.selectOrDeselect(helper.adapterPosition)
        }
      })
    } else {
      editableCommonAppItem.setOnClickListener(null)
    }
    editableCommonAppItem.setActionMode(mIsActionMode)
    super.convertAppItem(helper, item)
  }

  /**
   * Neither setter rebinds rows, so the change shows on screen only when items are next bound.
   */
  fun setIsDeleteMode(isDeleteMode: Boolean) {
    mIsDeleteMode = isDeleteMode
    if (mIsDeleteMode) {
      mIsInstallMode = false
    }
    mIsActionMode = mIsInstallMode || mIsDeleteMode
  }

  fun setIsInstallMode(isInstallMode: Boolean) {
    mIsInstallMode = isInstallMode
    if (mIsInstallMode) {
      mIsDeleteMode = false
    }
    mIsActionMode = mIsInstallMode || mIsDeleteMode
  }

  override fun getExposeEventItems(isFirstShow: Boolean, range: IntArray): MutableList<AnalyticParams> {
    return mutableListOf<AnalyticParams>().also { list ->
      for (index in range[0]..range[1]) {
        // A row counts only if its view is laid out, visible, shown, has a global visible rect and
        // passes UIUtils' full-visibility check.
        val itemVisible = recyclerView.layoutManager?.findViewByPosition(index).let {
          it != null && index >= 0 && it.visibility == View.VISIBLE && it.isShown && it.getGlobalVisibleRect(Rect()) && UIUtils.isViewCompleteVisible(
              it)
        }
        // Positions outside the data, such as a negative start, are skipped.
        val item = getItemOrNull(index) ?: continue
        if (itemVisible && item is ItemApp) {
          list.add(AnalyticParams.newInstance().apply {
            add("oneTrackParam_localOneTrackParams", item.refInfo.localOneTrackParams)
          })
        }
      }
    }
  }

  override fun setSelectionTracker(tracker: SelectionTracker) {
    this.tracker = tracker
  }

  /**
   * Only app rows are selectable: in install mode just those that can be downloaded or installed,
   * in delete mode all of them, and none otherwise; nextState is not consulted.
   */
  override fun canSetState(position: Int, nextState: Boolean): Boolean {
    val item = getItemOrNull(position) ?: return false
    if (item.type != Item.TYPE_APP) {
      return false
    }
    val appItem = (item as ItemApp).appInfo
    if (mIsInstallMode) {
      return DownloadInstallManager.getManager().canDownloadOrInstall(appItem)
    }
    if (mIsDeleteMode) {
      return true
    }
    return false
  }

  override fun canSelectMultiple(): Boolean = true

  override fun maxSelectCount(): Int {
    return -1
  }

}
