package com.jalberen.legendarybosses.entity.boss;
import com.jalberen.legendarybosses.entity.fx.DisplayFx;
import com.jalberen.legendarybosses.entity.fx.NotchFx;
import com.jalberen.legendarybosses.event.CreationBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;

public class NotchEntity extends AbstractLegendBoss implements GeoEntity, CinematicBoss {
    private static final ResourceLocation SLAYER_ADVANCEMENT =
            ResourceLocation.fromNamespaceAndPath("legendarybosses", "notch_slayer");

    private NotchEntity.Move currentMove;
    private NotchEntity.Move chainNext;
    private Vec3 moveAnchor;
    private Phase pendingPhase;
    private float cinemaYaw;
    private int creativeShieldTicks;
    private DisplayFx fx;
    private NotchFx nfx;

    private boolean finishingDeath;
    private DamageSource deathSource;

    private Player deathKiller;

    private void startCreativeShield(ServerLevel level) {
        this.creativeShieldTicks = 20 * 60;
        refreshBossBarName();
        level.playSound(null, blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2.5f, 1.2f);
        level.playSound(null, blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.HOSTILE, 2.0f, 0.8f);
        nfx().sparks(chest(), 30, 3.0, 16);
        for (ServerPlayer player : this.getBossBarPlayers()) {
            player.sendSystemMessage(Component.translatable("message.legendarybosses.notch.invulnerable_start")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        }
    }

    private void tickCreativeShield(ServerLevel level) {
        // Counts down once per tick. The orbit particles draw every second tick, and the bar name
        // refreshes once per second of the 60-second shield (20 * 60 ticks).
        if (creativeShieldTicks <= 0) return;
        creativeShieldTicks--;
        if (creativeShieldTicks % 2 == 0) {
            Vec3 c = chest();
            double spin = tickCount * 0.15;
            for (int i = 0; i < 6; i++) {
                double a = spin + i * Math.PI / 3.0;
                // |y| stays at or below 1.1, so r never falls below sqrt(2.56 - 1.21), about 1.16.
                double y = Math.sin(spin * 0.7 + i) * 1.1;
                // points on a sphere of radius 1.6 around the chest
                double r = Math.sqrt(Math.max(0.0, 1.6 * 1.6 - y * y));
                level.sendParticles(i % 2 == 0 ? ParticleTypes.END_ROD : ParticleTypes.WAX_ON,
                        c.x + Math.cos(a) * r, c.y + y, c.z + Math.sin(a) * r,
                        1, 0, 0, 0, 0);
            }
        }
        if (creativeShieldTicks % 20 == 0) refreshBossBarName();
        if (creativeShieldTicks == 0) {
            refreshBossBarName();
            level.playSound(null, blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 2.0f, 0.6f);
            level.playSound(null, blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 2.0f, 1.0f);
            level.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 1.2, getZ(), 60, 0.8, 0.9, 0.8, 0.15);
            nfx().sparks(chest(), 40, 4.0, 14);
            for (ServerPlayer player : this.getBossBarPlayers()) {
                player.sendSystemMessage(Component.translatable("message.legendarybosses.notch.invulnerable_end")
                        .withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD));
            }
        }
    }

    private void deflectHit(ServerLevel level, DamageSource source) {
        // The direct entity (a projectile, for example) is preferred over its owner, so the spark
        // lands on the side the hit came from.
        Entity attacker = source.getDirectEntity() != null ? source.getDirectEntity() : source.getEntity();
        // The spark sits 1.4 blocks from the chest toward the attacker's mid-height.
        Vec3 at = attacker != null
                ? chest().add(attacker.position().add(0, attacker.getBbHeight() * 0.5, 0).subtract(chest()).normalize().scale(1.4))
                : chest();
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 12, 0.15, 0.15, 0.15, 0.25);
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 6, 0.1, 0.1, 0.1, 0.08);
        level.playSound(null, BlockPos.containing(at), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 0.6f, 1.8f);
        if (source.getEntity() instanceof ServerPlayer player) {
            player.displayClientMessage(
                    Component.translatable("message.legendarybosses.notch.invulnerable_hit",
                                    Mth.ceil(creativeShieldTicks / 20.0f))
                            .withStyle(ChatFormatting.GOLD), true);
        }
    }

    @Override
    public void die(DamageSource source) {
        // the real death is deferred until the death cinematic has played out
        if (level() instanceof ServerLevel level && (!finishingDeath) && !isUnstoppable(source)) {
            setHealth(1.0f);
            // Further lethal hits during the cinematic only reset health. They never restart it or
            // replace the recorded source and killer.
            if (currentMove != Move.DEATH) {
                deathSource = source;
                deathKiller = source.getEntity() instanceof Player p ? p : lastHurtByPlayer;
                beginDeathCinematic(level);
            }
            return;
        }
        super.die(source);
    }

    private void beginDeathCinematic(ServerLevel level) {
        // chainNext is cleared both before and after finishMove, so no chained move can follow the
        // cinematic.
        chainNext = null;
        if (currentMove != null) finishMove(level);
        chainNext = null;
        pendingPhase = null;
        for (Effect effect : effects) effect.discard();
        effects.clear();
        vfx().clear();
        startMove(Move.DEATH, getTarget());
    }

    /**
     * k counts ticks since the DEATH move began. Timeline: 0 setup, 1-10 stagger back, 28 halo,
     * 32-87 blocks gather, 92 slam, 104 dissolve, 120 title, 150 climax. This returns false on
     * every tick; the sequence ends through deathClimax, not through the return value.
     */
    private boolean tickDeathCinematic(ServerLevel level, int k) {
        int SLAM = 92;
        int DISSOLVE = 104;

        if (k == 0) {
            moveAnchor = onGround(level, position());
            this.cinemaYaw = getYRot();
            anim("death");
            cinema(true);
            setNoGravity(false);
            setPos(moveAnchor.x, moveAnchor.y, moveAnchor.z);
            pulse(3);
            level.sendParticles(ParticleTypes.FLASH, getX(), getY() + 1.2, getZ(), 1, 0, 0, 0, 0);
            level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 3.0f, 0.5f);
            level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.0f, 0.7f);
            nfx().sparks(chest(), 24, 3.0, 10);
            for (ServerPlayer player : this.getBossBarPlayers()) {
                player.sendSystemMessage(Component.translatable("message.legendarybosses.notch.death_line")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
            }
        }

        float yaw = cinemaYaw;
        lockYaw(yaw);
        setDeltaMovement(Vec3.ZERO);
        fallDistance = 0.0f;

        Vec3 fwd = facing(yaw);

        if (k > 0 && k <= 10) {
            double u = k / 10.0;
            // The distance is negative, so the boss slides backward. It eases out along a sine:
            // about 1.56 blocks at k=5 and 2.2 at k=10. A step is skipped if the body would
            // collide there.
            double dist = -2.2 * Mth.sin((float) (u * Math.PI * 0.5));
            Vec3 next = moveAnchor.add(fwd.scale(dist));
            Vec3 g = onGround(level, next);
            if (level.noCollision(this, this.getDimensions(this.getPose()).makeBoundingBox(g))) {
                setPos(g.x, g.y, g.z);
            }
            if (k >= 6) {
                Vec3 tip = onGround(level, position().add(fwd.scale(1.4)));
                groundBurst(level, tip, 3);
                level.sendParticles(ParticleTypes.CRIT, tip.x, tip.y + 0.2, tip.z, 4, 0.2, 0.1, 0.2, 0.2);
            }
        }

        if (k == 10) {
            pulse(1);
            Vec3 tip = onGround(level, position().add(fwd.scale(1.4)));
            nfx().cracks(tip, 9, 1.0, 3.0, 80);
            level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 2.0f, 0.6f);
        }

        Vec3 ground = onGround(level, position());
        // Within 13..27 only k=20 satisfies k % 8 == 4, so this drum plays once.
        if (k > 12 && k < 28 && (k % 8) == 4) {
            level.playSound(null, blockPosition(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), SoundSource.HOSTILE, 2.0f, 0.5f);
        }

        // The point that thrown blocks converge on, 3.9 above and 0.3 ahead of the body.
        Vec3 tip = position().add(fwd.scale(0.3)).add(0, 3.9, 0);

        if (k == 28) {
            // The halo holds for 64 ticks, until the slam at k=92. The sigil lasts 16 ticks
            // longer.
            hotbarHalo(level, SLAM - 28);
            nfx().gridSigil(ground, 6.0f, (SLAM - 28) + 16, NotchFx.GOLD);
            level.playSound(null, blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2.5f, 0.6f);
        }

        if (k == 60) {
            for (ServerPlayer player : this.getBossBarPlayers()) {
                player.sendSystemMessage(Component.translatable("message.legendarybosses.notch.death_line2")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
            }
        }

        // Gathering stops 4 ticks before the slam. Taken blocks come back 6 at a time every other
        // tick. restoreAll at the slam returns whatever is left.
        if (k >= 32 && k < SLAM - 4) {
            if (k % 2 == 0) {
                List<CreationBlocks.Taken> near = CreationBlocks.restoreSome(level, this.getUUID(), 6);
                for (CreationBlocks.Taken t : near) {
                    nfx().thrownBlock(t.state(), Vec3.atCenterOf(t.pos()), tip,
                            2.0, 12 + random.nextInt(8), 0.7f);
                }
                for (int i = 0; i < 2; i++) {
                    double a = random.nextDouble() * Math.PI * 2.0;
                    double d = 5.0 + random.nextDouble() * 9.0;
                    Vec3 g = onGround(level, ground.add(Math.cos(a) * d, 0, Math.sin(a) * d));
                    BlockState s = level.getBlockState(BlockPos.containing(g.x, g.y - 0.5, g.z));
                    // Only blocks drawn as a normal model are thrown, so air and blocks that
                    // render differently are skipped.
                    if (!s.isAir() && s.getRenderShape() == RenderShape.MODEL) {
                        nfx().thrownBlock(s, g.add(0, -0.5, 0), tip,
                                3.0, 14 + random.nextInt(8), 0.5f);
                    }
                }
            }
            if (k % 3 == 0) {
                nfx().assemble(tip, 3, 1.6, 5);
                level.sendParticles(ParticleTypes.END_ROD, tip.x, tip.y, tip.z, 2, 0.3, 0.3, 0.3, 0.02);
            }
            if (k % 4 == 0) {
                // The pitch rises from 0.5 at k=32 to 1.8 at k=84, the last multiple of 4 before
                // gathering ends.
                level.playSound(null, BlockPos.containing(tip), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 2.5f, 0.5f + (k - 32) / 40.0f);
            }
        }

        if (k == SLAM - 6) {
            level.playSound(null, blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 3.0f, 0.5f);
        }
        if (k == SLAM) {
            pulse(3);
            level.sendParticles(ParticleTypes.FLASH, getX(), getY() + 1.0, getZ(), 2, 0.3, 0.3, 0.3, 0);
            level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3.0f, 0.6f);
            level.playSound(null, blockPosition(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.HOSTILE, 3.0f, 0.8f);
            level.playSound(null, blockPosition(), SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.HOSTILE, 3.0f, 0.6f);
            Vec3 hit = onGround(level, position().add(fwd.scale(2.0)));

            nfx().slashArc(chest(), yaw, 90.0f, 3.2f, 5.0f, 172.0f, 2, 8, 1.2f);
            nfx().ring(ground, 0.5f, 22.0f, 16, NotchFx.GOLD, 0.6f);
            nfx().ring(ground, 0.5f, 15.0f, 18, NotchFx.WHITE, 0.3f);
            nfx().cracks(hit, 14, 2.0, 6.0, 46);
            nfx().sparks(hit.add(0, 0.5, 0), 30, 4.0, 12);
            effects.add(new Bloom(ground, 16, 48));

            CreationBlocks.restoreAll(level, this.getUUID());

            for (LivingEntity e : victims(getBoundingBox().inflate(6.0))) {
                Vec3 out = horizontal(e.position().subtract(position()));
                knock(e, out, 0.9, 0.4);
            }
        }

        if (k == DISSOLVE) {
            setInvisible(true);
            dissolveBody(level, 30);
            Vec3 hand = position().add(right().scale(0.4)).add(fwd.scale(0.6)).add(0, 0.7, 0);
            nfx().crumble(hand, new BlockState[]{
                    NotchFx.GOLD,
                    Blocks.DIAMOND_BLOCK.defaultBlockState(),
                    Blocks.OAK_PLANKS.defaultBlockState()
            }, 18, 2.0, 26);
            level.playSound(null, blockPosition(), SoundEvents.ITEM_BREAK, SoundSource.HOSTILE, 2.0f, 0.6f);
            level.playSound(null, blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 2.5f, 0.8f);

            firstBlock(level, position().add(0, 1.2, 0), 44);
        }
        if (k > DISSOLVE && k < DISSOLVE + 34 && k % 3 == 0) {
            level.sendParticles(ParticleTypes.WAX_ON, getX(), getY() + 0.3 + (k - DISSOLVE) / 16.0, getZ(), 6, 0.4, 0.3, 0.4, 0.05);
            level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 1.5f, 1.0f + (k - DISSOLVE) / 30.0f);
        }
        if (k == DISSOLVE + 16) {
            Component title = Component.literal("THE END").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
            Component sub = Component.translatable("title.legendarybosses.notch.end_subtitle")
                    .withStyle(ChatFormatting.YELLOW, ChatFormatting.ITALIC);
            // The title goes to every player within 48 blocks, not only boss bar viewers. Timings
            // are 10 ticks fade in, 60 stay, 30 fade out. The subtitle is sent before the title so
            // it is already set when the title appears.
            for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(48.0))) {
                p.connection.send(new ClientboundSetTitlesAnimationPacket(10, 60, 30));
                p.connection.send(new ClientboundSetSubtitleTextPacket(sub));
                p.connection.send(new ClientboundSetTitleTextPacket(title));
            }
        }

        if (k == 150) {
            deathClimax(level);
        }
        return false;
    }

    private void hotbarHalo(ServerLevel level, int hold) {
        Vec3 c = position().add(0, 4.6, 0);
        Vector3f f = DisplayFx.vec(facing(cinemaYaw));
        // This is f turned a quarter turn in the horizontal plane, so f and rgt span the orbit
        // plane.
        Vector3f rgt = new Vector3f(-f.z, 0, f.x);
        for (int s = 0; s < HOTBAR.length; s++) {
            Vec3 local = hotbarSlot(s).subtract(c);
            float size = 0.35f;
            DisplayFx.Handle h = vfx().block(HOTBAR[s], c,
                    DisplayFx.Pose.box(DisplayFx.vec(local), new Quaternionf(), new Vector3f(0.25f, 0.25f, 0.25f)));
            // A key every 4 ticks up to hold. The radius grows from 0.4 to 2.2 over the first 16
            // ticks (t=4 gives 0.85, t=8 gives 1.3), then stays at 2.2. Each slot starts 40
            // degrees apart and turns 24 degrees per key.
            for (int t = 4; t <= hold; t += 4) {
                double ang = Math.toRadians(s * 40.0 + t * 6.0);
                float r = t < 16 ? 1.8f * t / 16.0f + 0.4f : 2.2f;
                Vector3f p = new Vector3f(f).mul((float) Math.cos(ang) * r).add(new Vector3f(rgt).mul((float) Math.sin(ang) * r));
                h.key(t - 3,
                        DisplayFx.Pose.box(p, new Quaternionf().rotateY((float) ang), new Vector3f(size, size, size)),
                        4);
            }
            double ang = Math.toRadians(s * 40.0 + hold * 6.0);
            // After the hold, each block flies 10 blocks out and 2 up while scaling to zero. The
            // life of hold + 14 covers that 12-tick move.
            Vector3f burst = new Vector3f(f).mul((float) Math.cos(ang) * 10.0f).add(new Vector3f(rgt).mul((float) Math.sin(ang) * 10.0f)).add(0, 2.0f, 0);
            h.key(hold + 1,
                    DisplayFx.Pose.box(burst, new Quaternionf().rotateXYZ(3f, 2f, 1f), new Vector3f()),
                    12).life(hold + 14);
        }
    }

    private void firstBlock(ServerLevel level, Vec3 at, int life) {
        BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        float s = 0.5f;
        DisplayFx.Handle h = vfx().block(grass, at, DisplayFx.Pose.box(new Vector3f(), new Quaternionf(), new Vector3f()))
                .key(2, DisplayFx.Pose.box(new Vector3f(0, 0.2f, 0), new Quaternionf().rotateY(0.3f), new Vector3f(s, s, s)), 8);
        // Bobbing keys every 6 ticks, stopping before the drop keys at life - 12.
        for (int k = 12; k < life - 12; k += 6) {
            h.key(k, DisplayFx.Pose.box(new Vector3f(0, 0.2f + 0.1f * Mth.sin(k * 0.2f), 0),
                            new Quaternionf().rotateY(0.3f + k * 0.12f).rotateX(0.35f), new Vector3f(s, s, s)),
                    6);
        }
        // drop is the height above the ground. Offsetting by -drop + s/2 lowers the half-size
        // block onto the ground, and it then shrinks away at life - 5.
        double drop = at.y - groundY(level, at.x, at.z, at.y);
        h.key(life - 12, DisplayFx.Pose.box(new Vector3f(0, (float) -drop + s / 2f, 0), new Quaternionf().rotateY(0.3f + life * 0.12f), new Vector3f(s, s, s)), 5)
                .key(life - 5, DisplayFx.Pose.box(new Vector3f(0, (float) -drop, 0), new Quaternionf(), new Vector3f()), 5)
                .life(life);
        // Timed between the two final keys. With life 44, the keys are at 32 and 39 and the sound
        // plays at 37.
        later(life - 7, () -> {
            level.playSound(null, BlockPos.containing(at), SoundEvents.GRASS_PLACE, SoundSource.HOSTILE, 2.0f, 0.8f);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, grass), at.x, at.y - drop + 0.2, at.z, 16, 0.2, 0.1, 0.2, 0.1);
        });
    }

    private void deathClimax(ServerLevel level) {
        cinema(false);
        CreationBlocks.restoreAll(level, this.getUUID());

        AdvancementHolder slayer =
                level.getServer().getAdvancements().get(SLAYER_ADVANCEMENT);
        for (ServerPlayer player : this.getBossBarPlayers()) {
            player.sendSystemMessage(Component.translatable("message.legendarybosses.notch.defeated")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            if (slayer != null) {
                player.getAdvancements().award(slayer, "slay_notch");
            }
        }
        level.playSound(null, blockPosition(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.HOSTILE, 2.0f, 1.2f);
        this.setInvisible(true);
        // This must be set before die(source) below, or die would divert into the cinematic again
        // and the boss would never actually die.
        this.finishingDeath = true;
        DamageSource source;
        if (deathKiller != null) {
            // Restoring the killer as lastHurtByPlayer with a fresh timer credits the kill to that
            // player, even though the final hit comes from the boss itself many ticks later.
            this.lastHurtByPlayer = deathKiller;
            this.lastHurtByPlayerTime = 100;
            source = this.damageSources().playerAttack(deathKiller);
        } else {
            source = deathSource != null ? deathSource : this.damageSources().generic();
        }
        this.setHealth(0.0f);
        this.die(source);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Taken blocks are restored and effects discarded for every removal reason, not only for
        // death.
        if (level() instanceof ServerLevel serverLevel) {
            CreationBlocks.restoreAll(serverLevel, getUUID());
            for (Effect effect : effects) effect.discard();
            effects.clear();
            // fx is only cleared when it has been set.
            if (fx != null) {
                fx.clear();
            }
        }
        super.remove(reason);
    }

    private abstract static class Effect {
        int age;

        abstract boolean tick(ServerLevel level);

        void discard() {
        }
    }

    private final List<Effect> effects = new ArrayList<>();

    /**
     * The loop runs over a snapshot, so an effect can add effects (such as through later) while
     * the list is being ticked. New ones first tick on the next call. age is raised after tick, so
     * the first tick sees age 0.
     */
    private void tickEffects(ServerLevel level) {
        if (effects.isEmpty()) return;
        List<Effect> snapshot = new ArrayList<>(effects);
        for (Effect effect : snapshot) {
            boolean done = effect.tick(level);
            effect.age++;
            if (done) {
                effect.discard();
                effects.remove(effect);
            }
        }
    }

    private static final class Later extends Effect {
        private final int delay;
        private final Runnable action;

        Later(int delay, Runnable action) {
            this.delay = delay;
            this.action = action;
        }

        @Override
        boolean tick(ServerLevel level) {
            // A delay of d runs the action on the (d + 1)th tick call. A delay of 0 runs it on the
            // first one.
            if (age >= delay) {
                action.run();
                return true;
            }
            return false;
        }
    }
}
