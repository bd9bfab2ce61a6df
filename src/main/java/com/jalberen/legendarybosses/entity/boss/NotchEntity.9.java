package com.jalberen.legendarybosses.entity.boss;
import com.jalberen.legendarybosses.entity.fx.DisplayFx;
import com.jalberen.legendarybosses.entity.fx.NotchFx;
import com.jalberen.legendarybosses.item.LegendCharmItem;
import com.jalberen.legendarybosses.rank.Counters;
import com.jalberen.legendarybosses.registry.ModEffects;
import com.jalberen.legendarybosses.util.AvaritiaCompat;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;

public class NotchEntity extends AbstractLegendBoss implements GeoEntity, CinematicBoss {

    private Move currentMove;

    private final LegendExecution execution = new LegendExecution(this, LegendExecution.Tier.NOTCH);
    private int moveTick;
    private int creativeShieldTicks;
    private NotchFx nfx;
    private int flightSuspicionTicks;
    private int flightAbilityCooldown;
    private int gearAbilityCooldown;

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage the boss deals to itself is always ignored.
        if (source.getEntity() == this) return false;
        boolean bypass = isUnstoppable(source);
        // Cinematic moves ignore all damage unless it is unstoppable.
        if (currentMove != null && currentMove.cinematic() && !bypass) return false;

        // Stage 1: creative shield. The Herobrine's Eye charm shortens it.
        if (creativeShieldTicks > 0 && !bypass) {
            // The shield reacts only when invulnerableTime is at most 10 and then sets it to 20,
            // so it deflects at most once per ten ticks. Hits in between are dropped silently.
            if (level() instanceof ServerLevel server && invulnerableTime <= 10) {
                invulnerableTime = 20;
                if (source.getEntity() instanceof ServerPlayer player
                        && Counters.charm(player, LegendCharmItem.Kind.HEROBRINE_EYE)) {
                    // Each charm hit takes 60 ticks off the shield but never ends it: 100 becomes
                    // 40, and 40 becomes 1.
                    creativeShieldTicks = Math.max(1, creativeShieldTicks - 60);
                    refreshBossBarName();
                    Counters.show(player, "herobrine_eye", ChatFormatting.AQUA);
                }
                deflectHit(server, source);
            }
            // Every non-bypassing hit is refused while the shield holds, even one that came too
            // soon to deflect.
            return false;
        }

        // Stage 2: guard.
        if (guardBlocks(source)) return false;

        // Projectiles are sometimes stopped by a freshly placed wall block.
        if (level() instanceof ServerLevel server && source.getDirectEntity() instanceof Projectile projectile
                && !bypass && random.nextFloat() < 0.35F) {
            placeShotBlocker(server, projectile.position());
            return false;
        }

        // Unstoppable damage never counts as a finisher, so it cannot start the execution.
        Player finisher = bypass ? null : execution.finisher(source, currentMove == Move.BROKEN, moveTick);
        if (finisher != null) {
            amount = execution.finishingDamage(amount);
        } else if (currentMove == Move.BROKEN || currentMove == Move.EXECUTED) {
            // While broken or executed, ordinary hits deal 1.5 times damage. A finisher's damage
            // comes from the execution instead.
            amount *= 1.5F;
        }
        boolean hurt = super.hurt(source, amount);

