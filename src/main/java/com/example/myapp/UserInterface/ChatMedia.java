package com.example.myapp.UserInterface;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.example.myapp.Shared.ProfileListsSymbols;

/**
 * Vector drawings of the chat screen: the paper airplane and the circular letter counter. Each is
 * drawn in its own design space and fitted into the target rectangle by a ResizingBehavior
 * (the one of ProfileListsSymbols).
 */
public class ChatMedia extends ProfileListsSymbols {

    private static final int AIRPLANE_COLOR = 0xFF5A5A5A;
    private static final int COUNTER_TRACK_COLOR = 0xFFE0E0E0;
    private static final int COUNTER_PROGRESS_COLOR = 0xFFE5355B;
    private static final int COUNTER_TEXT_COLOR = 0xFF333333;

    /**
     * A paper airplane pointing right, in a 100 x 100 design space.
     */
    public static void drawAirplane(Canvas canvas, RectF targetFrame, ResizingBehavior resizing) {
        RectF design = new RectF(0f, 0f, 100f, 100f);
        RectF frame = resizingBehaviorApply(resizing, design, targetFrame);

        canvas.save();
        canvas.translate(frame.left, frame.top);
        canvas.scale(frame.width() / design.width(), frame.height() / design.height());

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(AIRPLANE_COLOR);

        Path wing = new Path();
        wing.moveTo(8f, 14f);
        wing.lineTo(94f, 50f);
        wing.lineTo(8f, 86f);
        wing.lineTo(20f, 54f);
        wing.lineTo(62f, 50f);
        wing.lineTo(20f, 46f);
        wing.close();
        canvas.drawPath(wing, paint);

        canvas.restore();
    }

    /**
     * A ring with a progress arc from 12 o'clock, clockwise, and the text in its middle (no text
     * when null). angle is 90 minus the swept degrees, so 90 draws no arc and -270 a full ring.
     */
    public static void drawCircularCounter(Canvas canvas, Context context, RectF targetFrame, ResizingBehavior resizing, float angle, String text) {
        RectF design = new RectF(0f, 0f, 40f, 40f);
        RectF frame = resizingBehaviorApply(resizing, design, targetFrame);

        canvas.save();
        canvas.translate(frame.left, frame.top);
        canvas.scale(frame.width() / design.width(), frame.height() / design.height());

        RectF ring = new RectF(4f, 4f, 36f, 36f);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        paint.setColor(COUNTER_TRACK_COLOR);
        canvas.drawOval(ring, paint);

        float sweep = Math.max(0f, Math.min(360f, 90f - angle));
        if (sweep > 0f) {
            paint.setColor(COUNTER_PROGRESS_COLOR);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawArc(ring, -90f, sweep, false, paint);
        }

        if (text != null) {
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(COUNTER_TEXT_COLOR);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(14f);
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            float baseline = 20f - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(text, 20f, baseline, textPaint);
        }

        canvas.restore();
    }
}
