/*
 * A RecyclerView that, once inflated, registers itself as its own recycler listener and passes
 * each recycle event on to the item view when that view also implements RecyclerListener.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseRecyclerView extends RecyclerView implements RecyclerView.RecyclerListener {
    public BaseRecyclerView(Context context) {
        super(context);
    }

    public BaseRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Registration happens only on inflation, so an instance built in code does not forward
        // recycle events.
        setRecyclerListener(this);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Notify the child views for the recycled event.
        View childView = holder.itemView;
        // Only item views that implement RecyclerListener are told. Others are ignored.
        if (childView instanceof RecyclerListener) {
            ((RecyclerListener) childView).onViewRecycled(holder);
        }
    }
}
