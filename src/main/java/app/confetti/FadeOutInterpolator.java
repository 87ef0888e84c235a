/*
 * Supplies one shared Interpolator that keeps the output at 1 for the first 90% of its input and
 * then falls linearly to 0 over the last 10%. The instance is created on the first call and
 * returned on every later call.
 */
package app.confetti;

import android.graphics.Paint;
import android.view.animation.Interpolator;

public class FadeOutInterpolator {

    private static final Paint paint = new Paint();
    static {
        paint.setStyle(Paint.Style.FILL);
    }

    private static Interpolator interpolator;

    public static Interpolator getInterpolator()
    {
        if(interpolator == null)
        {
            interpolator = new Interpolator()
            {
                @Override
                public float getInterpolation(float curve)
                {
                    // At curve 0.95 this returns 1 - 0.05 * 10 = 0.5, and at 1.0 it returns 0.
                    if(curve >= 0.9f)
                    {
                        //0.9 -> 1.0
                        //1.0 -> 0.0
                        return 1f - (curve - 0.9f) * 10f;
                    }
                    else
                        return 1f;
                }
            };
        }

        return interpolator;
    }
}
