/*
 * Runs a particle animation drawn by a ConfettiView placed in the given parent. start clears old
 * particles, attaches the view, emits the initial batch at time 0 and starts a ValueAnimator used
 * only as a frame clock. Each frame emits new particles by the emit rate until the configured
 * duration, lets every active particle update itself, and moves finished ones into a pool that
 * later emissions reuse before creating new particles. The view draws from the same active list it
 * was bound to and is invalidated each frame until no particles remain after the duration, when
 * stop runs. Setters only store configuration, so they affect particles emitted after they are
 * called.
 */
package app.confetti;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Interpolator;

import app.particles.Particle;

import com.github.jinatonic.confetti.ConfettiView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;

public class ParticleSystem {

    private final ParticleInitializer initializer;
    private final EmitterArea emitterArea;
    private final ViewGroup parent;
    private final ConfettiView confettiView;

    private final Random random = new Random();

    /**
     * Finished particles wait here and emitParticles takes from it before asking the initializer
     * for a new one.
     */
    private final Queue<Particle> pool = new LinkedList<>();
    /**
     * Bound to confettiView in the constructor, so the view draws from this same live list rather
     * than a copy made here.
     */
    private final List<Particle> activeParticles = new ArrayList<>(300);

    private ValueAnimator animator;
    private Rect bounds;

    // Configuration options
    private Listener listener;
    /**
     * Emission stops once the animator's play time reaches this; with the default 0 only the
     * initialCount particles from start are ever emitted.
     */
    private long duration;
    private int initialCount;
    /**
     * Particles per millisecond, as converted by setEmitRate.
     */
    private float emitRate;
    private float velocityX;
    private float velocityXRange;
    private float velocityY;
    private float velocityYRange;
    private float accelerationX;
    private float accelerationXRange;
    private float accelerationY;
    private float accelerationYRange;
    /**
     * A null value here, or in the other Float rotation fields, makes initParticle pass null to
     * the particle instead of a randomized value.
     */
    private Float rotationSpeed;
    private Float rotationSpeedRange;
    private Float rotationAcceleration;
    private Float rotationAccelerationRange;
    private int rotationStart;
    private int rotationRange;
    private float scaleSpeed;
    private float scaleSpeedRange;
    private float alphaSpeed;
    private float alphaSpeedRange;
    private Float finalRotation;
    private Float finalRotationRange;
    private long lifetime;
    private Interpolator interpolator;

    // State
    private long lastEmitTime;
    /**
     * Milliseconds that one particle accounts for, the inverse of emitRate; emit uses it to
     * advance lastEmitTime.
     */
    private float emitInterval;

    public ParticleSystem(Context context, ParticleInitializer initializer, EmitterArea emitterArea, ViewGroup parent) {
        // Creates the view from the context and delegates to the main constructor.
        this(initializer, emitterArea, parent, ConfettiView.newInstance(context));
    }

