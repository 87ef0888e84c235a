/*
 * A custom view that draws a star with text through ProfileListsSymbols, scaled to fit the view's
 * current size. Colors and text are read from XML attributes once, at construction. Each setter
 * stores its value and calls invalidate, so onDraw repaints with it.
 */
package com.example.myapp.Shared;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.example.myapp.ResourceStyleables;

public class StarWithTextView extends View {
    private int bgColor;
    /**
     * Built during field initialization, before layout, so its size is then 0 by 0; onDraw
     * replaces it with the view's size on each draw.
     */
    RectF bounds = new RectF(0, 0, this.getWidth(), this.getHeight());
    private int textColor;
    private String text;

    public StarWithTextView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        applyAttributes(attributeSet, defStyle);
    }

    public StarWithTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        applyAttributes(attributeSet, 0);
    }

    private void applyAttributes(AttributeSet attributeSet, int i) {
        TypedArray obtainStyledAttributes = getContext().obtainStyledAttributes(attributeSet, ResourceStyleables.starWithTextViewAttrs, i, 0);
        // Attribute index 0 is the background color, 1 the text and 2 the text color, in the order
        // of ResourceStyleables.starWithTextViewAttrs; the defaults apply when an attribute is
        // missing.
        this.bgColor = obtainStyledAttributes.getInt(0, -16711936);
        this.textColor = obtainStyledAttributes.getInt(2, -1);
        // Null when the attribute is not set.
        this.text = obtainStyledAttributes.getString(1);
        // recycle hands the TypedArray back to the framework, so it must not be read after this.
        obtainStyledAttributes.recycle();
    }

    public int getBg_color() {
        return this.bgColor;
    }

    public String getText() {
        return this.text;
    }

    public int getText_color() {
        return this.textColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.bounds = new RectF(0, 0, this.getWidth(), this.getHeight());
        // AspectFit keeps the drawing's proportions inside bounds; the fixed color constant passed
        // before bgColor does not change with any setter.
        ProfileListsSymbols.drawStarWithText(canvas, getContext(), this.bounds, ProfileListsSymbols.ResizingBehavior.AspectFit, -7829368, this.bgColor, this.textColor, this.text);
    }

    public void setBg_color(int i) {
        this.bgColor = i;
        invalidate();
    }

    public void setText(String str) {
        this.text = str;
        invalidate();
    }

    public void setText_color(int i) {
        this.textColor = i;
        invalidate();
    }
}
