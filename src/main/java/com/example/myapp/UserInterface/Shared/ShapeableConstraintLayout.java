package com.example.myapp.UserInterface.Shared;

import android.annotation.SuppressLint;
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
import androidx.constraintlayout.widget.ConstraintLayout;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.ResourceStyleables;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.ShapeAppearancePathProvider;
import com.google.android.material.shape.Shapeable;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

import dating.tindoo.app.R;

/**
 * ConstraintLayout cut to a Material shape, with an optional stroke. Content padding is added into
 * the stored padding. The getPadding overrides subtract it again, so callers read back the padding
 * they set.
 */
public class ShapeableConstraintLayout extends ConstraintLayout implements Shapeable
{
	/** The unclipped content frame. */
	private final RectF contentRect;
	/** The rect corresponding to the shape path bounds. */
	private final RectF shapeBounds;
	/** The path clipped off by the current {@link ShapeAppearanceModel}. */
	private final Path clipPath;
	/** The path corresponding to the current {@link ShapeAppearanceModel}. */
	private final Path shapePath;
	/** The Paint used to "clear" the border and threshold clip areas. */
	private final Paint clearPaint;
	/** The Paint used to draw the stroke border line. */
	private final Paint strokePaint;
	
	/** Returns if any customContentPadding bound has been set. */
	private boolean hasCustomContentPadding()
	{
		// Integer.MIN_VALUE marks an unset custom start or end, matching the attribute defaults
		// read in the constructor.
		return this.customContentPaddingStart != Integer.MIN_VALUE
			|| this.customContentPaddingEnd != Integer.MIN_VALUE;
	}
	
