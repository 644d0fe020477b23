/*
 * Shows a recommendation group as a horizontally scrolling RecyclerView of CommonAppItem cells.
 * onFinishInflate sets up the list with a horizontal LinearLayoutManager, the inline adapter and
 * side padding, and pre-inflates cells into AsyncViewPool so that onCreateViewHolder can take them
 * from the pool. rebind must store a RefInfo before updateData, which tags each RecommendAppInfo
 * with that ref and its positions and then refreshes the adapter. Each cell has a rounded
 * background whose color changes while it is pressed.
 */
package com.xiaomi.appuniverse.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext;
import com.xiaomi.appuniverse.model.RecommendAppInfo;
import com.xiaomi.appuniverse.model.RecommendGroupInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.ui.AsyncViewPool;
import com.xiaomi.appuniverse.ui.BaseFragment;
import com.xiaomi.appuniverse.ui.CommonAppItem;
import com.xiaomi.appuniverse.util.AnimUtils;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.ResourceUtils;
import com.xiaomi.appuniverse.util.Trace;

import java.util.ArrayList;
import java.util.List;

public class HorizontalScrollableRecommendListView extends SecondaryAppListView {
    /**
     * Number of cells inflated ahead in onFinishInflate, so the first onCreateViewHolder calls can
     * take ready views from AsyncViewPool.
     */
    protected static final int PRE_INFLAATE_CHILD_COUNT = 6;
    protected TextView mAppName;
    protected RecyclerView mHorizentalListView;
    protected RecommendGroupInfo mRecommendGroup;
    /**
     * Starts empty, so getItemCount returns 0 before updateData replaces it with the group's list.
     */
    protected List<RecommendAppInfo> mRecommendList = new ArrayList<>();
    protected RefInfo mRefInfo;
    /**
     * Read once at construction; the layout for four or fewer items divides this width.
     */
    protected int screenWidth = getResources().getDisplayMetrics().widthPixels;
    
    protected RecyclerView.Adapter mAdapter = new RecyclerView.Adapter() {

        @Override
        public int getItemCount() {
            return mRecommendList.size();
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public RecyclerView.ViewHolder
                onCreateViewHolder(ViewGroup parent, int viewType) {

            // mChildLayoutRes comes from the superclass; the pooled view must be a CommonAppItem
            // or the cast fails.
            final CommonAppItem view = (CommonAppItem) AsyncViewPool
                    .get(HorizontalScrollableRecommendListView.this).getView(mChildLayoutRes);

            //Adapt to dark mode
            final GradientDrawable drawable = (GradientDrawable) getContext().getDrawable(R.drawable.native_radius_background);
            // The touch listener below recolors this same drawable, so press feedback and the
            // resting color share one object.
            drawable.setColor(DarkUtils.getBackgroundColorAdaptDark());
            view.setBackground(drawable);

            // Returning false leaves the event unconsumed, so the item's own click handling still
            // runs; only the color changes on press, and it is restored on release or cancel.
            view.setOnTouchListener((v, event) -> {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        drawable.setColor(AnimUtils.getTouchColorIgnoreForceDark());
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        drawable.setColor(DarkUtils.getBackgroundColorAdaptDark());
                        break;
                }
                return false;
            });

            // With four or fewer items the cells share the width left after the 15 dp padding on
            // each side of the list: if screenWidth is 1080 and dp2px(30) returns 90, three items
            // get 990 / 3 = 330 px each.
            if (getItemCount() <= 4) {
                int width = (screenWidth - ResourceUtils.dp2px(30))/getItemCount();
                view.setLayoutParams(new AbsListView.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                // With more items each cell gets a fixed width and the list scrolls; the added 14
                // dp matches the 7 dp padding set on each side below.
                int width = ResourceUtils.dp2px(66) + ResourceUtils.dp2px(14);
                view.setLayoutParams(new AbsListView.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
                view.setPadding(ResourceUtils.dp2px(7), 0, ResourceUtils.dp2px(7), 0);
            }
            view.setIsHorizontalList(true);
            view.setIgnoreDetachedFromWindow(true);
            view.setTrackExposureAndClick(true);
            mAppName = (TextView) view.findViewById(R.id.name);
            view.setTrackExposureAndClick(true);
            return new RecyclerView.ViewHolder(view) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // beginSection is paired with endSection after rebind.
            Trace.beginSection("bind secondary_app_list_item_recommend");
            RecommendAppInfo appInfo = mRecommendList.get(position);
            CommonAppItem v = (CommonAppItem) holder.itemView;
            v.rebind(appInfo);
            Trace.endSection();
        }
    };

    public HorizontalScrollableRecommendListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        DarkUtils.adaptDarkBackground(this,R.drawable.card_item_bg_day_night);
        mHorizentalListView = ((RecyclerView) findViewById(R.id.horizental_list_view));
        DarkUtils.adaptDarkBackground(mHorizentalListView,R.drawable.card_item_bg_day_night);
        mHorizentalListView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        mHorizentalListView.setAdapter(mAdapter);
        // This 15 dp padding on each side is the 30 dp subtracted in onCreateViewHolder when four
        // or fewer items share the screen width.
        mHorizentalListView.setPadding(ResourceUtils.dp2px(15), 0, ResourceUtils.dp2px(15), 0);
        AsyncViewPool.get(this).preInflate(mChildLayoutRes, PRE_INFLAATE_CHILD_COUNT);
        DarkUtils.adaptDarkBackground(this);
    }

    public void rebind(RefInfo refInfo){
        mRefInfo = refInfo;
    }

    public void unbind() {
     
    }

    /**
     * mRefInfo must already be set through rebind, because each item's ref is read from it. Each
     * item gets the fragment context, the group position as a string, its index as both item
     * position and index, and the card position; notifyDataSetChanged then rebinds the cells.
     */
    public void updateData(RecommendGroupInfo groupInfo, INativeFragmentContext<BaseFragment> context, int cardPos) {
        mRecommendGroup = groupInfo;
        // The group's list itself is assigned, so the adapter reads that same list instance.
        mRecommendList = mRecommendGroup.recommendedApplist;
        setTitle(mRecommendGroup.title);
        for (int i = 0; i < mRecommendList.size(); i++) {
            mRecommendList.get(i)
                    .init(context)
                    .setRef(mRefInfo.getRef())
                    .setPos(String.valueOf(mRecommendGroup.groupPosition))
                    .setItemPos(i)
                    .setCardPos(cardPos)
                    .setIndex(i);
        }
        mAdapter.notifyDataSetChanged();
    }

    protected RefInfo getRefInfo(int pos) {
        // Reads from the stored group, so updateData must have run first; pos indexes
        // recommendedApplist directly.
        return mRecommendGroup.recommendedApplist.get(pos).getRefInfo();
    }

}