    public ParticleSystem(final ParticleInitializer initializer, final EmitterArea emitterArea,
                          final ViewGroup parent, final ConfettiView confettiView) {
        this.initializer = initializer;
        this.emitterArea = emitterArea;
        this.parent = parent;
        this.confettiView = confettiView;

        // The raw cast lets the view take the particle list as its own list type; both sides then
        // share one list.
        confettiView.bind((List) activeParticles);
        confettiView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {}

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Removing the view from its window stops the animator and notifies the listener
                // through stop.
                ParticleSystem.this.stop();
            }
        });

        // Default lifetime handed unchanged to every particle by initParticle unless setLifetime
        // is called.
        lifetime = -1;

        // Taken from the parent's size at construction time; nothing in this class updates it
        // later, and each emitted particle receives this same Rect.
        bounds = new Rect(0, 0, parent.getWidth(), parent.getHeight());
    }

    /**
     * A particle whose update returns false for this time is finished: it is removed through the
     * iterator, which is required while looping, and sent to the pool.
     */
    private void updateParticles(long time) {
        Iterator<Particle> iterator = activeParticles.iterator();
        while (iterator.hasNext()) {
            Particle particle = iterator.next();
            if (!particle.update(time)) {
                iterator.remove();
                recycle(particle);
            }
        }
    }

    /**
     * The listener is told about the particle only after it is already in the active list.
     */
    private void addActive(Particle p) {
        activeParticles.add(p);

        if (listener != null) {
            listener.onParticleAdded(p);
        }
    }

    /**
     * Each pooled particle is reset before initParticle so no state from its previous run
     * survives; new particles from the initializer go through the same steps.
     */
    private void emitParticles(int count, long time) {
        for (int i = 0; i < count; i++) {
            Particle p = pool.poll();
            if (p == null) {
                p = initializer.createParticle(random);
            }
            p.reset();
            initParticle(p, emitterArea, random, time);
            p.setBounds(bounds);
            addActive(p);
        }
    }

    /**
     * If the view already sits in another parent it is moved to ours; if it is already in ours it
     * stays; otherwise it is added. It is reset in all three cases.
     */
    private void attachToParent() {
        ViewParent currentParent = confettiView.getParent();
        if (currentParent != null) {
            if (currentParent != parent) {
                ((ViewGroup) currentParent).removeView(confettiView);
                parent.addView(confettiView);
            }
        } else {
            parent.addView(confettiView);
        }
        confettiView.reset();
    }

    /**
     * Cancelling the animator first means no frame runs while the list is emptied; lastEmitTime 0
     * makes the next emit treat its frame as the new baseline.
     */
    private void clearParticles() {
        if (animator != null) {
            animator.cancel();
        }
        lastEmitTime = 0;

        Iterator<Particle> iterator = activeParticles.iterator();
        while (iterator.hasNext()) {
            recycle(iterator.next());
            iterator.remove();
        }
    }

    /**
     * Returns a value spread evenly from start - range to start + range; with start 2, range 0.5
     * and nextFloat 0.8 it gives 2 + 0.5 * 0.6 = 2.3.
     */
    private float randomize(float start, float range, Random random) {
        return start + range * (random.nextFloat() * 2 - 1);
    }

    /**
     * The first frame only records a baseline time. Later frames scale the elapsed time by the
     * rate and a random factor: with 100 per second (0.1 per ms), dt 50 and nextFloat 0.6 it emits
     * 3 particles. A first frame at time 0 leaves lastEmitTime at 0, so the next frame becomes the
     * baseline again.
     */
    private void emit(long time) {
        if (time >= duration) {
            return;
        }

        if (lastEmitTime == 0) {
            lastEmitTime = time;
        } else {
            long dt = time - lastEmitTime;
            int numParticles = (int) (random.nextFloat() * emitRate * dt);
            if (numParticles > 0) {
                // Advances by the time those particles account for (3 particles at 10 ms each adds
                // 30 ms) rather than jumping to the current time, so unused elapsed time carries
                // into the next frame.
                lastEmitTime += emitInterval * numParticles;

                emitParticles(numParticles, time);
            }
        }
    }

    /**
     * The listener hears about removal before the particle enters the pool and can be handed out
     * again.
     */
    private void recycle(Particle particle) {
        if (listener != null) {
            listener.onParticleRemoved(particle);
        }
        pool.add(particle);
    }

    /**
     * The animated value is never read; the Long.MAX_VALUE duration keeps frames coming while
     * getCurrentPlayTime supplies milliseconds since start.
     */
    private void startAnimator() {
        animator = ValueAnimator.ofInt(0);
        animator.setDuration(Long.MAX_VALUE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final long time = animation.getCurrentPlayTime();
                ParticleSystem.this.emit(time);
                ParticleSystem.this.updateParticles(time);

                // Ends only when emission is over and every particle has finished; otherwise the
                // view is redrawn for the next frame.
                if (activeParticles.size() == 0 && time >= duration) {
                    // This is the end of animation
                    stop();
                } else {
                    confettiView.invalidate();
                }
            }
        });
        animator.start();
    }

    /**
     * Reached from the last frame, from the view's detach callback, or by callers; each call
     * notifies the listener.
     */
    public void stop() {
        if (animator != null) {
            animator.cancel();
        }

        confettiView.terminate();

        if (listener != null) {
            listener.onStopped(this);
        }
    }

    /**
     * Notifies the listener before any old particles are cleared, then emits the first batch and
     * starts frames; returns this for chaining with the setters.
     */
    public ParticleSystem start() {
        if (listener != null) {
            listener.onStarted(this);
        }

        clearParticles();

        attachToParent();
        // Initial particles start at time 0, the same origin as the animator's play time.
        emitParticles(initialCount, 0);
        startAnimator();

        return this;
    }

    /**
     * Overridable hook that sets every per-particle property from the configuration, drawing a
     * fresh random value for each, so particles in one batch differ.
     */
    protected void initParticle(Particle particle, EmitterArea emitterArea, Random random, long currentTime) {
        particle.init(currentTime);
        particle.setX(emitterArea.getX(random.nextFloat()));
        particle.setY(emitterArea.getY(random.nextFloat()));
        particle.setVelocityX(randomize(velocityX, velocityXRange, random));
        particle.setVelocityY(randomize(velocityY, velocityYRange, random));
        particle.setAccelerationX(randomize(accelerationX, accelerationXRange, random));
        particle.setAccelerationY(randomize(accelerationY, accelerationYRange, random));
        particle.setRotationSpeed(rotationSpeed == null ? null : randomize(rotationSpeed, rotationSpeedRange, random));
        particle.setRotationAcceleration(rotationAcceleration == null ? null : randomize(rotationAcceleration, rotationAccelerationRange, random));
        particle.setRotation(randomize(rotationStart, rotationRange, random));
        particle.setScaleSpeed(randomize(scaleSpeed, scaleSpeedRange, random));
        particle.setAlphaSpeed(randomize(alphaSpeed, alphaSpeedRange, random));
        particle.setFinalRotation(finalRotation == null ? null : randomize(finalRotation, finalRotationRange, random));
        particle.setLifetime(lifetime);
        particle.setInterpolator(interpolator);
    }

    public ParticleSystem setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
        return this;
    }

    public ParticleSystem setListener(Listener listener) {
        this.listener = listener;
        return this;
    }


    public ParticleSystem setDuration(long duration) {
        this.duration = duration;
        return this;
    }


    /**
     * Converts particles per second to per millisecond; 50 per second gives 0.05 per ms and an
     * emitInterval of 20 ms.
     */
    public ParticleSystem setEmitRate(float emitRate) {
        this.emitRate = emitRate / 1000f;
        this.emitInterval = 1 / this.emitRate;
        return this;
    }


    /**
     * Each particle's starting rotation is start plus or minus up to range, via randomize.
     */
    public ParticleSystem setRotation(int start, int range) {
        this.rotationStart = start;
        this.rotationRange = range;
        return this;
    }

    public ParticleSystem setInitialCount(int initialCount) {
        this.initialCount = initialCount;
        return this;
    }

    /**
     * Values are divided by 1000 so rates given per second apply per millisecond of play time.
     */
    public ParticleSystem setScaleSpeed(float scaleSpeed, float scaleRange) {
        this.scaleSpeed = scaleSpeed / 1000f;
        this.scaleSpeedRange = scaleRange / 1000f;
        return this;
    }


    public ParticleSystem setLifetime(long lifetime) {
        this.lifetime = lifetime;
        return this;
    }


    public ParticleSystem setTouchEnabled(boolean touchEnabled) {
        confettiView.setTouchEnabled(touchEnabled);
        return this;
    }


    /**
     * Divided by 1000 like the other speeds, so per-second values become per millisecond of play
     * time.
     */
    public ParticleSystem setVelocityX(float vX, float range) {
        this.velocityX = vX / 1000;
        this.velocityXRange = range / 1000;
        return this;
    }


    public ParticleSystem setVelocityY(float vY, float range) {
        this.velocityY = vY / 1000;
        this.velocityYRange = range / 1000;
        return this;

    }


    /**
     * Receives start and stop of the whole system plus each particle as it enters the active list
     * in addActive or leaves it in recycle.
     */
    public interface Listener {
        void onStarted(ParticleSystem particleSystem);
        void onStopped(ParticleSystem particleSystem);
        void onParticleAdded(Particle particle);
        void onParticleRemoved(Particle particle);
    }
}
