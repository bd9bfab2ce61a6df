// Stand-in for the particle manager: providers by particle type; live particles are kept and ticked,
// dead ones dropped; nothing is drawn.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    private final List<Particle> pending = new ArrayList<>();

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    public Map<ParticleType<?>, ParticleProvider<?>> providers() {
        return providers;
    }

    public void add(Particle particle) {
        pending.add(particle);
    }

    /** Runs the provider for the options' type and adds what it makes (providers may make nothing). */
    @SuppressWarnings("unchecked")
    public Particle createParticle(ParticleOptions options, ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        ParticleProvider<ParticleOptions> provider = (ParticleProvider<ParticleOptions>) providers.get(options.getType());
        if (provider == null) return null;
        Particle particle = provider.createParticle(options, level, x, y, z, xd, yd, zd);
        if (particle != null) add(particle);
        return particle;
    }

    public void tick() {
        particles.addAll(pending);
        pending.clear();
        for (Particle particle : new ArrayList<>(particles)) {
            particle.tick();
        }
        particles.removeIf(p -> !p.isAlive());
        particles.addAll(pending);
        pending.clear();
    }

    /** Live particles, including those added since the last tick. */
    public List<Particle> particles() {
        List<Particle> all = new ArrayList<>(particles);
        all.addAll(pending);
        return all;
    }

    public void clearParticles() {
        particles.clear();
        pending.clear();
    }
}