	@SuppressLint("CustomViewStyleable")
	public ShapeableConstraintLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		// The context is wrapped in the widget's theme overlay before it reaches super. The
		// constructor then uses getContext() so that attributes resolve against that overlay.
		super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, R.style.Widget_MaterialComponents_MyShapeableImageView), attrs, defStyleAttr, defStyleRes);
		
		// Ensure we are using the correctly themed context rather than the context that was passed in.
		context = getContext();
		
		this.clearPaint = new Paint();
		this.clearPaint.setAntiAlias(true);
		this.clearPaint.setColor(Color.WHITE);
		// DST_OUT with an opaque paint erases whatever is already drawn under the path.
		this.clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		this.contentRect = new RectF();
		this.shapeBounds = new RectF();
		this.clipPath = new Path();
		this.shapePath = new Path();
		
		// If the attributes fail to load, the stroke color stays null and widths and paddings stay
		// 0. Custom start and end then read 0 rather than MIN_VALUE, so they count as set.
		try
		{
			TypedArray attributes = context.obtainStyledAttributes(
				attrs, ResourceStyleables.attrIdSet152,
				defStyleAttr, R.style.Widget_MaterialComponents_MyShapeableImageView);
			
			this.strokeColor = attributes.getColorStateList(9);
			this.strokeWidth = attributes.getDimensionPixelSize(10, 0);
			
			int contentPadding = attributes.getDimensionPixelSize(0, 0);
			this.defaultContentPaddingStart = contentPadding;
			this.defaultContentPaddingTop = contentPadding;
			this.defaultContentPaddingEnd = contentPadding;
			this.defaultContentPaddingBottom = contentPadding;
			
			// Each side attribute overrides the shared contentPadding and falls back to it when
			// absent.
			this.defaultContentPaddingStart = attributes.getDimensionPixelSize(3, contentPadding);
			this.defaultContentPaddingTop = attributes.getDimensionPixelSize(6, contentPadding);
			this.defaultContentPaddingEnd = attributes.getDimensionPixelSize(4, contentPadding);
			this.defaultContentPaddingBottom = attributes.getDimensionPixelSize(1, contentPadding);
			
			this.customContentPaddingStart = attributes.getDimensionPixelSize(5, Integer.MIN_VALUE);
			this.customContentPaddingEnd = attributes.getDimensionPixelSize(2, Integer.MIN_VALUE);
			
			attributes.recycle();
		}
		catch (Throwable t)
		{
			ErrorReporter.report(t);
		}
		
		this.strokePaint = new Paint();
		this.strokePaint.setStyle(Paint.Style.STROKE);
		this.strokePaint.setAntiAlias(true);
		// The shape model is built outside the try block, so it exists even when attribute reading
		// fails.
		this.shapeAppearance = ShapeAppearanceModel.builder(context, attrs, defStyleAttr, R.style.Widget_MaterialComponents_MyShapeableImageView).build();
		
		setOutlineProvider(new ShapeOutlineProvider());
	}
	
	public ShapeableConstraintLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		this(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, R.style.Widget_MaterialComponents_MyShapeableImageView), attrs, defStyleAttr, 0);
	}
	
	public ShapeableConstraintLayout(Context context, @Nullable AttributeSet attrs)
	{
		this(context, attrs, 0, 0);
	}
	
	/** The shape path rendering delegate used to compute the path of the working shape appearance. */
	private static ShapeAppearancePathProvider pathProvider;
	
	// Current shape appearance model.
	private ShapeAppearanceModel shapeAppearance;
	@Nullable
	private MaterialShapeDrawable shapeDrawable;
	// Color states for the stroke color.
	@Nullable
	private ColorStateList strokeColor;
	// Stroke width in pixels.
	@Dimension
	private float strokeWidth;
	@Dimension
	private int defaultContentPaddingStart;
	@Dimension
	private int defaultContentPaddingTop;
	@Dimension
	private int defaultContentPaddingEnd;
	@Dimension
	private int defaultContentPaddingBottom;
	@Dimension
	private int customContentPaddingStart;
	@Dimension
	private int customContentPaddingEnd;
	
	@Override
	public void setShapeAppearanceModel(@NonNull ShapeAppearanceModel shapeAppearanceModel)
	{
		shapeAppearance = shapeAppearanceModel;
		if (shapeDrawable != null)
			shapeDrawable.setShapeAppearanceModel(shapeAppearanceModel);
		
		// Before the first layout, width and height are 0, so the path stays degenerate until
		// onSizeChanged supplies a real size.
		updateShapePath(getWidth(), getHeight());
		invalidate();
		invalidateOutline();
	}
	
	@Override
	@NonNull
	public ShapeAppearanceModel getShapeAppearanceModel()
	{
		return shapeAppearance;
	}
	
	@Nullable
	public ColorStateList getStrokeColor()
	{
		return strokeColor;
	}
	
	public void setStrokeColor(@Nullable ColorStateList strokeColor)
	{
		this.strokeColor = strokeColor;
		invalidate();
	}
	
	public void setStrokeColorResource(@ColorRes int strokeColorResourceId)
	{
		setStrokeColor(AppCompatResources.getColorStateList(getContext(), strokeColorResourceId));
	}
	
	@Dimension
	public float getStrokeWidth()
	{
		return strokeWidth;
	}
	
	public void setStrokeWidth(@Dimension float strokeWidth)
	{
		if (this.strokeWidth != strokeWidth)
		{
			this.strokeWidth = strokeWidth;
			invalidate();
		}
	}
	
	public void setStrokeWidthResource(@DimenRes int strokeWidthResourceId)
	{
		setStrokeWidth(getResources().getDimensionPixelSize(strokeWidthResourceId));
	}
	
	/** Returns the default StartPadding to be used for drawing the shape and stroke. */
	@Dimension
	public final int getContentPaddingStart()
	{
		// An unset custom start falls back to the defaults, swapped under RTL. For example,
		// default start 8 and end 16 read as 16 in RTL.
		return this.customContentPaddingStart == Integer.MIN_VALUE
			? (isRtl() ? defaultContentPaddingEnd : defaultContentPaddingStart)
			: customContentPaddingStart;
	}
	
	/** Returns the default TopPadding to be used for drawing the shape and stroke. */
	@Dimension
	public int getContentPaddingTop()
	{
		return defaultContentPaddingTop;
	}
	
	/** Returns the default EndPadding to be used for drawing the shape and stroke. */
	@Dimension
	public final int getContentPaddingEnd()
	{
		return this.customContentPaddingEnd == Integer.MIN_VALUE
			? (isRtl() ? defaultContentPaddingStart : defaultContentPaddingEnd)
			: customContentPaddingEnd;
	}
	
	/** Returns the default BottomPadding to be used for drawing the shape and stroke. */
	@Dimension
	public int getContentPaddingBottom()
	{
		return defaultContentPaddingBottom;
	}
	
	/**
	 * Returns the LeftPadding to use for drawing the shape and stroke. If customContentPadding bounds have been set, this
	 * returns either the left padding or the starting/ending padding depending on RTL state and
	 * the bounds, otherwise, it returns the default LeftPadding.
	 */
	@Dimension
	public int getContentPaddingLeft()
	{
		// Left maps to the custom end in RTL and to the custom start otherwise. Without a matching
		// custom value, it is always the default start, in either direction.
		if (hasCustomContentPadding())
		{
			if (isRtl() && customContentPaddingEnd != Integer.MIN_VALUE)
				return customContentPaddingEnd;
			if (!isRtl() && customContentPaddingStart != Integer.MIN_VALUE)
				return customContentPaddingStart;
		}
		return defaultContentPaddingStart;
	}
	
	/**
	 * Returns the RightPadding to use for drawing the shape and stroke. If
	 * customContentPadding bounds have been set, this returns either the right padding or the
	 * starting/ending padding depending on RTL state and the bounds, otherwise, it returns the
	 * default RightPadding.
	 */
	@Dimension
	public int getContentPaddingRight()
	{
		if (hasCustomContentPadding())
		{
			if (isRtl() && customContentPaddingStart != Integer.MIN_VALUE)
				return customContentPaddingStart;
			if (!isRtl() && customContentPaddingEnd != Integer.MIN_VALUE)
				return customContentPaddingEnd;
		}
		return defaultContentPaddingEnd;
	}
	
	/**
	 * Returns the paddingLeft to use for rendering, this discounts the {@link
	 * ShapeableConstraintLayout#getContentPaddingLeft()} ()
	 * contentPaddingLeft} when used by {@link ConstraintLayout#onLayout(boolean, int, int, int, int)} to
	 * position its ConstraintLayout children.
	 *
	 * <p>Use with caution, this could prevent {@link ShapeableConstraintLayout#dispatchDraw(Canvas)}
	 * rendering into the ShapeableConstraintLayout's children padding space.
	 */
	@Override
	@Dimension
	public int getPaddingLeft()
	{
		// setPadding stores the requested value plus the content padding. For example,
		// setPadding(10, ...) with a content left of 8 stores 18, and this returns 10.
		return super.getPaddingLeft() - getContentPaddingLeft();
	}
	
	/**
	 * Returns the paddingTop to use for rendering, this discounts the {@link
	 * ShapeableConstraintLayout#getContentPaddingTop() ()
	 * contentPaddingTop} when used by {@link ConstraintLayout#onLayout(boolean, int, int, int, int)} to
	 * position its ConstraintLayout children.
	 *
	 * <p>Use with caution, this could prevent {@link ShapeableConstraintLayout#dispatchDraw(Canvas)}
	 * rendering into the ShapeableConstraintLayout's children padding space.
	 */
	@Override
	@Dimension
	public int getPaddingTop()
	{
		return super.getPaddingTop() - getContentPaddingTop();
	}
	
	/**
	 * Returns the paddingRight to use for rendering, this discounts the {@link
	 * ShapeableConstraintLayout#getContentPaddingRight() ()
	 * contentPaddingRight} when used by {@link ConstraintLayout#onLayout(boolean, int, int, int, int)} to
	 * position its ConstraintLayout children.
	 *
	 * <p>Use with caution, this could prevent {@link ShapeableConstraintLayout#dispatchDraw(Canvas)}
	 * rendering into the ShapeableConstraintLayout's children padding space.
	 */
	@Override
	@Dimension
	public int getPaddingRight()
	{
		return super.getPaddingRight() - getContentPaddingRight();
	}
	
	/**
	 * Returns the paddingBottom to use for rendering, this discounts the {@link
	 * ShapeableConstraintLayout#getContentPaddingBottom() ()
	 * contentPaddingBottom} when used by {@link ConstraintLayout#onLayout(boolean, int, int, int, int)} to
	 * position its ConstraintLayout children.
	 *
	 * <p>Use with caution, this could prevent {@link ShapeableConstraintLayout#dispatchDraw(Canvas)}
	 * rendering into the ShapeableConstraintLayout's children padding space.
	 */
	@Override
	@Dimension
	public int getPaddingBottom()
	{
		return super.getPaddingBottom() - getContentPaddingBottom();
	}
	
	/**
	 * Returns the paddingStart to use for rendering, this discounts the {@link
	 * ShapeableConstraintLayout#getContentPaddingStart() ()
	 * contentPaddingStart} when used by {@link ConstraintLayout#onLayout(boolean, int, int, int, int)} to
	 * position its ConstraintLayout children.
	 *
	 * <p>Use with caution, this could prevent {@link ShapeableConstraintLayout#dispatchDraw(Canvas)}
	 * rendering into the ShapeableConstraintLayout's children padding space.
	 */
	@Override
	@Dimension
	public int getPaddingStart()
	{
		return super.getPaddingStart() - getContentPaddingStart();
	}
	
	/**
	 * Returns the paddingEnd to use for rendering, this discounts the {@link
	 * ShapeableConstraintLayout#getContentPaddingEnd() ()
	 * contentPaddingEnd} when used by {@link ConstraintLayout#onLayout(boolean, int, int, int, int)} to
	 * position its ConstraintLayout children.
	 *
	 * <p>Use with caution, this could prevent {@link ShapeableConstraintLayout#dispatchDraw(Canvas)}
	 * rendering into the ShapeableConstraintLayout's children padding space.
	 */
	@Override
	@Dimension
	public int getPaddingEnd()
	{
		return super.getPaddingEnd() - getContentPaddingEnd();
	}
	
	@Override
	protected void dispatchDraw(@NonNull Canvas canvas)
	{
		// Order matters. The clear runs after super.dispatchDraw so it erases what was drawn outside the
		// shape. The stroke comes after the clear so it is not erased.
		super.dispatchDraw(canvas);
		canvas.drawPath(clipPath, clearPaint);
		drawStroke(canvas);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		updateShapePath(w, h);
	}
	
	private boolean paddingApplied = false;
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// This runs once, and only after the layout direction is resolved, so start and end
		// content padding map to the right sides. Re-setting padding here sends the existing
		// padding through the overridden setters, which add the content padding.
		if (paddingApplied)
			return;
		if (!isLayoutDirectionResolved())
			return;
		paddingApplied = true;
		// Absolute padding is used only when the padding is not relative and no custom start or
		// end is set. Otherwise relative padding keeps start and end per direction.
		if (!isPaddingRelative() && !hasCustomContentPadding())
			setPadding(super.getPaddingLeft(), super.getPaddingTop(), super.getPaddingRight(), super.getPaddingBottom());
		else
			setPaddingRelative(super.getPaddingStart(), super.getPaddingTop(), super.getPaddingEnd(), super.getPaddingBottom());
	}
	
	/** Updates the ShapeableConstraintLayout's path for the current shape appearance and bounds. */
	private void updateShapePath(int width, int height)
	{
		// contentRect uses the overridden getters, so the shape is inset by the caller's padding
		// without the content padding.
		contentRect.set(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom());
		
		// One provider, created on first use, is shared by all instances through the static field.
		if (pathProvider == null)
			pathProvider = new ShapeAppearancePathProvider();
		
		pathProvider.calculatePath(shapeAppearance, 1f, contentRect, shapePath);
		
		// rewind empties the path but keeps its storage for reuse on every size change.
		clipPath.rewind();
		clipPath.addPath(shapePath);
		shapeBounds.set(0, 0, width, height);
		// The bounds rect is wound counter-clockwise, so under the non-zero fill the shape
		// interior cancels out. Only the area between the shape and the view bounds is cleared.
		clipPath.addRect(shapeBounds, Path.Direction.CCW);
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// A hardware layer gives the DST_OUT clear its own buffer, so it erases this view's
		// drawing only and not the window behind it.
		setLayerType(View.LAYER_TYPE_HARDWARE, null);
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		setLayerType(View.LAYER_TYPE_NONE, null);
		super.onDetachedFromWindow();
	}
	
	/**
	 * When the stroke color != null, this applies the stroke with the stroke width and color to the
	 * ShapeableConstraintLayout. This directly modifies the Canvas to create a masked stroke.
	 */
	private void drawStroke(@NonNull Canvas canvas)
	{
		if (strokeColor == null)
			return;
		
		strokePaint.setStrokeWidth(strokeWidth);
		// The color for the current drawable state is used, falling back to the default color. A
		// zero width or a transparent color skips the stroke. The stroke is centred on shapePath,
		// so half its width lies outside the shape.
		final int strokeColorStateColor = strokeColor.getColorForState(getDrawableState(), strokeColor.getDefaultColor());
		
		if (strokeWidth > 0 && strokeColorStateColor != Color.TRANSPARENT)
		{
			strokePaint.setColor(strokeColorStateColor);
			canvas.drawPath(shapePath, strokePaint);
		}
	}
	
	/**
	 * This method sets the paddingLeft and paddingRight based on set contentPadding. To clarify, this will NOT
	 * actually set the {@link View#getPaddingLeft() ()
	 * paddingLeft} and {@link View#getPaddingRight() ()
	 * paddingRight} attributes. The getPadding* methods have been overridden in this class so that
	 * the ConstraintLayout will layout its children with the padding defined by this class.
	 */
	@Override
	public void setPadding(@Dimension int paddingLeft, @Dimension int paddingTop, @Dimension int paddingRight, @Dimension int paddingBottom)
	{
		// Content padding is added on every call and subtracted by the getters, so
		// setPadding(getPaddingLeft(), ...) round-trips without growing.
		super.setPadding(paddingLeft + getContentPaddingLeft(), paddingTop + getContentPaddingTop(), paddingRight + getContentPaddingRight(), paddingBottom + getContentPaddingBottom());
	}
	
	/**
	 * This method sets the paddingStart and paddingEnd based on set contentPadding. To clarify, this will NOT
	 * actually set the {@link View#getPaddingStart() ()
	 * paddingStart} and {@link View#getPaddingEnd() ()}
	 * paddingEnd} attributes. The getPaddingRelative* methods have been overridden in this class so
	 * that the ConstraintLayout will layout its children with the padding defined by this class.
	 */
	@Override
	public void setPaddingRelative(@Dimension int start, @Dimension int top, @Dimension int end, @Dimension int bottom)
	{
		super.setPaddingRelative(start + getContentPaddingStart(), top + getContentPaddingTop(), end + getContentPaddingEnd(), bottom + getContentPaddingBottom());
	}
	
	/**
	 * The outline follows the same shape over contentRect, so elevation shadows match the drawn
	 * shape. The drawable is created on the first request and reused after that.
	 */
	class ShapeOutlineProvider extends ViewOutlineProvider
	{
		private final Rect bounds;
		
		public ShapeOutlineProvider()
		{
			this.bounds = new Rect();
		}
		
		@Override
		public void getOutline(View view, Outline outline)
		{
			if (shapeAppearance == null)
				return;
			if (shapeDrawable == null)
				shapeDrawable = new MaterialShapeDrawable(shapeAppearance);
			// Drawable bounds take whole pixels, so contentRect is rounded first.
			contentRect.round(bounds);
			shapeDrawable.setBounds(bounds);
			shapeDrawable.getOutline(outline);
		}
	}
}
