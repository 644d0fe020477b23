/*
 * A debug list row that shows a package name, title and dp string from a DebugJumpDpModel and,
 * when tapped, passes that package and dp to AppAssembleUtils.jumpThreePartyAppDp. The three text
 * views are looked up once in onFinishInflate, so a bind before inflation finishes skips the text
 * through the null-safe calls.
 */
package com.xiaomi.appuniverse.ui.debug

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.main.app_assemble.AppAssembleUtils
import com.xiaomi.appuniverse.ui.recyclerview.IItemModel
import com.xiaomi.appuniverse.ui.recyclerview.IItemView

class DebugCheckJumpDpView : RelativeLayout, IItemView {

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

  private var packageNameView: TextView? = null
  private var titleView: TextView? = null
  private var dpView: TextView? = null

  override fun onBindItem(model: IItemModel?, position: Int) {
    // Other model types, or a null checkJumpDpData, leave the previous text and click listener
    // unchanged.
    if (model is DebugActivity.DebugJumpDpModel) {
      model.checkJumpDpData?.apply {
        packageNameView?.text = packageName
        titleView?.text = title
        dpView?.text = dp
        setOnClickListener {
          AppAssembleUtils.jumpThreePartyAppDp(
            context,
            packageName,
            dp
          ) { isInstall, _ ->
            if (!isInstall) {
              // The callback's first flag says whether the package is installed, and only the
              // not-installed case shows a long toast.
              MarketApp.showToast("该应用未安装，预计跳转详情页~~~", Toast.LENGTH_LONG)
            }
          }
        }
      }
    }
  }

  override fun onFinishInflate() {
    super.onFinishInflate()
    packageNameView = findViewById(R.id.package_name_text_view)
    titleView = findViewById(R.id.title_text_view)
    dpView = findViewById(R.id.dp_text_view)
  }
}
