/*
 * Lottie animation view clipped to a Material shape, with an optional stroke along the shape's
 * edge. After the animation draws, a mask path covering the area between the view bounds and the
 * shape is painted with DST_OUT, which clears those pixels. A hardware layer is kept while the
 * view is attached so the clearing acts on the view's own pixels. Content padding from attributes
 * is added on top of ordinary padding in the padding setters and subtracted again in the getters.
 * That way callers and the mask see ordinary padding only, while the animation is inset by both.
 * updateShapeMask rebuilds the paths whenever the size or shape model changes; onDraw and the
 * outline provider then read them.
 */
package com.example.myapp.Shared.ImageOperations;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.Dimension;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

import com.airbnb.lottie.LottieAnimationView;
import com.example.myapp.ResourceStyleables;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.ShapeAppearancePathProvider;
import com.google.android.material.shape.Shapeable;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

import dating.tindoo.app.R;

public class ShapeableLottieAnimationView extends LottieAnimationView implements Shapeable {
    private ShapeAppearanceModel shapeAppearanceModel;
    /**
     * Static, so every instance shares one provider; it is created lazily the first time a mask is
     * built.
     */
    private static ShapeAppearancePathProvider pathProvider;
    /**
     * DST_OUT clears wherever this paint draws, so its white color only serves as a fully opaque
     * source.
     */
    private final Paint maskPaint;

    @Nullable
    private MaterialShapeDrawable shapeDrawable;

    /**
     * The shape outline in view coordinates; it is reused both inside the mask and as the stroke
     * path.
     */
    private final Path shapePath = new Path();

    private final Paint strokePaint;
    private final RectF maskBounds;
    private final RectF fullBounds;

    @Nullable
    private ColorStateList strokeColor;

    @Dimension
    private float strokeWidth;

    @Dimension
    private int contentPaddingLeft;

    @Dimension
    private int contentPaddingTop;

    @Dimension
    private int contentPaddingRight;

    @Dimension
    private int contentPaddingBottom;

    @Dimension
    private int contentPaddingStart;

    @Dimension
    private int contentPaddingEnd;

    /**
     * The shape plus the full view rectangle; filling it covers the area outside the shape.
     */
    private Path maskPath;
    /**
     * Guards the one-time padding pass in onMeasure.
     */
    private boolean paddingApplied = false;

