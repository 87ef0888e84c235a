/*
 * Draws the star symbol by mapping a fixed 100 x 100 design rectangle onto a caller's rectangle.
 * resizingBehaviorApply works out the frame in target coordinates. drawStarWithText then
 * translates and scales the canvas to that frame, so every path coordinate and size below stays in
 * design units. The canvas is saved first and restored at the end, so the transform does not reach
 * the caller's later drawing. ChatMedia extends this class to reuse resizingBehaviorApply for its
 * own drawings.
 */
package com.example.myapp.Shared;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Vector symbols of the profile lists: a five-pointed star with a short text on it, drawn in a
 * 100 x 100 design space and fitted into the target rectangle by a ResizingBehavior.
 */
public class ProfileListsSymbols {

    /**
     * AspectFit keeps the proportions inside the target, AspectFill keeps them while covering it,
     * Stretch takes the target exactly, and Center keeps the design size centred.
     */
    public enum ResizingBehavior {
        AspectFit,
        AspectFill,
        Stretch,
        Center
    }

    protected static RectF resizingBehaviorApply(ResizingBehavior behavior, RectF rect, RectF target) {
        RectF result = new RectF();
        // A missing or identical target, or a zero-size rect, returns a copy of rect; the zero
        // checks also keep the divisions below from dividing by zero.
        if (target == null || rect.equals(target) || rect.width() == 0 || rect.height() == 0) {
            result.set(rect);
            return result;
        }
        if (behavior == ResizingBehavior.Stretch) {
            result.set(target);
            return result;
        }
        // Example: rect 100 x 100 into target 200 x 50 gives scaleX 2 and scaleY 0.5. AspectFit
        // takes 0.5, giving 50 x 50. AspectFill takes 2, giving 200 x 200, which overflows the
        // target vertically.
        float scaleX = Math.abs(target.width() / rect.width());
        float scaleY = Math.abs(target.height() / rect.height());
        float scale;
        switch (behavior) {
            case AspectFit:
                scale = Math.min(scaleX, scaleY);
                break;
            case AspectFill:
                scale = Math.max(scaleX, scaleY);
                break;
            default:
                scale = 1f;
                break;
        }
        float width = Math.abs(rect.width() * scale);
        float height = Math.abs(rect.height() * scale);
        // The scaled size is centred on the target's centre, so an AspectFill result can extend
        // past the target's edges.
        result.set(target.centerX() - width / 2f, target.centerY() - height / 2f,
                target.centerX() + width / 2f, target.centerY() + height / 2f);
        return result;
    }

    /**
     * A star filled with fillColor and outlined with strokeColor, with text centred on it in
     * textColor (no text when null).
     */
    public static void drawStarWithText(Canvas canvas, Context context, RectF targetFrame, ResizingBehavior resizing, int strokeColor, int fillColor, int textColor, String text) {
        RectF design = new RectF(0f, 0f, 100f, 100f);
        RectF frame = resizingBehaviorApply(resizing, design, targetFrame);

        canvas.save();
        canvas.translate(frame.left, frame.top);
        canvas.scale(frame.width() / design.width(), frame.height() / design.height());

        Path star = new Path();
        double outer = 47d;
        double inner = 20d;
        // Ten vertices, 36 degrees apart from the top point, alternating between radius 47 and
        // radius 20 around (50, 53). For example, i = 0 gives (50, 6), and i = 1 at -54 degrees
        // gives about (61.8, 36.8).
        for (int i = 0; i < 10; i++) {
            double radius = i % 2 == 0 ? outer : inner;
            double a = Math.toRadians(-90d + i * 36d);
            float x = (float) (50d + radius * Math.cos(a));
            float y = (float) (53d + radius * Math.sin(a));
            if (i == 0) star.moveTo(x, y);
            else star.lineTo(x, y);
        }
        star.close();

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        canvas.drawPath(star, paint);

        paint.setStyle(Paint.Style.STROKE);
        // The width is in design units, so it grows and shrinks with the canvas scale.
        paint.setStrokeWidth(2f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(strokeColor);
        canvas.drawPath(star, paint);

        if (text != null) {
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(textColor);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(20f);
            textPaint.setFakeBoldText(true);
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            // The ascent is negative and the descent positive, so subtracting their mean centres
            // the glyph box vertically on y = 56.
            float baseline = 56f - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(text, 50f, baseline, textPaint);
        }

        canvas.restore();
    }
}
