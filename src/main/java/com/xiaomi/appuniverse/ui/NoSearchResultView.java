/*
 * Shows an empty-search message followed by one button per third-party market where the user can
 * repeat the query. The constructor inflates a fixed layout whose first two children are kept.
 * updateData replaces every later child with a ThirdPartMarketItem bound to one
 * SearchThirdPartInfo. Tapping an item opens SearchThirdPartyActivity with the current query and
 * that market's type, name and icon URL. All items share one static horizontal padding.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.model.SearchThirdPartInfo;

import java.util.List;

public class NoSearchResultView extends LinearLayout {
  private TextView mTipView;

  public static class ThirdPartMarketItem extends LinearLayout {
    /**
     * -1 means unset. Each measure pass keeps the smallest padding seen, so every item gets the
     * same side padding, decided by the widest content. Being static, it is not reset between
     * views.
     */
    public static int sPadding = -1;
    private ImageSwitcher mIcon;
    private String mIconUrl;
    private String mMarketName;
    private String mMarketType;
    private TextView mNameView;

    public ThirdPartMarketItem(Context context, AttributeSet attrs) {
      super(context, attrs);
    }

    /**
     * Requires onFinishInflate to have run, since mNameView and mIcon are found there.
     */
    public void bind(SearchThirdPartInfo item) {
      this.mMarketName = item.mMarketName;
      this.mMarketType = item.mMarketType;
      this.mIconUrl = item.mMarketIconUrl;
      this.mNameView.setText(getContext().getString(R.string.search_other_market, this.mMarketName));
      setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          // The item must live in a SearchActivityPhone; its current query is passed on to the
          // third-party search.
          SearchActivityPhone activity = (SearchActivityPhone) ThirdPartMarketItem.this.getContext();
          Intent intent = new Intent(activity, SearchThirdPartyActivity.class);
          intent.putExtra("searchQuery", activity.getCurrQuery());
          intent.putExtra("searchMarketType", ThirdPartMarketItem.this.mMarketType);
          intent.putExtra("searchMarketName", ThirdPartMarketItem.this.mMarketName);
          intent.putExtra("searchMarketIcon", ThirdPartMarketItem.this.mIconUrl);
          activity.startActivity(intent);
        }
      });
      ImageUtils.loadIcon(this.mIcon, this.mIconUrl);
    }

    @Override
    public void onFinishInflate() {
      super.onFinishInflate();
      this.mIcon = (ImageSwitcher) findViewById(R.id.icon);
      this.mNameView = (TextView) findViewById(R.id.name);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      LayoutParams lp = (LayoutParams) this.mIcon.getLayoutParams();
      // Centers icon plus name: width 600, icon 80, name 200, margin 20 gives (600-80-200-20)/2 =
      // 150.
      int padding = (((getMeasuredWidth() - this.mIcon.getMeasuredWidth()) - this.mNameView.getMeasuredWidth()) - lp.rightMargin) / 2;
      if (sPadding == -1 || sPadding > padding) {
        sPadding = padding;
      }
      setPadding(sPadding, 0, sPadding, 0);
    }
  }

  public NoSearchResultView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    setOrientation(LinearLayout.VERTICAL);
    // Attaching to this view makes the layout's children direct children, including the tip that
    // onFinishInflate looks up.
    LayoutInflater.from(getContext()).inflate(R.layout.no_search_result_view, this, true);
    setGravity(Gravity.CENTER);
  }

  @Override
  public void onFinishInflate() {
    super.onFinishInflate();
    this.mTipView = (TextView) findViewById(R.id.tip);
  }

  public void setTip(String tip) {
    this.mTipView.setText(tip);
  }

  public void updateData(List<SearchThirdPartInfo> markets) {
    // Keeps the first two children from the inflated layout and removes market items left from an
    // earlier call, starting at the end.
    while (getChildCount() > 2) {
      removeViewAt(getChildCount() - 1);
    }
    // A null list leaves only the fixed children.
    if (markets != null) {
      LayoutInflater inflater = LayoutInflater.from(getContext());
      for (SearchThirdPartInfo market : markets) {
        // Inflated against this parent without attaching, so the item gets margin layout params
        // whose top spacing can be set before addView.
        ThirdPartMarketItem item = (ThirdPartMarketItem) inflater.inflate(R.layout.no_search_result_third_part_market, this, false);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) item.getLayoutParams();
        layoutParams.topMargin = getContext().getResources().getDimensionPixelSize(R.dimen.search_third_part_market_button_spacing);
        item.setLayoutParams(layoutParams);
        addView(item);
        item.bind(market);
      }
    }
  }
}
