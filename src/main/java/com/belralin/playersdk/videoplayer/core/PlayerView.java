/*
 * Abstract FrameLayout base for player views; every subclass must accept a full-screen
 * VideoPlayerControl. The two-argument constructor delegates to the three-argument one with
 * defStyleAttr 0, so both constructors share one setup path.
 */
package com.belralin.playersdk.videoplayer.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.belralin.playersdk.videoplayer.VideoPlayerControl;

public abstract class PlayerView extends FrameLayout{


    public PlayerView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract void setFullScreenController(VideoPlayerControl fullScreenController);

}
