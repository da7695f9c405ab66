/*
 * setMovie stores a GIF and restarts its clock. onMeasure derives the height from the width by the
 * GIF's aspect ratio. onDraw picks the frame from the time elapsed since the first draw, scales it
 * to the width and asks for the next frame, so the animation runs for as long as the view is
 * drawn. Drawing goes through a software layer.
 */
package com.ixneren.ads.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays a GIF (android.graphics.Movie) in a loop, scaled to the view's width.
 */
public class GifView extends View {
    private Movie movie;
    /**
     * Uptime of the first drawn frame; 0 means playback has not started.
     */
    private long start;

    public GifView(Context context) {
        this(context, null);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setMovie(Movie movie) {
        this.movie = movie;
        // Resets the clock so a new GIF starts from its first frame.
        start = 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie == null || movie.width() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? movie.width() : MeasureSpec.getSize(widthMeasureSpec);
        // Keeps the aspect ratio, e.g. a 200x100 GIF at width 600 wants height 300, which
        // resolveSize then fits to the height spec.
        int height = resolveSize(width * movie.height() / movie.width(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null || movie.width() <= 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (start == 0) {
            start = now;
        }
        // A zero duration is treated as 1000ms, so the modulo below never divides by zero.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime((int) ((now - start) % duration));
        canvas.save();
        // Both axes use the width ratio, e.g. 600/200 gives 3; if the measured height is smaller,
        // the bottom is clipped.
        float scale = (float) getWidth() / movie.width();
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        // Schedules the next frame at once, which keeps the loop going.
        postInvalidateOnAnimation();
    }
}
