package com.jalberen.legendarybosses.entity.boss;
import com.jalberen.legendarybosses.entity.fx.DisplayFx;
import com.jalberen.legendarybosses.entity.fx.NotchFx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;

public class NotchEntity extends AbstractLegendBoss implements GeoEntity, CinematicBoss {
    /**
     * Voxel edge of 2 pixels, matching the 2-pixel step in bodyVoxels.
     */
    private static final float BODY_PX = 1 / 8F;
    /**
     * Model height in pixels. It divides voxel y into arrival and departure order.
     */
    private static final int BODY_TIERS = 32;

    public enum Phase {
        CREATOR, ARCHITECT, CREATIVE
    }

    private final List<Effect> effects = new ArrayList<>();
    private NotchFx nfx;
    private int hotbarShotTimer = 50;

    private Move currentMove;
    private Move chainNext;
    private Vec3 moveAnchor;
    private Phase pendingPhase;
    private float cinemaYaw;

    private static final double REGEN_MAX = 26.0;

    private boolean tickWorldRegen(ServerLevel level, int tick) {
        int[] startTicks = { 30, 50, 66 };
        double[] speed = { 0.5, 0.62, 0.75 };

        if (tick == 0) {
            anim("channel");
            setNoGravity(true);
            cinema(true);
            moveAnchor = onGround(level, position());
            for (ServerPlayer watcher : getBossBarPlayers()) {
                watcher.sendSystemMessage(Component.translatable("message.legendarybosses.notch.world_regen")
                        .withStyle(ChatFormatting.GOLD));
                watcher.sendSystemMessage(Component.translatable("message.legendarybosses.notch.world_regen_hint")
                        .withStyle(ChatFormatting.YELLOW, ChatFormatting.ITALIC));
            }
            nfx().gridSigil(moveAnchor, 5F, 100, NotchFx.GOLD);
            level.playSound(null, blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 3F, 0.6F);
        }

        Vec3 anchor = moveAnchor;
        // Each tick lerps from the current Y, so the rise eases in. From tick 20 the factor is 1
        // and Y is pinned at anchor + 1.8.
        setPos(getX(), Mth.lerp(Math.min(1.0, tick / 20.0), getY(), anchor.y + 1.8), getZ());
        setDeltaMovement(Vec3.ZERO);
        // Cleared every tick while hovering, so no fall distance builds up for when gravity
        // returns.
        fallDistance = 0F;

        if (tick < startTicks[0] && tick % 5 == 0) {
            nfx().assemble(position().add(0, 1.0, 0), 6, 6.0, 8);
            level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 2F,
                    0.6F + tick / 40F);
        }

        for (int w = 0; w < startTicks.length; w++) {
            int t = tick - startTicks[w];
            if (t == 0) {
                // Ticks for the wall to reach REGEN_MAX at this wave's speed. For example, ceil(26
                // / 0.62) = 42.
                int life = (int) Math.ceil(REGEN_MAX / speed[w]);
                pulse(2);
                nfx().travellingWall(anchor, 1F, (float) REGEN_MAX, life, Blocks.GRASS_BLOCK.defaultBlockState(), 1F, 0.7F);
                nfx().travellingWall(anchor.add(0, 1, 0), 1F, (float) REGEN_MAX, life, NotchFx.GOLD, 0.12F, 0.75F);
                level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.5F,
                        0.6F);
            }
            if (t < 0) continue;

            // The front starts one block out and grows linearly. For example, wave 0 at t = 10 is
            // at radius 6.0. Once past REGEN_MAX the wave stops hitting, but the loop keeps
            // running for the other waves.
            double radius = 1.0 + speed[w] * t;
            if (radius > REGEN_MAX) continue;

