/*
 * A WebView that can swallow touch input and fades top and bottom scroll indicators in and out as
 * it scrolls. The constructors read two blocking flags from styled attributes. setIndicators finds
 * the indicator views in the parent, and attachScrollListener installs a listener that recomputes
 * contentHeight and scrollable on each scroll before calling toggleScrollViewIndicators.
 * onInterceptTouchEvent and onTouchEvent read the blocking flags, which the setters can change at
 * any time.
 */
package com.example.myapp.UserInterface.Shared;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.motion.widget.MotionLayout;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.ViewManager;
import com.example.myapp.ResourceStyleables;
import com.example.myapp.constants.Identifiers;

import app.util.Logger2;
import app.util.Utils;

public class MyWebView extends WebView
{
	private View.OnScrollChangeListener scrollListener;
	private View topIndicator;
	private View bottomIndicator;
	private int contentHeight;
	/**
	 * The scroll listener writes scrollable and contentHeight, and toggleScrollViewIndicators
	 * reads them; both are stale until the first scroll event.
	 */
	private boolean scrollable, blockTouches, blockClicks, skipAnimation;

	public MyWebView(@NonNull Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
		initAttributes(context, attrs, 0, 0);
	}
	
	public MyWebView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs, defStyleAttr, 0);
	}
	
	@SuppressLint("CustomViewStyleable")
	private void initAttributes(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		try
		{
			// Index 1 of the styled array feeds blockTouches and index 0 feeds blockClicks; on any
			// failure the error is reported and both flags stay false.
			TypedArray ta = context.obtainStyledAttributes(attrs, ResourceStyleables.attrIdSet039, defStyleAttr, defStyleRes);
			blockTouches = ta.getBoolean(1, false);
			blockClicks = ta.getBoolean(0, false);
			ta.recycle();
		}
		catch (Throwable t)
		{
			ErrorReporter.report(t);
		}
	}
	
	/**
	 * Starting the indicators at GONE with alpha 0 sends the first scroll update through the apply
	 * branch of toggleScrollViewIndicators.
	 */
	private void hideIndicators()
	{
		if (topIndicator != null)
		{
			topIndicator.setVisibility(View.GONE);
			topIndicator.setAlpha(0F);
		}
		if (bottomIndicator != null)
		{
			bottomIndicator.setVisibility(View.GONE);
			bottomIndicator.setAlpha(0F);
		}
	}
	
	public void disableAnimation()
	{
		// Only the next applied indicator changes are set without animation;
		// toggleScrollViewIndicators clears the flag once contentHeight is positive.
		skipAnimation = true;
	}
	
	public void attachScrollListener()
	{
		attachScrollListener(null);
	}
	
	/**
	 * Adds an OnScrollChangeListener to the View that toggles the top/bottom
	 * indicators when the View is scrolled.
	 *
	 * @param motionLayout not used
	 */
	public void attachScrollListener(MotionLayout motionLayout)
	{
		// The lambda is built once and reused, so detaching and attaching again installs the same
		// listener.
		if (scrollListener == null)
			scrollListener = (v, sx, sy, osx, osy) -> {
				WebView wv = (WebView) v;
				int textMargin = v.getHeight();
				// getContentHeight is in CSS pixels, so it is scaled to screen pixels, e.g. 500 *
				// 1.0 * 2.75 density = 1375 px.
				contentHeight = (int) (wv.getContentHeight() * wv.getScaleY() * getResources().getDisplayMetrics().density);
				Logger2.debug("MyWebView", "onScrollChange scrollY: " + sy + " contentHeight: " + contentHeight + " height: " + v.getHeight() + " scale: " + wv.getScaleY());
				// A view 1200 px tall with 1375 px of content and no padding is scrollable.
				scrollable = textMargin < (contentHeight + getPaddingTop() + getPaddingBottom());
				// toggle the top and bottom indicators based on the current
				// vertical scroll position
				toggleScrollViewIndicators(sy, v.getHeight());
			};
		setOnScrollChangeListener(scrollListener);
	}
	
	public void detachScrollListener()
	{
		setOnScrollChangeListener(null);
	}
	
	public void setIndicators(int topIndicatorId, int bottomIndicatorId)
	{
		// The view must already sit in a ViewGroup parent, or the cast throws; an id that is not
		// found leaves that indicator null, which the toggle skips.
		topIndicator = ((ViewGroup) getParent()).findViewById(topIndicatorId);
		bottomIndicator = ((ViewGroup) getParent()).findViewById(bottomIndicatorId);
		// The hide runs 200 ms later on the view's queue, so it overrides any indicator change
		// made in that window.
		postDelayed(this::hideIndicators, 200);
	}
	
	public void toggleScrollViewIndicators(int scrollY, int viewHeight)
	{
		// Without scrollable content, the scrollbar is turned off and the indicators are hidden,
		// but their alpha is left as it was.
		if (!scrollable)
		{
			Logger2.debug("MyWebView", "verifyDebug:    toggleScrollViewIndicators() - isScrollable == false");
			setVerticalScrollBarEnabled(false);
			if(topIndicator != null)
			{
				Logger2.debug("MyWebView", "verifyDebug:    toggleScrollViewIndicators() - isScrollable == false | topIndicator != null");
				topIndicator.setVisibility(GONE);
			}
			if(bottomIndicator != null)
			{
				Logger2.debug("MyWebView", "verifyDebug:    toggleScrollViewIndicators() - isScrollable == false | bottomIndicator != null");
				bottomIndicator.setVisibility(GONE);
			}
		}
		else
		{
			Logger2.debug("MyWebView", "verifyDebug:    toggleScrollViewIndicators() - isScrollable == true");
			setVerticalScrollBarEnabled(true);
			// the indicators fade over 24dp from the top/bottom
			float topCap = Utils.dpToPx(24.0F), bottomCap = contentHeight - viewHeight - topCap, alpha;
			
			if(topIndicator != null)
			{
				Logger2.debug("MyWebView", "verifyDebug:    toggleScrollViewIndicators() - isScrollable == true | topIndicator != null | topCap = " + topCap + " | scrollY = " + scrollY);
				final float currentAlpha = topIndicator.getAlpha();
				// Top alpha ramps from 0 at scrollY 0 to 1 at topCap, e.g. topCap 66 px and
				// scrollY 33 give 0.5.
				alpha = scrollY >= topCap ? 1 : scrollY / topCap;
				boolean apply = false;
				if (topIndicator.getVisibility() != View.VISIBLE)
				{
					topIndicator.setVisibility(View.VISIBLE);
					apply = true;
				}
				// Animation is used only when the indicator has just become visible or is fading
				// in from 0; otherwise alpha is set directly so it follows the scroll.
				if (currentAlpha == 0 && currentAlpha != alpha)
					apply = true;
				if (apply)
				{
					if (!skipAnimation)
						topIndicator.animate().alpha(alpha).setDuration(200).start();
					else
					{
						topIndicator.setAlpha(alpha);
						topIndicator.requestLayout();
					}
				}
				else
					topIndicator.setAlpha(alpha);
			}
			
			// mirror the behaviour for the opposite indicator (bottom child)
			if(bottomIndicator != null)
			{
				Logger2.debug("MyWebView", "verifyDebug:    toggleScrollViewIndicators() - isScrollable == true | bottomIndicator != null | bottomCap = " + bottomCap + " | scrollY = " + scrollY);
				final float currentAlpha = bottomIndicator.getAlpha();
				// Bottom alpha stays 1 until bottomCap, then falls to 0 over topCap, e.g. content
				// 1375, height 1200, topCap 66 give bottomCap 109, so scrollY 142 gives 0.5 and
				// scrollY 175 gives 0.
				alpha = scrollY <= bottomCap ? 1 : 1 - (scrollY - bottomCap) / topCap;
				boolean apply = false;
				if (bottomIndicator.getVisibility() != View.VISIBLE)
				{
					bottomIndicator.setVisibility(View.VISIBLE);
					apply = true;
				}
				if (currentAlpha == 0 && currentAlpha != alpha)
					apply = true;
				if (apply)
				{
					if (!skipAnimation)
						bottomIndicator.animate().alpha(alpha).setDuration(200).start();
					else
					{
						bottomIndicator.setAlpha(alpha);
						bottomIndicator.requestLayout();
					}
				}
				else
					bottomIndicator.setAlpha(alpha);
			}
			// A pass made before the content is measured keeps skipAnimation set for the next
			// pass.
			if (contentHeight > 0)
				skipAnimation = false;
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		// Intercepting every event keeps it from reaching child views; onTouchEvent then consumes
		// it as well.
		if (blockTouches)
			return true;
		if (blockClicks)
		{
			// A null page counts as the initial app start, which is one of the listed pages, so
			// every event is intercepted then.
			Identifiers.PageIdentifier cp = ViewManager.getInstance().getCurrentPage2();
			if (cp == null)
				cp = Identifiers.PageIdentifier.PAGE_INITIAL_APP_START;

			switch (cp)
			{
				case PAGE_FORGOT_PASSWORD:
				case PAGE_INITIAL_APP_START:
				case PAGE_LEGAL_CONTAINER:
				case PAGE_LOGIN:
				case PAGE_REGISTRATION_AGE:
				case PAGE_REGISTRATION_FACEBOOK_OVERVIEW:
				case PAGE_REGISTRATION_LOCATION:
				case PAGE_REGISTRATION_GENDER:
				case PAGE_MARKETING_MESSAGES:
				case PAGE_CHATS_AND_MATCHES_CONTAINER:
				case Page_Chat:
				case Page_Settings:
				case Page_MatchGame:
					return true;
			}
			// multi-finger touches are always intercepted
			if (event.getPointerCount() > 1)
				return true;
			// Down and move events still reach the WebView, but release and button events are
			// intercepted, so taps do not complete on children.
			switch (event.getActionMasked())
			{
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_BUTTON_PRESS:
				case MotionEvent.ACTION_BUTTON_RELEASE:
					return true;
			}
			switch (event.getAction())
			{
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_BUTTON_PRESS:
				case MotionEvent.ACTION_BUTTON_RELEASE:
					return true;
			}

			// else fall through the default behaviour
		}
		return super.onInterceptTouchEvent(event);
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// While blockTouches is set, every touch is reported as handled without reaching WebView
		// handling.
		return blockTouches || super.onTouchEvent(event);
	}

	public void setBlockClicks(boolean blockClicks)
	{
		this.blockClicks = blockClicks;
	}

	public void setBlockTouches(boolean blockTouches)
	{
		this.blockTouches = blockTouches;
	}
	
	@Override
	public boolean hasOverlappingRendering()
	{
		// Returning false lets the framework apply alpha without an offscreen buffer.
		return false;
	}
}
