/*
 * Draws a circular progress ring with the percent in its centre. setMax and setProgress store
 * clamped values and invalidate, and onDraw works out everything from the view size and those two
 * values.
 */
package com.ixneren.reader.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Download ring drawn over a shelf cover: a grey track, an arc for the progress and the percent
 * in the middle.
 */
public class RoundProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int max = 100;
    private int progress;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMax(int max) {
        // At least 1, so the divisions in onDraw never divide by zero.
        this.max = Math.max(1, max);
        invalidate();
    }

    public void setProgress(int progress) {
        // Kept within 0..max, using the max set at the time of this call.
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = getResources().getDisplayMetrics().density * 3;
        // Half the shorter side less one stroke width, so the ring stays inside the view.
        float r = Math.min(getWidth(), getHeight()) / 2f - stroke;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        oval.set(cx - r, cy - r, cx + r, cy + r);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(0x66FFFFFF);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(0xFFFF8A00);
        // Starts at 12 o'clock and sweeps clockwise; progress 25 of 100 gives 90 degrees.
        canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextSize(r * 0.6f);
        paint.setTextAlign(Paint.Align.CENTER);
        // Integer percent, so 1 of 3 gives 33%; subtracting half of ascent plus descent centres
        // the text vertically on cy.
        canvas.drawText(progress * 100 / max + "%", cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