            if (t % 3 == 0) {
                level.playSound(null, BlockPos.containing(anchor.add(radius, 0, 0)),
                        SoundEvents.ROOTED_DIRT_BREAK, SoundSource.HOSTILE, 1.5F, 0.6F);
            }
            // Only grounded entities caught on the wave front are hit
            for (LivingEntity victim : victims(new AABB(anchor, anchor).inflate(radius + 1.5, 4.0, radius + 1.5))) {
                double distance = horizontal(victim.position().subtract(anchor)).length();
                double feetAbove = victim.getY() - groundY(level, victim.getX(), victim.getZ(), victim.getY());
                // The band is ±0.75 around the front, and feet must be under 0.6 above the ground
                // below. Knockback follows only when strike reports a hit.
                if (Math.abs(distance - radius) < 0.75 && feetAbove < 0.6 && strike(victim, 1.5F)) {
                    knock(victim, horizontal(victim.position().subtract(anchor)), 1.2, 0.7);
                }
            }
        }

        // Wave 2 ends last here: 66 + ceil(26 / 0.75) = 101, against 82 and 92 for the earlier
        // waves. So finish is 107 and the cinema ends at 97. If startTicks or speed change so
        // another wave ends later, its tail will run past the end of the move.
        int finish = startTicks[2] + (int) Math.ceil(REGEN_MAX / speed[2]) + 6;
        if (tick == finish - 10) {
            cinema(false);
        }
        return tick >= finish;
    }

    private static final int INTRO_BUILD_TICKS = 46;

    private boolean tickIntro(ServerLevel level, int tick) {
        int build = INTRO_BUILD_TICKS;
        if (tick == 0) {
            LivingEntity facing = getTarget() != null ? getTarget() : level.getNearestPlayer(this, 48);
            if (facing != null) {
                faceTowards(facing);
            }
            // Captured after facing the target and before buildBody, because bodyVoxels orients
            // the whole model from cinemaYaw.
            cinemaYaw = getYRot();
            moveAnchor = position();
            setInvisible(true);
            cinema(true);
            buildBody(level, build);
            nfx().gridSigil(onGround(level, position()), 2.5F, build + 70, NotchFx.GOLD);
            level.playSound(null, blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2F, 0.6F);
        }

        lockYaw(cinemaYaw);
        getNavigation().stop();

        if (tick < build && tick % 3 == 0) {
            level.playSound(null, blockPosition(), SoundEvents.STONE_PLACE, SoundSource.HOSTILE, 1F, 0.6F + tick / 60F);
        }

        if (tick == build) {
            setInvisible(false);
            anim("intro");
            pulse(1);
            nfx().sparks(position().add(0, 1.0, 0), 20, 2.2, 10);
            level.sendParticles(ParticleTypes.FLASH, getX(), getY() + 1.0, getZ(), 1, 0, 0, 0, 0);
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.HOSTILE, 1.5F, 0.6F);
        }

        if (tick > build + 6 && tick < build + 28 && tick % 2 == 0) {
            Vec3 hand = position().add(right().scale(-0.4)).add(forward().scale(0.9)).add(0, 1.1, 0);
            nfx().assemble(hand, 3, 1.6, 5);
        }

        if (tick == build + 44) {
            level.playSound(null, blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.HOSTILE, 2F, 0.6F);
            nfx().sparks(position().add(0, 0.8, 0), 14, 1.8, 8);
        }

        if (tick == build + 60) {
            introRelease(level);
        }

        if (tick == build + 86) {
            cinema(false);
        }
        return tick >= build + 92;
    }

    private record BodyVoxel(Vector3f at, BlockState state, int y) {
    }

    private List<BodyVoxel> bodyVoxels() {
        BlockState brown = Blocks.BROWN_TERRACOTTA.defaultBlockState();
        BlockState skin = Blocks.WHITE_TERRACOTTA.defaultBlockState();
        BlockState hair = Blocks.BLACK_CONCRETE.defaultBlockState();
        BlockState cape = Blocks.WHITE_CONCRETE.defaultBlockState();

        Vector3f fw = DisplayFx.vec(facing(cinemaYaw));
        // Horizontal perpendicular to fw, used as the model's sideways axis.
        Vector3f side = new Vector3f(-fw.z, 0, fw.x);

        int[][] parts = {
                { -4, 0, -2, 4, 12, 4 },
                { 0, 0, -2, 4, 12, 4 },
                { -4, 12, -2, 8, 12, 4 },
                { -8, 12, -2, 4, 12, 4 },
                { 4, 12, -2, 4, 12, 4 },
                { -4, 24, -4, 8, 8, 8 },
                { -5, 8, 2, 10, 16, 2 }
        };
        BlockState[] paint = { Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState(), Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState(), brown, brown, brown, skin, cape };

        List<BodyVoxel> out = new ArrayList<>();
        for (int p = 0; p < parts.length; p++) {
            int[] s = parts[p];
            for (int x = s[0]; x < s[0] + s[3]; x += 2)
                for (int y = s[1]; y < s[1] + s[4]; y += 2)
                    for (int z = s[2]; z < s[2] + s[5]; z += 2) {
                        // Only the outer 2-pixel layer of each box is kept. Interior cells would
                        // never be seen.
                        boolean shell = x == s[0] || x + 2 >= s[0] + s[3] || y == s[1] || y + 2 >= s[1] + s[4] || z == s[2] || z + 2 >= s[2] + s[5];
                        if (!shell) continue;
                        BlockState state = paint[p];
                        if (p == 5 && y < 28 && z < -2) {
                            state = hair;
                        } else if ((p == 3 || p == 4) && y < 18) {
                            state = skin;
                        } else if (p < 2 && y < 2) {
                            state = hair;
                        }
                        // Parts are in 1/16-block pixels and stepped 2 at a time, so +1 puts each
                        // voxel at its cell centre. For example, x = -4 gives -3/16 block.
                        float right = (x + 1) / 16F;
                        float up = (y + 1) / 16F;
                        float fwd = (z + 1) / 16F;
                        Vector3f local = new Vector3f(side).mul(-right).add(new Vector3f(fw).mul(-fwd)).add(0, up, 0);
                        out.add(new BodyVoxel(local, state, y));
                    }
        }
        return out;
    }

    private void buildBody(ServerLevel level, int build) {
        float unit = BODY_PX;
        Quaternionf display = new Quaternionf().rotateY((float) Math.toRadians(-cinemaYaw));
        for (BodyVoxel voxel : bodyVoxels()) {
            Vector3f local = voxel.at();
            Vector3f far = new Vector3f(random.nextFloat() - 0.5F, random.nextFloat() * 0.8F, random.nextFloat() - 0.5F)
                    .normalize().mul(3.0F + random.nextFloat() * 3.0F).add(local);
            // Arrival is staggered by height. With build 46, y = 30 arrives at 2 + 30·34/32 = 33
            // by integer division, plus up to 3. So every voxel settles well before the reveal at
            // tick 46.
            int in = 2 + voxel.y() * (build - 12) / BODY_TIERS + random.nextInt(4);
            vfx().block(voxel.state(), position(), DisplayFx.Pose.box(far, display, new Vector3f(0, 0, 0)))
                    .key(in, DisplayFx.Pose.box(local, display, new Vector3f(unit, unit, unit)), 6)
                    .life(build + 1);
        }
    }

    private void dissolveBody(ServerLevel level, int dissolve) {
        float unit = BODY_PX;
        Quaternionf display = new Quaternionf().rotateY((float) Math.toRadians(-cinemaYaw));
        for (BodyVoxel voxel : bodyVoxels()) {
            Vector3f local = voxel.at();
            // Lower voxels leave first, with up to 3 ticks of jitter. Life ends at out + 22, one
            // tick after the final 18-tick drift that starts at out + 3.
            int out = 3 + voxel.y() * dissolve / BODY_TIERS + random.nextInt(4);
            Vector3f outward = new Vector3f(local.x, 0, local.z);
            // Voxels on the vertical axis have no horizontal direction, so they are left
            // unnormalised.
            if (outward.lengthSquared() > 0.0001F) outward.normalize();
            Vector3f drift = new Vector3f(local)
                    .add(outward.mul(0.6F + random.nextFloat() * 1.4F))
                    .add((random.nextFloat() - 0.5F) * 0.8F, 2.5F + random.nextFloat() * 3.5F, (random.nextFloat() - 0.5F) * 0.8F);
            Quaternionf spin = new Quaternionf().rotateXYZ(random.nextFloat() * 6.28F, random.nextFloat() * 6.28F, random.nextFloat() * 6.28F);
            vfx().block(voxel.state(), position(), DisplayFx.Pose.box(local, display, new Vector3f(unit, unit, unit)))
                    .key(out, DisplayFx.Pose.box(new Vector3f(local).add(0, 0.15F, 0), display, new Vector3f(unit * 1.2F, unit * 1.2F, unit * 1.2F)), 2)
                    .block(out + 2, random.nextInt(3) == 0 ? NotchFx.LIGHT : NotchFx.GOLD)
                    .key(out + 3, DisplayFx.Pose.box(drift, spin, new Vector3f()), 18)
                    .life(out + 22);
        }
    }

    private void introRelease(ServerLevel level) {
        pulse(3);

        level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3.0F, 0.5F);
        level.playSound(null, blockPosition(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.HOSTILE, 2.0F, 0.8F);
        level.sendParticles(ParticleTypes.FLASH, getX(), getY() + 1.0, getZ(), 1, 0, 0, 0, 0);
        Vec3 ground = onGround(level, position());
        nfx().ring(ground, 0.5F, 16F, 12, NotchFx.GOLD, 0.6F);
        nfx().ring(ground, 0.5F, 11F, 14, NotchFx.WHITE, 0.3F);
        nfx().cracks(ground, 16, 3.0, 9.0, 70);
        nfx().sparks(position().add(0, 1.3, 0), 36, 5.0, 14);
        nfx().slashArc(chest(), getYRot(), 90F, 3.0F, 5.0F, 175F, 3, 8, 1.1F);
        effects.add(new Ripple(ground, 10, 0F));

        for (LivingEntity victim : victims(getBoundingBox().inflate(7.0))) {
            Vec3 away = horizontal(victim.position().subtract(position()));
            // A victim standing exactly on the boss has no horizontal direction, so it is pushed
            // forward instead.
            knock(victim, away.lengthSqr() < 1.0E-4 ? forward() : away, 1.4, 0.5);
        }

        Component header = Component.literal("N O T C H").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
        Component mark = Component.translatable("title.legendarybosses.notch.subtitle").withStyle(ChatFormatting.YELLOW, ChatFormatting.ITALIC);
        for (ServerPlayer watcher : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(48.0))) {
            // Fade in 2, stay 46, fade out 16 ticks. The subtitle is sent before the title because
            // the client only shows a subtitle together with a title.
            watcher.connection.send(new ClientboundSetTitlesAnimationPacket(2, 46, 16));
            watcher.connection.send(new ClientboundSetSubtitleTextPacket(mark));
            watcher.connection.send(new ClientboundSetTitleTextPacket(header));
        }
    }

    private void lockYaw(float yaw) {
        setYRot(yaw);
        // Previous-tick values are set too, so client interpolation does not swing the body
        // between ticks.
        yRotO = yaw;
        yBodyRot = yaw;
        yBodyRotO = yaw;
        yHeadRot = yaw;
        yHeadRotO = yaw;
        setXRot(0F);
    }

    private void checkPhaseThresholds() {
        // Never starts a shift during a cinematic move or while one is pending. Only one step is
        // taken per call. A hit from above 66% to under 33% goes to ARCHITECT first, and CREATIVE
        // is reached on a later check.
        if ((currentMove != null && currentMove.cinematic()) || pendingPhase != null) return;
        float hp = getHealth() / getMaxHealth();
        Phase current = getPhase();
        if (current == Phase.CREATOR && hp <= 0.66F) {
            beginPhaseShift(Phase.ARCHITECT);
        } else if (current == Phase.ARCHITECT && hp <= 0.33F) {
            beginPhaseShift(Phase.CREATIVE);
        }
    }

    private void beginPhaseShift(Phase next) {
        // chainNext is cleared before and after finishMove, so nothing queued at either point runs
        // after the shift.
        if (currentMove != null && level() instanceof ServerLevel interrupted) {
            chainNext = null;
            finishMove(interrupted);
        }
        chainNext = null;
        // Must be set before startMove, because tickPhaseShift reads it from tick 0.
        pendingPhase = next;
        startMove(Move.PHASE_SHIFT, getTarget());
    }

    private boolean tickPhaseShift(ServerLevel level, int tick) {
        // After phaseBurst clears pendingPhase at tick 50, getPhase already returns the new phase.
        // Ticks 51 to 90 therefore keep the same target.
        Phase target = pendingPhase != null ? pendingPhase : getPhase();

        if (tick == 0) {
            moveAnchor = onGround(level, position());
            cinemaYaw = getYRot();
            anim("phase");
            cinema(true);
            setNoGravity(false);
            // Snaps to the ground with gravity on, so the pillars and cracks line up with where
            // the boss stands.
            setPos(moveAnchor.x, moveAnchor.y, moveAnchor.z);
            level.playSound(null, blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2F, 0.5F);
            nfx().gridSigil(moveAnchor, 4F, 90,
                    target == Phase.ARCHITECT ? Blocks.REDSTONE_BLOCK.defaultBlockState() : NotchFx.GOLD);
        }

        Vec3 anchor = moveAnchor;
        lockYaw(cinemaYaw);
        setDeltaMovement(Vec3.ZERO);
        fallDistance = 0F;

        if (tick == 8) {
            pulse(1);
            Vec3 ahead = anchor.add(forward().scale(1.6));
            nfx().cracks(new Vec3(ahead.x, anchor.y, ahead.z), 10, 2.0, 6.0, 80);
            level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.5F, 0.6F);
        }
        if (tick > 8 && tick < 50 && tick % 2 == 0) {
            nfx().assemble(position().add(0, 1, 0), 3, 6.0, 10);
        }

        if (target == Phase.ARCHITECT && tick == 10) {
            for (int i = 0; i < 8; i++) {
                // Eight arms 45° apart, offset by 22.5°, each 11 blocks out. This matches the
                // redstone lines drawn at tick 10.
                double arm = i * Math.PI / 4 + Math.PI / 8;
                Vec3 tip = onGround(level, anchor.add(Math.cos(arm) * 11.0, 0, Math.sin(arm) * 11.0));
                nfx().redstoneLine(anchor, tip, 12, 44, 80);
            }
        }
        if (target == Phase.ARCHITECT && tick >= 12 && tick < 48 && tick % 4 == 0) {
            // Ticks 12, 16, …, 44 give rise 0 to 8. Layers 0 to 5 are stone bricks, 6 is a
            // redstone block and 7 is a lit lamp. Rise 8 places nothing and only plays the sound.
            int rise = (tick - 12) / 4;
            for (int i = 0; i < 8; i++) {
                double arm = i * Math.PI / 4 + Math.PI / 8;
                double x = anchor.x + Math.cos(arm) * 11.0;
                double z = anchor.z + Math.sin(arm) * 11.0;
                BlockPos base = BlockPos.containing(x, groundY(level, x, z, anchor.y), z);
                BlockState span = rise == 7 ? Blocks.REDSTONE_LAMP.defaultBlockState().setValue(RedstoneLampBlock.LIT, true)
                        : rise == 6 ? Blocks.REDSTONE_BLOCK.defaultBlockState() : Blocks.STONE_BRICKS.defaultBlockState();
                if (rise < 8) create(level, base.above(rise), span, 900, false);
                if (rise == 0) nfx().selectBlock(base, 30);
            }
            level.playSound(null, blockPosition(), SoundEvents.STONE_PLACE, SoundSource.HOSTILE, 2F, 0.6F + rise * 0.08F);
        }

        if (target == Phase.CREATIVE && tick == 12) {
            Component notice = Component.translatable("message.legendarybosses.notch.gamemode")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
            for (ServerPlayer watcher : getBossBarPlayers()) {
                watcher.sendSystemMessage(notice);
            }
            level.playSound(null, blockPosition(), SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.HOSTILE, 2F, 1F);
        }
        if (target == Phase.CREATIVE && tick > 12 && tick < 50 && tick % 5 == 0) {
            nfx().ring(anchor, 9F, 0.5F, 10, NotchFx.WHITE, 0.2F);
            level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 2F,
                    0.6F + tick / 60F);
        }

        if (tick == 50) {
            phaseBurst(level);
        }
        if (tick > 50 && target == Phase.CREATIVE) {
            setNoGravity(true);
            // The climb takes 2 blocks over 12 ticks, so the boss is fully raised at tick 62.
            setPos(anchor.x, anchor.y + Math.min(2.0, (tick - 50) / 12.0 * 2.0), anchor.z);
        }
        return tick >= 90;
    }

    private void phaseBurst(ServerLevel level) {
        Phase target = pendingPhase != null ? pendingPhase : getPhase();
        pendingPhase = null;
        setPhase(target);
        pulse(3);

        level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.5F, 0.6F);
        level.playSound(null, blockPosition(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.HOSTILE, 2F,
                target == Phase.CREATIVE ? 1.2F : 0.9F);
        level.sendParticles(ParticleTypes.FLASH, getX(), getY() + 1.0, getZ(), 2, 0.2, 0.2, 0.2, 0);
        Vec3 ground = moveAnchor != null ? moveAnchor : position();
        nfx().ring(ground, 0.5F, 16F, 10,
                target == Phase.ARCHITECT ? Blocks.REDSTONE_BLOCK.defaultBlockState() : NotchFx.GOLD, 0.6F);
        nfx().ring(ground, 0.5F, 12F, 14, NotchFx.WHITE, 0.3F);
        nfx().cracks(ground, 16, 3.0, 9.0, 60);
        nfx().sparks(position().add(0, 1.2, 0), 40, 6.0, 14);
        nfx().slashArc(chest(), getYRot(), 0F, 3.2F, -90F, 270F, 5, 8, 1.0F);
        effects.add(new Ripple(ground, 8, 0.4F));

        for (LivingEntity victim : victims(getBoundingBox().inflate(8.0))) {
            Vec3 away = horizontal(victim.position().subtract(position()));
            knock(victim, away.lengthSqr() < 1.0E-4 ? forward() : away, 2.2, 0.55);
        }

        String notice = target == Phase.ARCHITECT ? "message.legendarybosses.notch.phase_architect"
                : "message.legendarybosses.notch.phase_creative";
        for (ServerPlayer watcher : getBossBarPlayers()) {
            watcher.sendSystemMessage(Component.translatable(notice));
        }

        if (target == Phase.ARCHITECT) {
            addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, Integer.MAX_VALUE, 0, false, false));
            addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, Integer.MAX_VALUE, 0, false, false));
        } else if (target == Phase.CREATIVE) {
            addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, Integer.MAX_VALUE, 1, false, false));
            addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, Integer.MAX_VALUE, 1, false, false));
            // Restarted so the first shot in CREATIVE waits the full interval.
            hotbarShotTimer = 50;
            startCreativeShield(level);
        }
    }
}
