package app.confetti;

import app.particles.Particle;

import java.util.Random;

/**
 * Creates the particles emitted by a {@link ParticleSystem}.
 */
public interface ParticleInitializer {
    /**
     * Called only when the pool is empty. Returned particles are reset and reused.
     */
    Particle createParticle(Random random);
}
