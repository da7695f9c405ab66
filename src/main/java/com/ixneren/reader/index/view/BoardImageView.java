/*
 * An ImageView that keeps a placeholder background under its picture and can clip itself to
 * rounded corners at the top, the bottom or all four. setImageDefault sets the placeholder and
 * setRoundCorner turns the clipping on or off. draw wraps the normal drawing in that clip on every
 * frame.
 */
package com.ixneren.reader.index.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;

import com.mianfeia.book.R;

/**
 * Image of a board banner or special. Until its picture arrives it shows a grey placeholder (with
 * the default logo in the middle for big images); it can clip its corners round.
 */
public class BoardImageView extends ImageView {
    public enum Corner {ALL, TOP, BOTTOM}

    /**
     * Decoded once and shared by every instance, so each big placeholder reuses the same bitmap
     * instead of decoding the resource again.
     */
    private static Bitmap defaultIcon;
    private boolean round;
    private Corner corner = Corner.ALL;
    private final float radius;
    private final Path clipPath = new Path();

    public BoardImageView(Context context) {
        this(context, null);
    }

    public BoardImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A 6dp corner radius in pixels, for example 12px at density 2.
        radius = 6 * getResources().getDisplayMetrics().density;
    }

    /**
     * Clears the picture and shows the placeholder behind it; the loaded picture covers it.
     */
    public void setImageDefault(boolean big) {
        // The picture is cleared first so only the placeholder background shows until a real
        // picture is set over it.
        setImageDrawable(null);
        Drawable gray = new ColorDrawable(getResources().getColor(R.color.light_gray));
        if (big) {
            if (defaultIcon == null) {
                defaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_default_big);
            }
            BitmapDrawable icon = new BitmapDrawable(getResources(), defaultIcon);
            icon.setGravity(Gravity.CENTER);
            setBackgroundDrawable(new LayerDrawable(new Drawable[]{gray, icon}));
        } else {
            setBackgroundDrawable(gray);
        }
    }

    public void setRoundCorner(boolean round, Corner corner) {
        this.round = round;
        this.corner = corner;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        if (!round) {
            super.draw(canvas);
            return;
        }
        // Top corners are round for ALL and TOP, and bottom corners for ALL and BOTTOM; a zero
        // radius leaves that pair square.
        float top = corner == Corner.BOTTOM ? 0 : radius;
        float bottom = corner == Corner.TOP ? 0 : radius;
        clipPath.reset();
        // The radii array holds x,y pairs for top-left, top-right, bottom-right and bottom-left,
        // so the first four values shape the top corners.
        clipPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()),
                new float[]{top, top, top, top, bottom, bottom, bottom, bottom}, Path.Direction.CW);
        // Restoring to the saved count undoes the clip, so it does not carry over to whatever the
        // parent draws next.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.draw(canvas);
        canvas.restoreToCount(save);
    }
}
