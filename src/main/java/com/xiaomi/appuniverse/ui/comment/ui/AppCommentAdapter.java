/*
 * RecyclerView adapter that shows a growing list of comments and an optional footer view in the
 * last position. Comments are only ever appended, and a set footer counts as one extra item after
 * them. Comment rows are inflated through CommentsViewCompat and filled by CommentViewHolder. All
 * rows share mCollapsedStatus, keyed by position, which holds each row's expanded or collapsed
 * text state.
 */
package com.xiaomi.appuniverse.ui.comment.ui;

import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.xiaomi.appuniverse.ui.comment.CommentsViewCompat;
import com.xiaomi.appuniverse.ui.comment.domain.model.AppComment;

import java.util.ArrayList;
import java.util.List;

public class AppCommentAdapter extends RecyclerView.Adapter<BaseItemViewHolder>{
    private static final int ITEM_TYPE_NORMAL = 0;
    private static final int ITEM_TYPE_FOOTER = 1;

    private final List<AppComment> mAppComments;
    /**
     * Never cleared here, so entries stay tied to positions as more pages are appended.
     */
    private final SparseBooleanArray mCollapsedStatus;
    private View mFooterView;

    public AppCommentAdapter(){
        mAppComments = new ArrayList<>();
        mCollapsedStatus = new SparseBooleanArray();
    }

    public void appendComments(List<AppComment> appComments){
        mAppComments.addAll(appComments);
        // Redraws the whole list rather than notifying only the inserted range.
        notifyDataSetChanged();
    }

    public View getFooterView(){
        return mFooterView;
    }

    @Override
    public int getItemCount() {
        // Example: 20 comments with a footer give 21 items, with the footer at position 20.
        return mAppComments.size() + (mFooterView != null ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        //footer view occupies last position.
        if(mFooterView != null && position + 1 == getItemCount()){
            return ITEM_TYPE_FOOTER;
        }
        return ITEM_TYPE_NORMAL;
    }

    public void setFooterView(View view){
        this.mFooterView = view;
        notifyItemInserted(getItemCount() - 1);
    }

    @Override
    public void onBindViewHolder(final BaseItemViewHolder holder, int position) {
        // Footer holders are skipped, so mAppComments.get never receives the footer position.
        if(holder instanceof CommentViewHolder){
            AppComment appComment = mAppComments.get(position);
            CommentViewHolder commentViewHolder = (CommentViewHolder)holder;

            commentViewHolder.setComment(appComment.getComment(), mCollapsedStatus, position);
            commentViewHolder.setScore(appComment.getScore());
            commentViewHolder.setNickname(appComment.getAuthor());
            commentViewHolder.setDate(appComment.getDate());
            commentViewHolder.setVersion(appComment.getAppVersion());
        }
    }

    @Override
    public BaseItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseItemViewHolder baseItemViewHolder = null;
        switch (viewType){
            case ITEM_TYPE_NORMAL:
                View view = CommentsViewCompat.createCommentViewItem(LayoutInflater.from(parent.getContext()), parent);
                baseItemViewHolder = new CommentViewHolder(view);
                break;
            case ITEM_TYPE_FOOTER:
                if(mFooterView != null){
                    // Wraps the same footer View that was passed to setFooterView; nothing is
                    // inflated for the footer.
                    baseItemViewHolder = new FooterViewHolder(mFooterView);
                }
                break;
        }
        return baseItemViewHolder;
    }
}
