package app.particles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.animation.Interpolator;

import com.github.jinatonic.confetti.confetto.BitmapConfetto;

/**
 * One bitmap particle of a {@link app.confetti.ParticleSystem}. Motion, rotation, lifetime and
 * fade-out are the confetti library's; on top of that a particle can grow in (scale speed) and
 * fade (alpha speed) over its age. Speeds are per millisecond of the system's clock.
 */
public class Particle extends BitmapConfetto {

    private long startTime;
    private long age;
    private float scaleSpeed;
    private float alphaSpeed;

    public Particle(Bitmap bitmap) {
        super(bitmap);
    }

    /**
     * Marks the time the particle is emitted at; nothing moves before it.
     */
    public void init(long time) {
        startTime = time;
        age = 0;
        setInitialDelay(time);
    }

    /**
     * Moves the particle to the given time. Returns false once it has left its bounds or outlived
     * its lifetime.
     */
    public boolean update(long time) {
        age = Math.max(0, time - startTime);
        return applyUpdate(time);
    }

    /**
     * Computes the motion for the given area; call after the other settings.
     */
    public void setBounds(Rect bounds) {
        prepare(bounds);
    }

    public void setX(float x) {
        setInitialX(x);
    }

    public void setY(float y) {
        setInitialY(y);
    }

    public void setVelocityX(float velocityX) {
        setInitialVelocityX(velocityX);
    }

    public void setVelocityY(float velocityY) {
        setInitialVelocityY(velocityY);
    }

    public void setRotationSpeed(Float rotationSpeed) {
        setInitialRotationalVelocity(rotationSpeed == null ? 0f : rotationSpeed);
    }

    public void setRotationAcceleration(Float rotationAcceleration) {
        setRotationalAcceleration(rotationAcceleration == null ? 0f : rotationAcceleration);
    }

    public void setRotation(float rotation) {
        setInitialRotation(rotation);
    }

    /**
     * The rotation speed the particle settles at; null keeps accelerating.
     */
    public void setFinalRotation(Float finalRotationSpeed) {
        setTargetRotationalVelocity(finalRotationSpeed);
    }

    public void setScaleSpeed(float scaleSpeed) {
        this.scaleSpeed = scaleSpeed;
    }

    public void setAlphaSpeed(float alphaSpeed) {
        this.alphaSpeed = alphaSpeed;
    }

    /**
     * Lifetime in ms; a negative value lives until the particle leaves its bounds.
     */
    public void setLifetime(long lifetime) {
        setTTL(lifetime);
    }

    /**
     * The fade-out over the particle's life.
     */
    public void setInterpolator(Interpolator interpolator) {
        setFadeOut(interpolator);
    }

    @Override
    public void reset() {
        super.reset();
        age = 0;
    }

    @Override
    protected void drawInternal(Canvas canvas, Matrix matrix, Paint paint, float x, float y, float rotation, float percentageAnimated) {
        // A positive scale speed grows the particle from nothing to full size; zero keeps it full.
        float scale = scaleSpeed > 0 ? Math.min(1f, scaleSpeed * age) : 1f;
        float alpha = Math.max(0f, Math.min(1f, 1f + alphaSpeed * age));
        if (scale <= 0f || alpha <= 0f) {
            return;
        }
        paint.setAlpha((int) (paint.getAlpha() * alpha));
        canvas.save();
        canvas.scale(scale, scale, x + getWidth() / 2f, y + getHeight() / 2f);
        super.drawInternal(canvas, matrix, paint, x, y, rotation, percentageAnimated);
        canvas.restore();
    }
}
