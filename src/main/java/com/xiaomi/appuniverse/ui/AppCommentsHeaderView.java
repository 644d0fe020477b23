/*
 * Provides the header of an app's comments: average score, rating bar, total count, and one row
 * per star level from 5 down to 1, each with a progress bar and a percentage. initialize inflates
 * the layout and labels each row with its star number. showCountsPerStarLevel turns raw counts
 * into whole percentages that sum to 100, or all 0 when there are no counts, and fills the rows.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.widget.CommonRatingBar;

public class AppCommentsHeaderView extends RelativeLayout {
    /**
     * Rows run from five stars down to one, so index i holds star 5 - i, and count arrays must use
     * the same order.
     */
    static final int[] R_ID_APP_COMMENT_STAR =
            new int[] {R.id.app_comment_5_star, R.id.app_comment_4_star, R.id.app_comment_3_star,
                    R.id.app_comment_2_star, R.id.app_comment_1_star};
    private TextView mAverageScoreView;
    private TextView mScoreCountView;
    private CommonRatingBar mRatingBarView;
    private View mRootView;
    private View[] mRatingItemView;

    public AppCommentsHeaderView(Context context) {
        super(context);
        initialize(context);
    }

    public AppCommentsHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public AppCommentsHeaderView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private int[] calculatePercentages(int[] itemCounts) {
        int[] percentages = new int[itemCounts.length];
        int total = 0;
        for (int value : itemCounts) {
            total += value;
        }
        int maxValue = Integer.MIN_VALUE;
        int maxIndex = 0;
        int minValue = Integer.MAX_VALUE;
        int minIndex = 0;
        int totalPercentage = 0;
        // Each share is rounded separately, and the loop tracks the first highest and first lowest
        // percentage for the correction that follows.
        for (int i = 0; i < itemCounts.length; i++) {
            if (total == 0) {
                percentages[i] = 0;
            } else {
                percentages[i] = Math.round(itemCounts[i] * 100.0f / total);
            }
            if (percentages[i] > maxValue) {
                maxValue = percentages[i];
                maxIndex = i;
            }
            if (percentages[i] < minValue) {
                minValue = percentages[i];
                minIndex = i;
            }
            totalPercentage += percentages[i];
        }
        // Rounding drift is pushed into one entry. Counts {3,3,0,0,2} round to {38,38,0,0,25}, a
        // sum of 101, so the first maximum drops to 37. Counts {1,1,1,0,0} round to
        // {33,33,33,0,0}, a sum of 99, so the first minimum, at index 3, becomes 1. All-zero
        // counts give a sum of 0 and stay unchanged.
        if (totalPercentage > 100) {
            int excess = totalPercentage - 100;
            percentages[maxIndex] = maxValue - excess;
        } else if (totalPercentage > 0 && totalPercentage < 100) {
            int shortfall = 100 - totalPercentage;
            percentages[minIndex] = minValue + shortfall;
        }
        return percentages;
    }

    private void initialize(Context context) {
        mRootView = inflate(context, R.layout.app_comments_header, this);
        mAverageScoreView = (TextView) mRootView.findViewById(R.id.average_score);
        mScoreCountView = (TextView) mRootView.findViewById(R.id.comment_total_count);
        mRatingBarView = (CommonRatingBar) mRootView.findViewById(R.id.ratingbar);
        mRatingItemView = new View[R_ID_APP_COMMENT_STAR.length];
        for (int i = 0; i < R_ID_APP_COMMENT_STAR.length; i++) {
            // Each row's title shows its star number, for example "5" for i = 0.
            mRatingItemView[i] = mRootView.findViewById(R_ID_APP_COMMENT_STAR[i]);
            ((TextView) mRatingItemView[i].findViewById(com.youth.banner.R.id.title))
                    .setText("" + (R_ID_APP_COMMENT_STAR.length - i));
        }
    }

    public void showCountsPerStarLevel(int[] itemCounts) {
        // A null array, or one whose length differs from the number of rows, is silently ignored.
        if (itemCounts == null || itemCounts.length != mRatingItemView.length) {
            return;
        }

        int[] percentages = calculatePercentages(itemCounts);

        int max = Integer.MIN_VALUE;

        for (int i = 0; i < itemCounts.length; i++) {
            if (percentages[i] > max) {
                max = percentages[i];
            }
        }

        for (int i = 0; i < percentages.length; i++) {
            ((ProgressBar) mRatingItemView[i].findViewById(R.id.progress)).setProgress(percentages[i]);
            ((TextView) mRatingItemView[i].findViewById(R.id.percentage)).setText(percentages[i] + "%");
        }
    }

    public void updateCommentSummary(float averageScore, int count) {
        // A zero average shows a placeholder string, while the rating bar is still set to 0. Other
        // values show one decimal, for example 4.36 as "4.4".
        if (averageScore == 0) {
            mAverageScoreView.setText(R.string.no_average_score);
        } else {
            mAverageScoreView.setText(String.format("%.1f", averageScore));
        }
        mRatingBarView.setRating(averageScore);
        mScoreCountView.setText(getResources().getString(R.string.comment_score_count, count));
    }
}
