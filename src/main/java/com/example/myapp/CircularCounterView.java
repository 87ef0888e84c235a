/*
 * Circular counter whose arc and optional number come from a letter count measured against
 * DataCachingManager's conversation cache limit. setLettersCount turns the count into a position
 * within the current cycle and a sweep angle, then invalidates. onDraw derives the remaining count
 * and passes the angle and text to ChatMedia.drawCircularCounter.
 */
package com.example.myapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.UserInterface.ChatMedia;

public class CircularCounterView extends View {

    private float sweepAngle;

    private int lettersInCycle = 0;

    private int lettersCount = 0;

    RectF bounds = new RectF(0.0f, 0.0f, getWidth(), getHeight());

    public CircularCounterView(Context context, AttributeSet attrs) {

        super(context, attrs);

        readStyle(attrs, 0);

    }

    public CircularCounterView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        readStyle(attrs, defStyle);

    }

    private void readStyle(AttributeSet attrs, int defStyle) {

        TypedArray a;
        try {

            a = getContext().obtainStyledAttributes(attrs, ResourceStyleables.CircularCounterView, defStyle, 0);
            // Attribute index 0 gives the starting sweep angle, 0 if absent; a failure is only
            // reported, and the angle stays 0.
            sweepAngle = a.getFloat(0, 0.0f);
            a.recycle();

        }
        catch (Throwable tr){

            ErrorReporter.logException(tr);

        }

    }

    @Override
    protected void onDraw(@NonNull Canvas canvas){

        super.onDraw(canvas);
        // Returns early in the layout editor preview, so DataCachingManager is not touched there.
        if (isInEditMode()) return;

        if (bounds == null) bounds = new RectF(0.0f, 0.0f, getWidth(), getHeight());
        else {

            bounds.top = 0.0f;
            bounds.left = 0.0f;
            bounds.right = getWidth();
            bounds.bottom = getHeight();

        }

        int finalCount = 0;

        finalCount = DataCachingManager.getInstance().getConversationCacheLimit() - this.lettersInCycle;

        // With a limit of 10000, 9990 letters leave 10 and draw "10"; 0 letters leave 10000 and
        // draw no text. A positive exact multiple such as 20000 counts as a completed cycle and
        // shows 0.
        if (this.lettersInCycle == 0 && this.lettersCount > 0) {

            finalCount = 0;

        }

        String text = null;
        if (finalCount < 20) {

            text = String.valueOf(finalCount).trim();

        }

        // The angle is passed as 90 minus the sweep, so 90 degrees becomes 0 and a full 360
        // becomes -270.
        ChatMedia.drawCircularCounter(canvas, getContext(), bounds, ChatMedia.ResizingBehavior.AspectFit, (sweepAngle - 90) * -1.0f, text);

    }

    public void setLettersCount(int amount){

        this.lettersCount = amount;
        // A limit of 0 would make the modulo below throw ArithmeticException, so it is set to
        // 10000 first.
        if (DataCachingManager.getInstance().getConversationCacheLimit() == 0) DataCachingManager.getInstance().setConversationCacheLimit(10000);

        if (amount == 0) {

            this.lettersInCycle = 0;
            this.sweepAngle = 0;

        }
        else {

            // With a limit of 10000, 2500 letters give a 90 degree sweep and 20000 give a
            // remainder of 0, which is drawn as a full 360. The multiplication by 360 is done in
            // int before the float cast.
            this.lettersInCycle = amount % DataCachingManager.getInstance().getConversationCacheLimit();

            if (this.lettersInCycle <= DataCachingManager.getInstance().getConversationCacheLimit()) {

                if (this.lettersInCycle > 0) this.sweepAngle = (float) (this.lettersInCycle * 360) / DataCachingManager.getInstance().getConversationCacheLimit();
                else this.sweepAngle = 360.0f;

            }
            else this.sweepAngle = 360.0f;

        }

        this.invalidate();

    }

}