    public ShapeableLottieAnimationView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShapeableLottieAnimationView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        // The context is wrapped in a theme overlay, and getContext() below returns that wrapped
        // context, so attributes resolve against the overlay.
        super(
                MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, R.style.Widget_MaterialComponents_MyShapeableImageView),
                attrs,
                defStyleAttr);

        Context context2 = getContext();

        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setColor(Color.WHITE);
        // DST_OUT keeps the destination only where the source is transparent, so the mask erases
        // what it covers.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        maskBounds = new RectF();
        fullBounds = new RectF();

        this.maskPath = new Path();

        TypedArray attributes =
                context2.obtainStyledAttributes(
                        attrs,
                        ResourceStyleables.attrIdSet152,
                        defStyleAttr,
                        R.style.Widget_MaterialComponents_MyShapeableImageView);

        // Index 9 is read as the stroke color. A resource id is resolved first through
        // AppCompatResources, and the plain getColorStateList below is only a fallback when that
        // gives nothing.
        if (attributes.hasValue(9)) {
            int resource = attributes.getResourceId(9, 0);
            if (resource != 0) {
                ColorStateList strokeColorList = AppCompatResources.getColorStateList(context2, resource);
                if (strokeColorList != null) {
                    strokeColor = strokeColorList;
                }
            }
        }
        if (strokeColor == null) {
            strokeColor = attributes.getColorStateList(9);
        }
        // Index 10 is the stroke width in whole pixels, defaulting to 0, which means no stroke is
        // drawn.
        strokeWidth = attributes.getDimensionPixelSize(10, 0);

        // Index 0 is a single content padding that serves as the default for every side; indices
        // 3, 6, 4 and 1 override left, top, right and bottom.
        int contentPadding = attributes.getDimensionPixelSize(0, 0);
        contentPaddingLeft = contentPadding;
        contentPaddingTop = contentPadding;
        contentPaddingRight = contentPadding;
        contentPaddingBottom = contentPadding;

        contentPaddingLeft = attributes.getDimensionPixelSize(3, contentPadding);
        contentPaddingTop = attributes.getDimensionPixelSize(6, contentPadding);
        contentPaddingRight = attributes.getDimensionPixelSize(4, contentPadding);
        contentPaddingBottom = attributes.getDimensionPixelSize(1, contentPadding);

        // Integer.MIN_VALUE marks start and end as unset, which is how isContentPaddingRelative
        // tells whether relative values were given.
        contentPaddingStart = attributes.getDimensionPixelSize(5, Integer.MIN_VALUE);

        contentPaddingEnd = attributes.getDimensionPixelSize(2, Integer.MIN_VALUE);

        // Recycled only after every read above, since a recycled TypedArray must not be read.
        attributes.recycle();

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);

        shapeAppearanceModel =
                ShapeAppearanceModel.builder(
                        context2, attrs, defStyleAttr, R.style.Widget_MaterialComponents_MyShapeableImageView)
                        .build();
        // The outline follows the shape so elevation shadows and outline clipping match the mask.
        setOutlineProvider(new ShapeOutlineProvider());
    }

    /**
     * Builds the view outline from a MaterialShapeDrawable that is created once and then reused.
     * Its bounds are maskBounds rounded to whole pixels. If no shape model is set, the outline is
     * left untouched.
     */
    @TargetApi(21)
    class ShapeOutlineProvider extends ViewOutlineProvider {
        private final Rect bounds = new Rect();

        ShapeOutlineProvider() {
        }

        @Override
        public void getOutline(View view, Outline outline) {
            if (shapeAppearanceModel == null) {
                return;
            }
            if (shapeDrawable == null) {
                shapeDrawable = new MaterialShapeDrawable(shapeAppearanceModel);
            }
            maskBounds.round(bounds);
            shapeDrawable.setBounds(bounds);
            shapeDrawable.getOutline(outline);
        }
    }

    @Dimension
    public int getContentPaddingLeft() {
        // Relative values win when set: in RTL, end maps to left, and in LTR, start does. With end
        // = 8 in RTL this returns 8 whatever left was.
        if (isContentPaddingRelative()) {
            if (isRtl() && contentPaddingEnd != Integer.MIN_VALUE) {
                return contentPaddingEnd;
            }

            if (!isRtl() && contentPaddingStart != Integer.MIN_VALUE) {
                return contentPaddingStart;
            }
        }

        return contentPaddingLeft;
    }

    @Dimension
    public int getContentPaddingRight() {
        if (isContentPaddingRelative()) {
            if (isRtl() && contentPaddingStart != Integer.MIN_VALUE) {
                return contentPaddingStart;
            }

            if (!isRtl() && contentPaddingEnd != Integer.MIN_VALUE) {
                return contentPaddingEnd;
            }
        }

        return contentPaddingRight;
    }

    @Dimension
    public final int getContentPaddingStart() {
        // When start is unset, it falls back to the physical side that start maps to in the
        // current direction.
        if (contentPaddingStart != Integer.MIN_VALUE) {
            return contentPaddingStart;
        }
        return isRtl() ? contentPaddingRight : contentPaddingLeft;
    }

    @Dimension
    public final int getContentPaddingEnd() {
        if (contentPaddingEnd != Integer.MIN_VALUE) {
            return contentPaddingEnd;
        }
        return isRtl() ? contentPaddingLeft : contentPaddingRight;
    }

    @Dimension
    public int getContentPaddingTop() {
        return contentPaddingTop;
    }

    @Dimension
    public int getContentPaddingBottom() {
        return contentPaddingBottom;
    }

    @NonNull
    @Override
    public ShapeAppearanceModel getShapeAppearanceModel() {
        return shapeAppearanceModel;
    }

    /**
     * The model is passed on to the outline drawable when one exists. The mask is then rebuilt at
     * the current size, and both the drawing and the outline are invalidated so they pick up the
     * new shape.
     */
    @Override
    public void setShapeAppearanceModel(@NonNull ShapeAppearanceModel shapeAppearanceModel) {
        this.shapeAppearanceModel = shapeAppearanceModel;
        if (shapeDrawable != null) {
            shapeDrawable.setShapeAppearanceModel(shapeAppearanceModel);
        }
        updateShapeMask(getWidth(), getHeight());
        invalidate();
        invalidateOutline();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The offscreen layer confines DST_OUT to this view's pixels; it is dropped again when the
        // view is detached.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    @Override
    protected void onDetachedFromWindow() {
        setLayerType(View.LAYER_TYPE_NONE, null);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The mask depends on width and height, so it has to be rebuilt on every resize.
        updateShapeMask(w, h);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        // Order matters: the animation is drawn first, then the area outside the shape is erased.
        // The stroke is drawn last so the mask does not erase it.
        canvas.drawPath(maskPath, maskPaint);
        drawStroke(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Apply the padding only once, and only after the layout direction is resolved.
        if (paddingApplied) {
            return;
        }

        // Returns without setting the flag, so the pass is retried on a later measure once
        // direction is known and relative content padding can map to the right side.
        if (!isLayoutDirectionResolved()) {
            return;
        }
        // Runs once because the setters add content padding each time they are called. With base
        // padding 4 and content padding 8, one pass gives 12, and a second would give 20.
        paddingApplied = true;

        // Keeps relative padding relative, so start and end content padding follow the layout
        // direction.
        if (isPaddingRelative() || isContentPaddingRelative()) {
            setPaddingRelative(
                    super.getPaddingStart(),
                    super.getPaddingTop(),
                    super.getPaddingEnd(),
                    super.getPaddingBottom());
        } else {
            setPadding(
                    super.getPaddingLeft(),
                    super.getPaddingTop(),
                    super.getPaddingRight(),
                    super.getPaddingBottom());
        }
    }

    @Override
    public void setPadding(@Dimension int left, @Dimension int top, @Dimension int right, @Dimension int bottom) {
        // The view actually pads by the caller's value plus content padding, e.g. 4 + 8 = 12; the
        // getters below report 4 back.
        super.setPadding(
                left + getContentPaddingLeft(),
                top + getContentPaddingTop(),
                right + getContentPaddingRight(),
                bottom + getContentPaddingBottom());
    }

    @Override
    public void setPaddingRelative(
            @Dimension int start, @Dimension int top, @Dimension int end, @Dimension int bottom) {
        super.setPaddingRelative(
                start + getContentPaddingStart(),
                top + getContentPaddingTop(),
                end + getContentPaddingEnd(),
                bottom + getContentPaddingBottom());
    }

    @Override
    @Dimension
    public int getPaddingLeft() {
        // Subtracting here makes padding round-trip through setPadding and keeps content padding
        // out of the mask bounds.
        return super.getPaddingLeft() - getContentPaddingLeft();
    }

    @Override
    @Dimension
    public int getPaddingRight() {
        return super.getPaddingRight() - getContentPaddingRight();
    }

    @Override
    @Dimension
    public int getPaddingTop() {
        return super.getPaddingTop() - getContentPaddingTop();
    }

    @Override
    @Dimension
    public int getPaddingBottom() {
        return super.getPaddingBottom() - getContentPaddingBottom();
    }

    @Override
    @Dimension
    public int getPaddingStart() {
        return super.getPaddingStart() - getContentPaddingStart();
    }

    @Override
    @Dimension
    public int getPaddingEnd() {
        return super.getPaddingEnd() - getContentPaddingEnd();
    }


    public void setStrokeColor(@Nullable ColorStateList strokeColor) {
        this.strokeColor = strokeColor;
        invalidate();
    }

    public void setStrokeColorResource(@ColorRes int strokeColorResourceId) {
        setStrokeColor(AppCompatResources.getColorStateList(getContext(), strokeColorResourceId));
    }

    @Nullable
    public ColorStateList getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeWidth(@Dimension float strokeWidth) {
        // Invalidates only on a real change, avoiding redraws for repeated equal values.
        if (this.strokeWidth != strokeWidth) {
            this.strokeWidth = strokeWidth;
            invalidate();
        }
    }

    @Dimension
    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidthResource(@DimenRes int strokeWidthResourceId) {
        // getDimensionPixelSize rounds to whole pixels, so a fractional dimension is not kept.
        setStrokeWidth(getResources().getDimensionPixelSize(strokeWidthResourceId));
    }

    private boolean isRtl() {
        return getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    private boolean isContentPaddingRelative() {
        // True as soon as either start or end was given in attributes.
        return contentPaddingStart != Integer.MIN_VALUE || contentPaddingEnd != Integer.MIN_VALUE;
    }

    private void updateShapeMask(int w, int h) {
        // The bounds use the overridden getters, so the shape is inset by ordinary padding only
        // and covers the content padding area.
        maskBounds.set(
                getPaddingLeft(),
                getPaddingTop(),
                w - getPaddingRight(),
                h - getPaddingBottom()
        );

        if (pathProvider == null) {
            pathProvider = new ShapeAppearancePathProvider();
        }
        // An interpolation of 1 builds the full shape with its corners as the model defines them.
        pathProvider.calculatePath(shapeAppearanceModel, 1f, maskBounds, shapePath);

        maskPath.rewind();
        maskPath.addPath(shapePath);
        fullBounds.set(0, 0, w, h);
        // The full-view rectangle is added counter-clockwise, opposite to the shape, so that under
        // the path's winding fill the mask covers the ring between the view bounds and the shape.
        maskPath.addRect(fullBounds, Path.Direction.CCW);
    }

    private void drawStroke(Canvas canvas) {
        if (strokeColor == null) {
            // No stroke color set, nothing to draw.
            return;
        }

        strokePaint.setStrokeWidth(strokeWidth);

        // The color is chosen by the current drawable state (pressed, focused and so on), falling
        // back to the list's default.
        int strokeColorForState = strokeColor.getColorForState(getDrawableState(), strokeColor.getDefaultColor());

        // Nothing is drawn for a zero width or a transparent color, which saves a path draw.
        if (strokeWidth > 0 && strokeColorForState != Color.TRANSPARENT) {
            strokePaint.setColor(strokeColorForState);
            canvas.drawPath(shapePath, strokePaint);
        }
    }
}