        // A finishing hit while broken starts the execution.
        if (hurt && finisher != null && currentMove == Move.BROKEN && !isDeadOrDying()
                && level() instanceof ServerLevel server) {
            // The broken move is finished before the execution begins, and the executed move
            // starts after that.
            finishMove(server);
            execution.begin(finisher);
            startMove(Move.EXECUTED, getTarget());
        }
        return hurt;
    }

    /** Guard hits spark and, with extras, pop a wall block at the hit point. */
    @Override
    protected void playGuardFx(ServerLevel level, Vec3 at, boolean extras) {
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 6, 0.15, 0.15, 0.15, 0.2);
        if (extras) placeShotBlocker(level, at);
    }

    private void placeShotBlocker(ServerLevel level, Vec3 at) {
        Quaternionf none = new Quaternionf();
        vfx().block(wallBlock(), at, DisplayFx.Pose.box(new Vector3f(), none, new Vector3f()))
                .key(1, DisplayFx.Pose.box(new Vector3f(), none, new Vector3f(0.9F)), 2)
                .key(10, DisplayFx.Pose.box(new Vector3f(), none, new Vector3f()), 4).life(15);
        level.playSound(null, net.minecraft.core.BlockPos.containing(at), SoundEvents.STONE_PLACE,
                SoundSource.HOSTILE, 1.2F, 1.0F);
    }

    /** Punishes a target that keeps hovering in the air without falling. */
    private void tickFlightWatch(ServerPlayer target) {
        boolean airborne = !target.onGround() && !target.isInWater() && !target.isInLava()
                && !target.onClimbable() && target.getVehicle() == null
                && !target.hasEffect(MobEffects.SLOW_FALLING) && !target.hasEffect(MobEffects.LEVITATION);
        // Any running move other than PICK_BLOCK or HOTBAR_VOLLEY counts as launching the target,
        // so airtime during it is not held against them.
        boolean launchedByUs = currentMove != null
                && currentMove != Move.PICK_BLOCK && currentMove != Move.HOTBAR_VOLLEY;
        // The target must hover for 30 consecutive ticks without falling, since any break resets
        // the count.
        if (airborne && !launchedByUs && target.fallDistance <= 0.05F) flightSuspicionTicks++;
        else flightSuspicionTicks = 0;
        if (flightSuspicionTicks >= 30 && flightAbilityCooldown <= 0) {
            flightSuspicionTicks = 0;
            flightAbilityCooldown = 200;
            punishFlight(target);
        }
    }

    /** Punishes a target wielding infinity gear. */
    private void tickGearWatch(ServerPlayer target) {
        if (gearAbilityCooldown > 0) return;
        if (AvaritiaCompat.isWieldingInfinityGear(target)) {
            gearAbilityCooldown = 220;
            punishInfinityGear(target);
        }
    }

    private void punishFlight(ServerPlayer target) {
        if (!(level() instanceof ServerLevel server)) return;
        anim("place");
        server.playSound(null, target.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.0F, 1.2F);
        nfx().popBlock(target.blockPosition().above(2), wallBlock());
        target.sendSystemMessage(Component.translatable("message.legendarybosses.notch.no_fly." + random.nextInt(3)));
        if (target.getAbilities().flying) {
            target.getAbilities().flying = false;
            target.onUpdateAbilities();
        }
        // Horizontal speed keeps 30% while the target is driven down at 1.4. hurtMarked makes the
        // server send the new velocity to the client.
        target.setDeltaMovement(target.getDeltaMovement().x * 0.3, -1.4, target.getDeltaMovement().z * 0.3);
        target.hurtMarked = true;
        target.fallDistance = 0.0F;
        // GROUNDED practically never expires on its own and is lifted in onFightEndedFor.
        target.addEffect(new MobEffectInstance(ModEffects.GROUNDED, Integer.MAX_VALUE, 0));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 1));
    }

    private void punishInfinityGear(ServerPlayer target) {
        if (!(level() instanceof ServerLevel server)) return;
        anim("place");
        server.playSound(null, blockPosition(), SoundEvents.ANVIL_PLACE, SoundSource.HOSTILE, 0.8F, 0.7F);
        // The outline box is 1.2 blocks wide and 2 blocks tall, centred on the target's feet.
        nfx().outline(target.position().subtract(0.6, 0, 0.6), target.position().add(0.6, 2.0, 0.6),
                NotchFx.OUTLINE, 0.05F, 3, 30);
        target.sendSystemMessage(Component.translatable("message.legendarybosses.notch.gear." + random.nextInt(3)));
        target.addEffect(new MobEffectInstance(ModEffects.BOUND, 160, 0));
    }

    @Override
    protected void onFightEndedFor(ServerPlayer player) {
        // Both effects are removed here so they do not outlast the fight.
        player.removeEffect(ModEffects.GROUNDED);
        player.removeEffect(ModEffects.BOUND);
    }
}
