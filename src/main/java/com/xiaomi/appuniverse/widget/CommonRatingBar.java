package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRatingBar;

/**
 * The small star bar that shows an app's score (0 to 5). It only shows the score unless
 * setCanTouch(true) lets the user pick one.
 */
public class CommonRatingBar extends AppCompatRatingBar {

    public CommonRatingBar(Context context) {
        this(context, null);
    }

    public CommonRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.ratingBarStyleSmall);
        setNumStars(5);
        setStepSize(0.1f);
        setIsIndicator(true);
    }

    public void setCanTouch(boolean canTouch) {
        setIsIndicator(!canTouch);
    }
}
