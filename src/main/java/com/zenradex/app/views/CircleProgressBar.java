/*
 * Draws a circular progress ring with a full grey track and, over it, a coloured arc. onMeasure
 * fits a square of the ring's size into the padded area and stores it in drawRect. onDraw draws
 * the track, then maps startProgress and progress on the min..max scale to angles. The setters
 * only store values and invalidate, so every change shows on the next draw.
 */
package com.zenradex.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.zenradex.app.R;

/**
 * A ring: a grey track and, over it, an arc from startProgress to progress on the scale min..max,
 * starting at the top and running clockwise.
 */
public class CircleProgressBar extends View {

    /**
     * Paint for the progress arc; backgroundPaint is a copy of it that differs only in colour.
     */
    protected Paint paint;
    protected Paint backgroundPaint;
    protected float min;
    protected float max = 100;
    protected float progress;
    /**
     * Where the arc begins on the scale; setMin moves it to the new minimum.
     */
    protected float startProgress;
    protected RectF drawRect = new RectF();
    protected float radius;
    /**
     * A partly filled ring keeps at least this percentage of either colour visible.
     */
    private int edgeLimit;

    public CircleProgressBar(Context context) {
        super(context);
        initialize(context, null, 0, 0);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs, 0, 0);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs, defStyleAttr, 0);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context, attrs, defStyleAttr, defStyleRes);
    }

    protected void initialize(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // An 8 dp stroke in pixels: 16 px on a screen with density 2.
        float strokeWidth = 8 * context.getResources().getDisplayMetrics().density;
        drawRect = new RectF();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(ContextCompat.getColor(context, R.color.app_primary_color));
        backgroundPaint = new Paint(paint);
        backgroundPaint.setColor(ContextCompat.getColor(context, R.color.circle_progress_track));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The stroke is centred on the circle, so half of its width would stick out on each side;
        // taking the whole width off keeps it inside. Example: 200 x 120 measured with 10 px
        // padding leaves 180 x 100, and min(180, 100) - 16 gives 84.
        float size = Math.min(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(),
                getMeasuredHeight() - getPaddingTop() - getPaddingBottom()) - paint.getStrokeWidth();
        // A view smaller than the stroke gets a zero-size ring rather than a negative one.
        size = Math.max(size, 0);
        // Centres the square in the padded area: with the numbers above, left = 10 + (180 - 84) /
        // 2 = 58 and top = 10 + (100 - 84) / 2 = 18.
        float left = getPaddingLeft() + (getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        drawRect.set(left, top, left + size, top + size);
        radius = size / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(drawRect, 0, 360, false, backgroundPaint);
        float to = progress;
        // Only a strictly partial ring is clamped; progress at min or max, or a zero edgeLimit, is
        // drawn as it is.
        if (edgeLimit > 0 && max > min && progress > min && progress < max) {
            float edge = (max - min) * edgeLimit / 100f;
            // With min 0, max 100 and edgeLimit 5, the edge is 5: progress 2 draws as 5, 99 draws
            // as 95, and 50 is unchanged.
            to = Math.max(min + edge, Math.min(max - edge, progress));
        }
        drawArc(canvas, startProgress, to, paint);
    }

    /**
     * Draws the arc between two values of the scale.
     */
    protected void drawArc(Canvas canvas, float from, float to, Paint arcPaint) {
        // An empty or reversed scale would divide by zero or flip the arc, so nothing is drawn.
        if (max <= min)
            return;
        // Canvas angles start at 3 o'clock and run clockwise, so -90 moves the scale's start to
        // the top. On 0..100, from 25 gives angle 0, and to 75 gives a sweep of 180.
        float startAngle = -90 + 360 * (from - min) / (max - min);
        float sweep = 360 * (to - from) / (max - min);
        canvas.drawArc(drawRect, startAngle, sweep, false, arcPaint);
    }

    public void setMin(float min) {
        this.min = min;
        startProgress = min;
        invalidate();
    }

    public void setMax(float max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setEdgeLimit(int edgeLimit) {
        this.edgeLimit = edgeLimit;
        invalidate();
    }
}
