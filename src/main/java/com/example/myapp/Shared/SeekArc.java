/*
 * A seek bar that keeps a progress between 0 and max. It draws a grey track arc and a dark
 * progress arc inside the same bounds, and turns touches into progress by their angle around the
 * middle of the bottom edge. setProgress and touches both go through updateProgress, which clamps
 * the value, tells the listener whether the user made the change, and redraws. setMax clamps
 * progress without notifying the listener. A gesture reports start on down, changes on down and
 * move, and stop on up or cancel.
 */
package com.example.myapp.Shared;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A half-circle seek bar: the progress (0..max) is drawn as an arc over the upper half-circle
 * from left to right, and touching or dragging picks the progress under the finger.
 */
public class SeekArc extends View {

    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    /**
     * Canvas angles run clockwise from 3 o'clock, so 180 starts at the left end and the 180-degree
     * sweep runs over the top to the right end.
     */
    private static final float START_ANGLE = 180f;
    private static final float SWEEP_ANGLE = 180f;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private int max = 100;
    private int progress = 0;
    private OnSeekArcChangeListener listener;

    public SeekArc(Context context) {
        this(context, null);
    }

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 4 dp in pixels: for example, 8 px at density 2.
        float width = 4 * context.getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(width);
        arcPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(width);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.DKGRAY);
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    public int getProgress() {
        return progress;
    }

    /** Also the setter ObjectAnimator drives by the name "progress". */
    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    public void setMax(int max) {
        // Keeping max at 1 or more keeps the division in onDraw nonzero.
        this.max = Math.max(1, max);
        if (progress > this.max) {
            progress = this.max;
        }
        invalidate();
    }

    private void updateProgress(int newProgress, boolean fromUser) {
        // With max 100, 130 becomes 100 and -5 becomes 0; the listener is called even when the
        // value does not change.
        progress = Math.max(0, Math.min(max, newProgress));
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = arcPaint.getStrokeWidth();
        // The inset keeps the stroke inside the view. The radius is limited by half the width and
        // by the full height, since only the upper half is drawn. Example: a 400 x 150 view with
        // an 8 px stroke gives radius 142 and centre (200, 142).
        float radius = Math.min(getWidth() / 2f, getHeight()) - inset;
        float cx = getWidth() / 2f;
        float cy = getHeight() - inset;
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, arcPaint);
        // The sweep is computed in float, so progress 25 of 100 gives 45 degrees with no
        // truncation.
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE * progress / max, false, progressPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction is unmasked, so a second finger's pointer actions match no case and go to
        // super.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                updateProgress(progressForTouch(event.getX(), event.getY()), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                updateProgress(progressForTouch(event.getX(), event.getY()), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** The angle from the arc's centre, left end 0 and right end max. */
    private int progressForTouch(float x, float y) {
        // The y difference is flipped so that up is positive, and the angle is measured from the
        // middle of the bottom edge, not from the inset arc centre.
        double angle = Math.toDegrees(Math.atan2(getHeight() - y, x - getWidth() / 2f));
        angle = Math.max(0, Math.min(180, angle));
        // Example: with max 100, a touch at 45 degrees gives (180 - 45) / 180 * 100 = 75. Straight
        // up gives 50, and the far left gives 0.
        return (int) Math.round((180 - angle) / SWEEP_ANGLE * max);
    }
}
