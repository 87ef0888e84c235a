package net.dorredex.lib;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;

import java.util.ArrayList;

/**
 * SpannableString that applies a typeface span to parts of its text.
 */
public class TypefaceSpannable extends SpannableString {

  private ArrayList<CustomTypefaceSpan> spans = new ArrayList<>();

  public TypefaceSpannable(CharSequence src, Typeface type, boolean slightLager) {
    super(src);

    spans.add(new CustomTypefaceSpan(type, slightLager, false));
  }

  /**
   * Applies a span to the first occurrence of the given text.
   * @param toStyle
   */
  public void applySpan(String toStyle) {
    final int start = toString().indexOf(toStyle);
    if (start > -1) {
      if (spans.size() >= 2) {
        spans.add(new CustomTypefaceSpan(spans.get(0)));
      }
      super.setSpan(spans.get(spans.size() - 1), start, start + toStyle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      if (spans.size() == 1) {
        spans.add(new CustomTypefaceSpan(spans.get(0)));
      }
    }
  }
}
