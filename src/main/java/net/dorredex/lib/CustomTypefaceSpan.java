/*
 * Sets a typeface on both the draw and the measure paint, imitating bold or italic that the old
 * typeface had but the new one lacks, and scales the text size. Both callbacks run applyStyle, so
 * measured and drawn text match.
 */
package net.dorredex.lib;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Span that sets a typeface, fakes missing bold/italic styles and scales the text size.
 */
public class CustomTypefaceSpan extends MetricAffectingSpan {

  private boolean slight;
  private boolean big;
  private int color;
  private float scale = 1.0f;
  private final Typeface typeface;
  private boolean small;

  public CustomTypefaceSpan(Typeface type, boolean slightLager, boolean reallyBig) {
    typeface = type;
    slight = slightLager;
    big = reallyBig;
  }

  private void applyStyle(Paint paint) {
    int oldStyle;
    final Typeface old = paint.getTypeface();
    oldStyle = old != null ? old.getStyle() : 0;
    // These are styles on the current typeface but not on the new one. For example, old
    // BOLD_ITALIC (3) with a BOLD typeface (1) gives 2, so only italic is faked, by skewing.
    final int fake = oldStyle & ~typeface.getStyle();
    if ((fake & Typeface.BOLD) != 0) paint.setFakeBoldText(true);
    // Only one factor applies, checked in this order: scale, small 0.8, big 2, slight 1.1. For
    // example, 20px with big gives 40px.
    if (scale != 1.0f) {
      paint.setTextSize(paint.getTextSize() * scale);
    } else if (small) {
      paint.setTextSize(paint.getTextSize() * 0.8f);
    } else if (big) {
      paint.setTextSize(paint.getTextSize() * 2f);
    } else if (slight) {
      paint.setTextSize(paint.getTextSize() * 1.1f);
    }
    if ((fake & Typeface.ITALIC) != 0) paint.setTextSkewX(-0.25f);

    paint.setTypeface(typeface);
    // 0 keeps the paint's colour.
    if (color != 0) paint.setColor(color);
  }

  @Override
  public void updateDrawState(TextPaint drawState) {
    applyStyle(drawState);
  }

  @Override
  public void updateMeasureState(TextPaint paint) {
    applyStyle(paint);
  }

  /**
   * Copies typeface, colour, slight and big; scale and small keep their defaults.
   */
  public CustomTypefaceSpan(CustomTypefaceSpan copyFrom) {
    typeface = copyFrom.typeface;
    color = copyFrom.color;
    slight = copyFrom.slight;
    big = copyFrom.big;
  }
}
