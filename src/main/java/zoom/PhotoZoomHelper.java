package zoom;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Pinch-to-zoom and drag for one image view. While unzoomed the view keeps its own scale type;
 * once zoomed, the view's drawing matrix for that scale type is taken as the base and the zoom is
 * applied on top of it as an image matrix. The zoomed image always covers the view.
 */
public class PhotoZoomHelper {

    private static final float MAX_SCALE = 3.0f;

    private final ImageView imageView;
    private final ScaleGestureDetector scaleDetector;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final float[] values = new float[9];

    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
    private float scale = 1.0f;
    private float lastX;
    private float lastY;

    public PhotoZoomHelper(ImageView imageView) {
        this.imageView = imageView;
        this.scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public float getScale() {
        return scale;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
        if (scale <= 1.0f) {
            imageView.setScaleType(scaleType);
        }
    }

    public void resetZoom() {
        scale = 1.0f;
        zoomMatrix.reset();
        imageView.setScaleType(scaleType);
    }

    /**
     * Returns true while the image is zoomed, i.e. when the touch was used for zoom or drag.
     */
    public boolean onTouch(ImageView view, MotionEvent event) {
        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (scale > 1.0f && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    applyMatrix();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The remaining finger continues the drag from where it is.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(index);
                lastY = event.getY(index);
                break;
            default:
                break;
        }
        return scale > 1.0f;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        if (imageView.getDrawable() == null) {
            return;
        }
        if (scale <= 1.0f) {
            // Zoom starts from what the view shows for its scale type.
            baseMatrix.set(imageView.getImageMatrix());
            zoomMatrix.reset();
        }
        float newScale = Math.max(1.0f, Math.min(MAX_SCALE, scale * factor));
        if (newScale <= 1.0f) {
            resetZoom();
            return;
        }
        zoomMatrix.postScale(newScale / scale, newScale / scale, focusX, focusY);
        scale = newScale;
        applyMatrix();
    }

    private void applyMatrix() {
        // Keeps the zoomed image covering the view: the translation stays within
        // [size - scale * size, 0] on both axes.
        zoomMatrix.getValues(values);
        float width = imageView.getWidth();
        float height = imageView.getHeight();
        values[Matrix.MTRANS_X] = Math.max(width - scale * width, Math.min(0.0f, values[Matrix.MTRANS_X]));
        values[Matrix.MTRANS_Y] = Math.max(height - scale * height, Math.min(0.0f, values[Matrix.MTRANS_Y]));
        zoomMatrix.setValues(values);

        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setImageMatrix(drawMatrix);
    }
}
