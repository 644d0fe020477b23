/*
 * Holds one comment row's views and writes each field of an AppComment into them. The comment text
 * goes to an ExpandableTextView together with the adapter's shared collapsed-state array and the
 * row position. The date is formatted in medium style using LanguageManager's language and
 * country. The version is inserted into a string resource.
 */
package com.xiaomi.appuniverse.ui.comment.ui;

import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.data.LanguageManager;
import com.xiaomi.appuniverse.widget.CommonRatingBar;
import com.xiaomi.appuniverse.ui.ExpandableTextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CommentViewHolder extends BaseItemViewHolder{
    private ExpandableTextView mComment;
    private TextView mNickname;
    private TextView mVersion;
    private TextView mDate;
    private CommonRatingBar mScore;

    public CommentViewHolder(View itemView) {
        super(itemView);

        // The item view must contain these ids; otherwise findViewById returns null and the
        // setters below throw when they call into the view.
        mComment = itemView.findViewById(R.id.content);
        mScore = itemView.findViewById(R.id.ratingbar);
        mNickname = itemView.findViewById(R.id.username);
        mDate = itemView.findViewById(R.id.date);
        mVersion = itemView.findViewById(R.id.version);
    }

    public void setComment(String comment, SparseBooleanArray collapsedStatus, int position){
        mComment.setText(comment, collapsedStatus, position);
    }

    /**
     * The date is in milliseconds since the epoch, as java.util.Date expects.
     */
    public void setDate(long date){
        Calendar.getInstance().setTimeInMillis(date);
        // A new formatter is built on every bind, so a locale change in LanguageManager shows up
        // on the next bind.
        DateFormat dateFormat = DateFormat.getDateInstance(
                DateFormat.MEDIUM,
                new Locale(LanguageManager.get().getLanguage(),
                LanguageManager.get().getCountry()));
        String dateStr = dateFormat.format(new Date(date));
        mDate.setText(dateStr);
    }

    public void setNickname(String nickname){
        mNickname.setText(nickname);
    }

    public void setScore(float score){
        mScore.setRating(score);
    }

    public void setVersion(String version){
        // The version string is substituted as the format argument of comment_version_name.
        String text = mVersion.getContext().getString(R.string.comment_version_name, version);
        mVersion.setText(text);
    }
}
