/*
 * Touch listener that locks a gesture to one axis once movement passes a 20 dp slop. A horizontal
 * gesture lets the parent intercept and is reported as consumed. A vertical one keeps the parent
 * from intercepting and leaves the event unconsumed so the view handles it. The start point and
 * the lock flags are instance state, set on down and cleared on up or cancel, so one listener
 * tracks one gesture at a time.
 */
package com.example.myapp.Shared;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import app.util.Logger2;
import app.util.Utils;

public class ScrollingTouchListener implements View.OnTouchListener {
    private float initialX,initialY;
    /**
     * Converted to pixels once, when the listener is created.
     */
    private final float touchSlop = Utils.dpToPx(20.0F);
    /**
     * At most one of these becomes true per gesture, because the horizontal check returns before
     * the vertical one is reached.
     */
    private boolean horizontalScrollDetected = false, verticalScrollDetected = false;
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // getAction keeps pointer-index bits, so secondary-pointer actions fall through to the
        // default case.
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                Logger2.debug("ViewPager2ScrollingTouchListener","scrollDebug:     ViewPager2ScrollingTouchListener - onTouch() - ACTION_DOWN");
                initialX = event.getX();
                initialY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:

                // Once locked horizontal, every later move lets the parent intercept and reports
                // the event as consumed.
                if(horizontalScrollDetected){
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    return true;
                }
                // Once locked vertical, every later move keeps blocking the parent and returns
                // false.
                if(verticalScrollDetected){
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }

                // Horizontal is checked first, so a move of 30 dp across and 25 dp down locks
                // horizontal.
                if(Math.abs(event.getX()-initialX)>touchSlop){
                    Logger2.debug("ViewPager2ScrollingTouchListener","scrollDebug:     ViewPager2ScrollingTouchListener - onTouch() - ACTION_MOVE - horizontalScrollDetected = true");
                    horizontalScrollDetected = true;
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    return true;
                }
                // This branch does not return, so it falls through to the same blocking call and
                // return false below.
                if(Math.abs(event.getY()-initialY)>touchSlop) {
                    Logger2.debug("ViewPager2ScrollingTouchListener","scrollDebug:     ViewPager2ScrollingTouchListener - onTouch() - ACTION_MOVE - verticalScrollDetected = true");
                    verticalScrollDetected = true;
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Before any lock, the parent is blocked too, so small moves under the slop cannot
                // be taken by it.
                v.getParent().requestDisallowInterceptTouchEvent(true);

                return false;

            case MotionEvent.ACTION_CANCEL:
            // Ending or cancelling the gesture clears both locks and releases the parent for the
            // next gesture.
            case MotionEvent.ACTION_UP:
                Logger2.debug("ViewPager2ScrollingTouchListener","scrollDebug:     ViewPager2ScrollingTouchListener - onTouch() - ACTION_UP");
                horizontalScrollDetected = false;
                verticalScrollDetected = false;
                v.getParent().requestDisallowInterceptTouchEvent(false);

                break;

            // Any other action blocks the parent and is left unconsumed.
            default:
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
        }
        // Reached after down and up. After down, the parent is blocked from the start of the
        // gesture; after up, this call re-blocks the parent just released above.
        v.getParent().requestDisallowInterceptTouchEvent(true);
        return false;
    }
}
