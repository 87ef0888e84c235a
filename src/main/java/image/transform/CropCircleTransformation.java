/*
 * Picasso transformation that turns any bitmap into a square bitmap holding an anti-aliased circle
 * cut from the centre of the source.
 */
package image.transform;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Crops image to a centred circle with the diameter of its shorter side.
 */
public class CropCircleTransformation implements Transformation {

    @Override public android.graphics.Bitmap transform(Bitmap source) {
        // Example: a 300x200 source gives size 200, x = 50 and y = 0.
        int size = Math.min(source.getWidth(), source.getHeight());

        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap bitmap = Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        // CLAMP repeats edge pixels, but the shader is only sampled inside the circle, which lies
        // within the source.
        Shader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        if (x != 0 || y != 0) {
            // source isn't square, move to center
            Matrix matrix = new Matrix();
            // Shifting the shader by (-50, 0) in the example places the middle 200 columns of the
            // source under the output bitmap.
            matrix.setTranslate(-x, -y);
            shader.setLocalMatrix(matrix);
        }
        paint.setShader(shader);
        paint.setAntiAlias(true);

        // Circle centre and radius are both half the side, so it touches all four edges: 100 for a
        // 200 side.
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);

        // Picasso requires the source to be recycled when a different bitmap is returned.
        source.recycle();

        return bitmap;
    }

    @Override public String key() {
        return "CropCircleTransformation()";
    }
}
