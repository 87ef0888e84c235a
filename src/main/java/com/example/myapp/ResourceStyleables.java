package com.example.myapp;

import dating.tindoo.app.R;

/**
 * The attribute arrays the app's custom views pass to obtainStyledAttributes. The views read the
 * TypedArray by position, so each attribute sits at the index its readers use; a position no view
 * reads holds 0 (no attribute) and stays empty. The app's own attributes are in res/values/attrs.xml.
 */
public final class ResourceStyleables {

    private ResourceStyleables() {
    }

    /**
     * 0 blockClicks, 1 blockTouches (ClickBlockFrameLayout, MyRecyclerView, MyScrollView, MyWebView).
     */
    public static final int[] attrIdSet039 = {
            R.attr.blockClicks,
            R.attr.blockTouches
    };

    /**
     * The custom background of the CustomBackground* views: 0 border color, 3 border width,
     * 4 background color, 6 corner radius, 7 fallback background, 8 disabled color, 9 disabled text
     * color, 10 elevation, 11 enabled, 12 clear text on ellipsis, 13 ripple color, 14 shadow color,
     * 15 shadow gravity, 16 restore background on disable, 17 source drawable.
     */
    public static final int[] attrIdSet056 = {
            R.attr.cb_borderColor,
            0,
            0,
            R.attr.cb_borderWidth,
            R.attr.cb_color,
            0,
            R.attr.cb_cornerRadius,
            R.attr.cb_fallbackBackground,
            R.attr.cb_disabledColor,
            R.attr.cb_disabledTextColor,
            R.attr.cb_elevation,
            R.attr.cb_enabled,
            R.attr.cb_clearTextOnEllipsis,
            R.attr.cb_rippleColor,
            R.attr.cb_shadowColor,
            R.attr.cb_shadowGravity,
            R.attr.cb_restoreBackgroundOnDisable,
            R.attr.cb_src
    };

    /**
     * attrIdSet056 plus 19, the fading edge strength (CustomBackgroundTextView).
     */
    public static final int[] staticIntResourceIdSet0 = {
            R.attr.cb_borderColor,
            0,
            0,
            R.attr.cb_borderWidth,
            R.attr.cb_color,
            0,
            R.attr.cb_cornerRadius,
            R.attr.cb_fallbackBackground,
            R.attr.cb_disabledColor,
            R.attr.cb_disabledTextColor,
            R.attr.cb_elevation,
            R.attr.cb_enabled,
            R.attr.cb_clearTextOnEllipsis,
            R.attr.cb_rippleColor,
            R.attr.cb_shadowColor,
            R.attr.cb_shadowGravity,
            R.attr.cb_restoreBackgroundOnDisable,
            R.attr.cb_src,
            0,
            R.attr.cb_fadingEdgeStrength
    };

    /**
     * Material's ShapeableImageView attributes: 0 content padding, 1 bottom, 2 end, 3 left, 4 right,
     * 5 start, 6 top, 7 shape appearance, 8 its overlay, 9 stroke color, 10 stroke width.
     */
    public static final int[] attrIdSet152 = {
            R.attr.contentPadding,
            R.attr.contentPaddingBottom,
            R.attr.contentPaddingEnd,
            R.attr.contentPaddingLeft,
            R.attr.contentPaddingRight,
            R.attr.contentPaddingStart,
            R.attr.contentPaddingTop,
            R.attr.shapeAppearance,
            R.attr.shapeAppearanceOverlay,
            R.attr.strokeColor,
            R.attr.strokeWidth
    };

    /**
     * 0 bg_color, 1 text, 2 text_color (StarWithTextView).
     */
    public static final int[] starWithTextViewAttrs = {
            R.attr.bg_color,
            R.attr.text,
            R.attr.text_color
    };

    /**
     * AirplaneView reads no attribute of its own.
     */
    public static final int[] AirplaneView = {};

    /**
     * 0 sweepAngle (CircularCounterView).
     */
    public static final int[] CircularCounterView = {
            R.attr.sweepAngle
    };
}
