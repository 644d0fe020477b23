package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.xiaomi.appuniverse.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Plays an animated GIF through android.graphics.Movie. If the data does not decode as a movie, it
 * is shown as a plain bitmap instead. Listeners are told whenever a play-through ends, and a
 * queued next part can replace the movie at that point.
 */
public class GifView extends ImageView{
    private Movie mMovie = null ;
    private long mMovieStart = 0;
    private boolean mActive = false;
    private boolean mNeedShowNextPart = false;
    /**
     * Copy-on-write, so a listener can add or remove itself from inside onGifPlayFinish without
     * disturbing the loop. A listener added twice is kept once.
     */
    private Set<GifViewListener> mGifViewListener = new CopyOnWriteArraySet<GifViewListener>();
    private InputStream mNextPartInputStream;
    private int mNextPartNumber = 0;
    
    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // read gif id resource file
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.src });
        // 0 means no src attribute was given, so nothing is decoded.
        int resId = a.getResourceId(0, 0);
        if (resId != 0) {
            InputStream is = null;
            try {
                is = getResources().openRawResource(resId);
                setGifResources(is);
            } catch (Exception e) {
               IOUtils.closeQuietly(is);
            }
        }
        a.recycle();
    }

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setGifResources(InputStream is) {
        // The stream is read by Movie first. Only when that yields null is the same stream, rewound
        // to its start, handed to BitmapFactory.
        if (is != null) {
            if (!is.markSupported()) {
                is = new BufferedInputStream(is);
            }
            is.mark(Integer.MAX_VALUE);
        }
        mMovie = Movie.decodeStream(is);
        if (mMovie == null) {
         // the data source is image, show the image
            try {
                if (is != null) {
                    is.reset();
                }
            } catch (IOException e) {
                return;
            }
            Bitmap b =  BitmapFactory.decodeStream(is);
            if (b != null) {
                setImageBitmap(b);
            }
            return;
        }
        // start playing gif
        startGif();
    }
    
    public void setGifBytes(byte[] data) {
        mMovie = Movie.decodeByteArray(data, 0, data.length);
        if (mMovie == null) {
            // the data source is image, show the image
            Bitmap b =  BitmapFactory.decodeByteArray(data, 0, data.length);
            if (b != null) {
                setImageBitmap(b);
            }
            return;
        }
        // start playing gif
        startGif();
    }
    
    private void startGif() {
        if (mMovie != null) {
            // draw the movie with a software layer
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            startAnimation();
        }
    }
    
    /**
     * Makes the view visible and starts the redraw loop. onDraw keeps invalidating while mActive
     * stays true.
     */
    public void startAnimation() {
        setVisibility(View.VISIBLE);
        mActive = true;
        invalidate();
    }
    
    /**
     * Only stops requesting further frames. The last frame stays drawn and mMovieStart is kept.
     */
    public void endAnimation() {
        mActive = false;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // The movie's own pixel size replaces the measured size only when neither dimension is
        // EXACTLY.
        if (mMovie != null && (widthMode != MeasureSpec.EXACTLY) &&
                (heightMode != MeasureSpec.EXACTLY)) {
            // if the user not declare the gif size, it will show 
            // at its original size
            setMeasuredDimension(mMovie.width(), mMovie.height());
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        if (mMovie == null) {
            super.onDraw(canvas);
        } else {
            long now = SystemClock.uptimeMillis();
            // 0 marks "not started yet", so the first drawn frame sets the clock.
            if (mMovieStart == 0) {
                mMovieStart = now;
            }
            
            if (now - mMovieStart >= mMovie.duration()) {
                // Part numbers given to listeners start at 1 and rise by one each time this branch
                // runs.
                onGifPlayFinish(++mNextPartNumber);
                // Resetting the clock makes the next play-through or the new part start at time 0.
                // Clearing the flag makes one request swap at most once.
                mMovieStart = now;
                if (mNeedShowNextPart && mNextPartInputStream != null) {
                    setGifResources(mNextPartInputStream);
                    mNeedShowNextPart = false;
                    if (mMovie == null) {
                        super.onDraw(canvas);
                        return;
                    }
                }
            }
            
            int dur = mMovie.duration();
            // a zero duration would break the modulo below, so fall back to 1000 ms
            if (dur == 0) {
                dur = 1000;
            }
            
            // Example: 2500 ms elapsed on a 1000 ms movie gives frame time 500.
            int relTime = (int) ((now - mMovieStart) % dur);
            mMovie.setTime(relTime);
            
            // scale the gif according to view size
            int movieW = mMovie.width();
            int movieH = mMovie.height();
            int viewW = getMeasuredWidth() - getPaddingStart() - getPaddingEnd();
            int viewH = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
            // Each axis is scaled on its own, so the aspect ratio is not kept. Example: 200x100
            // content over a 100x100 movie gives 2.0 by 1.0.
            float scaleW = (float) viewW / movieW;
            float scaleH = (float) viewH / movieH;
            canvas.save();
            canvas.scale(scaleW, scaleH);
            mMovie.draw(canvas, 0.0f, 0.0f);
            canvas.restore();
            // Each frame requests the next one while active.
            if (mActive) {
                invalidate();
            }
        }
    }
    
    /**
     * The stream is read only when the current movie finishes while the flag is set.
     */
    public void setNeedShowNextPart(boolean needShowNextPart, InputStream next) {
        mNeedShowNextPart = needShowNextPart;
        mNextPartInputStream = next;
    }
    
    /**
     * Notifies the listeners each time a play-through of the current
     * movie finishes.
     */
    public void onGifPlayFinish(int partNumber){
       // The size check only skips creating an iterator when there are no listeners.
       if(mGifViewListener.size() >0){
           for(GifViewListener l : mGifViewListener){
               l.onGifPlayFinish(partNumber);
           }
       }
    }
    
    public void addGifViewListener(GifViewListener l){
       if(l != null)
          mGifViewListener.add(l);
    }
    
    public void removeGifViewListener(GifViewListener l){
        if(l != null)
           mGifViewListener.remove(l);
     }
    
    public interface GifViewListener {
        public void onGifPlayFinish(int partNumber);
    }
}
