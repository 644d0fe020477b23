/*
 * RecyclerView adapter over IItemModel items in which each item picks its own layout. The layout
 * resource doubles as the view type. RecyclerView inflates that layout for new holders, and
 * binding passes the model and its position to the inflated view, which must implement IItemView.
 */
package com.xiaomi.appuniverse.ui.recyclerview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

public class CommonAdapter extends RecyclerView.Adapter<CommonAdapter.ViewHolder> {

    protected Context context;
    protected List<IItemModel> list;

    public CommonAdapter(Context context, IItemModel[] list) {
        // Arrays.asList wraps the array in a fixed-size list, so changes to array slots show up
        // here, while add or remove throws.
        this(context, Arrays.asList(list));
    }

    public CommonAdapter(Context context, List<IItemModel> list) {
        this.context = context;
        this.list = list;
    }

    // The view type is the item's layout resource; the inflated root must implement IItemView.
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) throws ClassCastException {
        View v = LayoutInflater.from(context).inflate(viewType, parent, false);
        return new ViewHolder((IItemView) v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.view.onBindItem(list.get(position), position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Items that share a layout resource share view holders, since the resource id is the view
        // type.
        return list.get(position).getLayoutRes();
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * The same object as the holder's itemView, kept with its IItemView type for binding.
         */
        IItemView view;

        ViewHolder(IItemView view) {
            super((View) view);
            this.view = view;
        }
    }
}
