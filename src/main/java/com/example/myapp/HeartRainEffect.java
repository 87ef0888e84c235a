/*
 * Runs a falling-confetti burst over MainActivity's container view and reuses one shared effect
 * object. getInstance builds or replaces that object, whose constructor tints a drawable into
 * particle bitmaps and finds the container. startRain builds a particle system from them on first
 * use and then starts it. The system's listener counts running bursts, fades the container in on
 * start and fades it out on stop, hiding it once the fade-out ends.
 */
package com.example.myapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import dating.tindoo.app.R;

import java.util.List;
import java.util.Random;

import app.util.ConfettiBitmapFactory;
import app.util.Logger2;

import app.confetti.ParticleSystem;
import app.confetti.ParticleInitializer;
import app.confetti.FadeOutInterpolator;

import app.confetti.EmitterArea;
import app.particles.Particle;

public class HeartRainEffect {

    private static volatile HeartRainEffect instance;
    private final ViewGroup container;
    private final List<Bitmap> bitmaps;
    /**
     * Starts minus stops reported by the particle system's listener; startRain reads it to decide
     * whether to start again.
     */
    private int activeCount;
    private ParticleSystem effect;
    private final boolean enabled;

    /**
     * This must run after MainActivity has its layout. The container is looked up once per instance
     * and kept in a final field; getInstance builds a new instance when MainActivity's container changes.
     */
    private HeartRainEffect() {
        // Prepare bitmaps to use as particles.
        bitmaps = ConfettiBitmapFactory.c(R.drawable.match_game_confetti_drawable, false, new int[]{
                ContextCompat.getColor(MyApplication.getInstance(), R.color.app_logo_one),
                ContextCompat.getColor(MyApplication.getInstance(), R.color.app_logo_two)
        }, 80, 15);

        // Container the particles are drawn into.
        container = ((ViewGroup) MainActivity.getInstance().findViewById(R.id.konfetti_container));
        // Set true here and never changed in this class.
        enabled = true;
    }

    private void showContainer() {
        Logger2.a("ParticleEffects", "MatchDebug      makeItRainHearts - fadeInContainer");
        container.setVisibility(View.VISIBLE);
        // The listener is cleared because animate() returns the view's one shared animator. A
        // listener left by hideContainer would otherwise still run and set the container INVISIBLE
        // when this fade-in ends.
        container.animate().alpha(1f)
                .setDuration(1000)
                .setListener(null);
    }

    private void hideContainer() {
        Logger2.a("ParticleEffects", "MatchDebug      makeItRainHearts - fadeOutContainer");
        container.animate().alpha(0f)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        Logger2.a("ParticleEffects", "MatchDebug      makeItRainHearts - fadeOutContainer - onAnimationEnd");
                        // The view is made INVISIBLE only after the 500 ms fade reaches alpha 0.
                        container.setVisibility(View.INVISIBLE);
                        super.onAnimationEnd(animator);
                    }
                });
    }

    public static HeartRainEffect getInstance() {
        // A new instance is made when none exists or when isStale finds that MainActivity's
        // current container is not the one this instance holds. The lock and second check keep two
        // threads from both replacing it.
        if (instance == null  || !instance.enabled || isStale(instance)) {
            synchronized (HeartRainEffect.class) {
                if (instance == null || isStale(instance)) {
                    instance = new HeartRainEffect();
                }
            }
        }
        return instance;
    }

    private static boolean isStale(HeartRainEffect effect) {
        // When MainActivity has no instance, the old effect counts as current and is kept.
        return MainActivity.getInstance() != null
                && MainActivity.getInstance().findViewById(R.id.konfetti_container) != effect.container;
    }

    // region Particles
    /**
     * Picks a random bitmap and wraps it as a particle.
     */
    private Particle pickRandomBitmap(int count, Random random) {
        // count is bitmaps.size(), so nextInt yields an index from 0 to count - 1; an empty list
        // would make nextInt throw.
        final Bitmap bitmap = bitmaps.get(random.nextInt(count));
        return new Particle(bitmap);
    }

    public void startRain(Context context) {
        // The system is built only once, using the container's size at that moment, so later size
        // changes do not reach it.
        if (this.effect == null) {
            // Build the particle system once.
            Logger2.a("ParticleEffects", "MatchDebug      makeItRainHearts");
            final int count = bitmaps.size();
            final ParticleInitializer initializer = random -> pickRandomBitmap(count, random);
            // Integer division: for a width of 900 the emitter spans x from 300 to 600 at y -10,
            // which is the middle third just above the top edge.
            final EmitterArea area = new EmitterArea(container.getWidth() / 3, -10, container.getWidth() / 3 * 2, -10);
            this.effect = new ParticleSystem(context, initializer, area, container)
                    .setInitialCount(20)
                    .setDuration(3000)
                    .setEmitRate(30)
                    .setVelocityX(0F, container.getWidth() / 6f)
                    .setVelocityY(container.getHeight() / 4f, container.getHeight() / 6f)
                    .setRotation(360, 360)
                    .setScaleSpeed(135F, 90F)
                    .setLifetime(1500)
                    .setInterpolator(FadeOutInterpolator.getInterpolator())
                    .setTouchEnabled(false);

            this.effect = this.effect.setListener(new ParticleSystem.Listener() {

                @Override
                public void onStarted(ParticleSystem system) {
                    activeCount++;
                    showContainer();
                }

                @Override
                public void onStopped(ParticleSystem system) {
                    activeCount--;
                    hideContainer();
                }

                @Override
                public void onParticleAdded(Particle particle) {
                }

                @Override
                public void onParticleRemoved(Particle particle) {
                }
            });
        }

        // Start emitting unless more than one run is active.
        if (activeCount <= 1) {
            // This runs with activeCount at 0 or 1; from 2 upward startRain returns without
            // starting.
            this.effect.start();
        }
    }
    //endregion

}
