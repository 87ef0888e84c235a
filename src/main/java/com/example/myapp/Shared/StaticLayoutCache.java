/*
 * Keeps the last StaticLayout and returns it again while width, alignment, text and paint stay the
 * same, building a new one whenever any of them changes.
 */
package com.example.myapp.Shared;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

class StaticLayoutCache {
    private int cachedWidth;
    private Layout.Alignment cachedAlignment;
    private CharSequence cachedText;
    private TextPaint cachedPaint;
    private StaticLayout cachedLayout;

    StaticLayout obtainLayout(int width, Layout.Alignment alignment, CharSequence text, TextPaint paint)
    {
        // cachedLayout is checked first, so cachedText and cachedPaint are never dereferenced on
        // the first call; text and paint are compared with equals, and alignment by reference.
        if (cachedLayout == null || cachedWidth != width || cachedAlignment != alignment || !cachedText.equals(text) || !cachedPaint.equals(paint)){
            cachedWidth = width;
            cachedAlignment = alignment;
            cachedText = text;
            cachedPaint = paint;
            cachedLayout = new StaticLayout(text, paint, width, alignment, 1.0f, 0.0f, false);
        }
        return cachedLayout;
    }
}
