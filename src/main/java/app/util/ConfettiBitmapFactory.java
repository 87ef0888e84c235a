package app.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.example.myapp.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a drawable into square bitmaps to be used as confetti particles.
 */
public class ConfettiBitmapFactory {

    /**
     * Returns count bitmaps of size x size pixels showing drawableRes. Unless keepOriginalColors
     * is set, the bitmaps are tinted with colors in turn.
     */
    public static List<Bitmap> c(int drawableRes, boolean keepOriginalColors, int[] colors, int size, int count) {
        List<Bitmap> bitmaps = new ArrayList<>(count);
        Drawable source = ContextCompat.getDrawable(MyApplication.getInstance(), drawableRes);
        if (source == null || size <= 0) {
            return bitmaps;
        }
        for (int i = 0; i < count; i++) {
            Drawable drawable = DrawableCompat.wrap(source.getConstantState() != null ? source.getConstantState().newDrawable().mutate() : source.mutate());
            if (!keepOriginalColors && colors != null && colors.length > 0) {
                DrawableCompat.setTint(drawable, colors[i % colors.length]);
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, size, size);
            drawable.draw(canvas);
            bitmaps.add(bitmap);
        }
        return bitmaps;
    }
}
