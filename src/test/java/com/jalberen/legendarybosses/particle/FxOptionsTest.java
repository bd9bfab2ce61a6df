package com.jalberen.legendarybosses.particle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.jalberen.legendarybosses.client.fx.HerobrineFxParticles;
import com.jalberen.legendarybosses.client.fx.NaeusFxParticles;
import host.Start;
import io.netty.buffer.Unpooled;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J56: the mod's particle options cross the network unchanged, and the client has a provider that draws those the server sends. */
class FxOptionsTest {
    /** As the particle packet carries them: through the registered type's stream codec, on a network buffer. */
    @SuppressWarnings("unchecked")
    private static <T extends ParticleOptions> T sent(Start game, T options) {
        StreamCodec<RegistryFriendlyByteBuf, T> codec = (StreamCodec<RegistryFriendlyByteBuf, T>) ((ParticleType<T>) options.getType()).streamCodec();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), game.server.registryAccess());
        codec.encode(buf, options);
        T back = codec.decode(buf);
        assertEquals(0, buf.readableBytes(), "bytes left over");
        return back;
    }

    @Test
    void optionsRoundTripAndTheirProvidersMakeParticles(@TempDir Path dir) {
        Start game = Start.boot(dir, Dist.CLIENT);
        HerobrineFxOptions herobrine = new HerobrineFxOptions(HerobrineFxOptions.Kind.CANCEL, -7, 1234567,
                1.5F, -2.25F, 3F, 4.125F, 5F, 6.5F, -7.75F);
        NaeusFxOptions naeus = new NaeusFxOptions(NaeusFxOptions.Kind.COLUMN, 120, 98765,
                1F, 2F, 3F, 4F, 5F, 6F, 7F, -8.5F);
        assertEquals(herobrine, sent(game, herobrine));
        assertEquals(naeus, sent(game, naeus));

        // The client's particle engine has a provider for each type; a received slash becomes a live particle.
        ParticleEngine engine = Minecraft.getInstance().particleEngine;
        assertInstanceOf(HerobrineFxParticles.Provider.class, engine.providers().get(herobrine.getType()));
        assertInstanceOf(NaeusFxParticles.Provider.class, engine.providers().get(naeus.getType()));
        HerobrineFxOptions slash = new HerobrineFxOptions(HerobrineFxOptions.Kind.SLASH, 1, -1, 2F, 0F, 1F, 0F, 0F, 0F, 0F);
        game.level.sendParticles(slash, 0.5, Start.GROUND_TOP + 2, 0.5, 1, 0, 0, 0, 0);
        assertEquals(1, engine.particles().size());
        game.tick(2);
        game.stop();
    }
}
