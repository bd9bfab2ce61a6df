package com.jalberen.legendarybosses.entity.boss;

import com.jalberen.legendarybosses.entity.fx.HerobrineFx;
import com.jalberen.legendarybosses.event.EqualityHandler;
import com.jalberen.legendarybosses.registry.ModEffects;
import com.jalberen.legendarybosses.util.AvaritiaCompat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;

public class HerobrineEntity extends AbstractLegendBoss implements GeoEntity, CinematicBoss {

    public enum Phase { BASE, PHASE_1, PHASE_2 }

    private int flightSuspicionTicks;
    private int flightAbilityCooldown;
    private int gearAbilityCooldown;
    private Move currentMove;
    private final CombatFlow flow = new CombatFlow();
    // ---- cinematic fight state ----

    private final LegendExecution execution = new LegendExecution(this, LegendExecution.Tier.HEROBRINE);
    private boolean clashed;
    private int moveTick;
    private final List<Effect> effects = new ArrayList<>();

    private record TempBlock(BlockPos pos, int expireTick) {}

    private final List<TempBlock> tempBlocks = new ArrayList<>();
    /** True while an equality-scaled hit is being applied. */
    private boolean takingEqualHit;
    private boolean inBarrage;

    private enum PincerStage {
        IDLE,
        WARNING,
        CLOSING,
        HOLDING
    }

    private PincerStage pincerStage = PincerStage.IDLE;
    private final List<BlockPos> pincerBlocks = new ArrayList<>();
    private int counterCooldown;
    private int skyLastSmashTick = -100;

    /** A running server-side effect; {@code tick} returns false once it is done. */
    private abstract static class Effect {
        int age;

        abstract boolean tick(ServerLevel level);

        void discard() {}
    }

    /** Removes temporary obsidian whose time has run out. */
    private void tickTempBlocks(ServerLevel level) {
        if (tempBlocks.isEmpty()) return;
        Iterator<TempBlock> iterator = tempBlocks.iterator();
        while (iterator.hasNext()) {
            TempBlock temp = iterator.next();
            // The iterator's remove is used because removing from the list inside the loop would
            // throw ConcurrentModificationException.
            if (tickCount >= temp.expireTick()) {
                removeTempBlock(level, temp.pos(), true);
                iterator.remove();
            }
        }
    }

    public boolean shatterObsidian(ServerLevel level, BlockPos pos) {
        // Pincer blocks are checked first. Only the first matching temp block is removed. Returns
        // false if the position is not tracked, and in that case nothing in the world changes.
        if (pincerBlocks.remove(pos)) { removeTempBlock(level, pos, true); return true; }
        Iterator<TempBlock> it = tempBlocks.iterator();
        while (it.hasNext()) {
            if (it.next().pos().equals(pos)) {
                it.remove();
                removeTempBlock(level, pos, true);
                return true;
            }
        }
        return false;
    }

    /** Clears the block if it is still obsidian, optionally with crumble particles. */
    private void removeTempBlock(ServerLevel level, BlockPos pos, boolean crumble) {
        // The block is cleared only if it is loaded and still obsidian. A block that was replaced
        // since it was placed is left alone, and no chunk is loaded just to clear it.
        if (level.isLoaded(pos) && level.getBlockState(pos).is(Blocks.OBSIDIAN)) {
            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            if (crumble) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.OBSIDIAN.defaultBlockState()),
                        pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 5, 0.3, 0.3, 0.3, 0.05);
            }
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Cleanup runs before super.remove. Placed blocks are cleared without particles, and
        // running effects get their discard hook.
        if (level() instanceof ServerLevel serverLevel) {
            // Cancel scheduled FX and clear placed blocks and running effects.
            HerobrineFx.cancel(serverLevel, this);
            clearPincerBlocks(serverLevel, false);
            pincerStage = PincerStage.IDLE;
            for (TempBlock temp : tempBlocks) removeTempBlock(serverLevel, temp.pos(), false);
            tempBlocks.clear();
            for (Effect effect : effects) effect.discard();
            effects.clear();
        }
        super.remove(reason);
    }

    // ---- math helpers ----

    private static Vec3 facing(double yawDegrees) {
        double rad = Math.toRadians(yawDegrees);
        // Yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
        return new Vec3(-Math.sin(rad), 0.0, Math.cos(rad));
    }

    private Vec3 forward() { return facing(getYRot()); }
    /** Horizontal right-hand normal to the facing. */
    private Vec3 right() { Vec3 f = forward(); return new Vec3(-f.z, 0.0, f.x); }
    private static Vec3 horizontal(Vec3 v) { return new Vec3(v.x, 0.0, v.z); }

    private void faceTowards(LivingEntity target) {
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        // This is the inverse of facing(). A target straight along +Z gives atan2 of 90, minus 90,
        // which is yaw 0.
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        setYRot(yaw);
        yBodyRot = yaw;
        yHeadRot = yaw;
        getLookControl().setLookAt(target, 30.0F, 30.0F);
    }

    private void lunge(double speed) {
        Vec3 fwd = forward();
        // The small upward component lifts the boss off the ground for the lunge. hasImpulse makes
        // the new velocity take effect.
        setDeltaMovement(fwd.x * speed, 0.1, fwd.z * speed);
        hasImpulse = true;
    }

    // ---- body combat ----

    /** Smoothed estimate of the target's movement per tick. */
    private Vec3 targetVelocity = Vec3.ZERO;
    private Vec3 lastTargetPos;
    private void trackTargetVelocity(LivingEntity target) {
        Vec3 now = target.position();
        if (lastTargetPos != null) {
            Vec3 delta = now.subtract(lastTargetPos);
            // A jump of more than 2 blocks in one tick (squared length over 4) counts as a
            // teleport and contributes no motion.
            if (delta.lengthSqr() > 4.0) delta = Vec3.ZERO; // ignore teleports
            // The estimate is an exponential blend: 60% of the old estimate plus 40% of this
            // tick's motion. The first call only records the position.
            targetVelocity = targetVelocity.scale(0.6).add(delta.scale(0.4));
        }
        lastTargetPos = now;
    }

    private List<LivingEntity> victims(AABB area) {
        return level().getEntitiesOfClass(LivingEntity.class, area, this::canHarm);
    }

    private boolean canHarm(LivingEntity e) {
        return e != this && e.isAlive() && !e.isSpectator() && !(e instanceof HerobrineEntity);
    }

    private void facePoint(Vec3 point) {
        float yaw = (float) (Math.toDegrees(Math.atan2(
                point.z - getZ(), point.x - getX())) - 90.0);
        setYRot(yaw);
        yBodyRot = yaw;
        yHeadRot = yaw;
    }

    /** Deals move melee damage and records the hit in the combat flow. */
    private boolean strike(LivingEntity victim, float multiplier) {
        // With equality active the base damage is a fixed 8, so a multiplier of 1.5 deals 12 no
        // matter what the attribute says.
        float base = isEqualityActive() ? 8.0F : (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        float damage = base * multiplier;
        boolean hurt = victim.hurt(damageSources().mobAttack(this), damage);
        // Only a hit that actually landed is recorded in the flow.
        if (hurt) flow.hit(victim);
        return hurt;
    }

    /** Throws a victim with an explicit horizontal direction. */
    private void knock(LivingEntity victim, Vec3 direction, double strength, double lift) {
        Vec3 push = horizontal(direction);
        // A near-zero direction gives no horizontal push, but the lift is still applied.
        push = push.lengthSqr() < 0.0001 ? Vec3.ZERO : push.normalize().scale(strength);
        victim.setDeltaMovement(push.x, lift, push.z);
        // hurtMarked makes the new velocity reach the client, which matters for players.
        victim.hurtMarked = true;
    }

    /** {@code halfAngleDeg} of 180 means omnidirectional (radius-only hit). */
    private void coneStrike(double range, double halfAngleDeg, float mult, double knock, double lift) {
        Vec3 fwd = forward();
        // A half angle of 180 gives minDot of -1, which every direction passes.
        double minDot = Math.cos(Math.toRadians(halfAngleDeg));
        for (LivingEntity v : victims(getBoundingBox().inflate(range, 1.5, range))) {
            Vec3 to = horizontal(v.position().subtract(position()));
            double dist = to.length();
            // The range is widened by half the victim's width, so the test is against the victim's
            // edge rather than its centre.
            if (dist > range + v.getBbWidth() * 0.5) continue;
            // Victims within 0.8 blocks are hit regardless of angle, since their direction is
            // unreliable at that distance.
            if (dist > 0.8 && to.normalize().dot(fwd) < minDot) continue;
            if (!strike(v, mult)) continue;
            knock(v, dist > 0.001 ? to : fwd, knock, lift);
        }
    }

    // ---- spectacle ----

    /** An arc slash effect sweeping from {@code startDeg} to {@code endDeg} in facing space. */
    private void slashArc(ServerLevel level, double radius, double startDeg,
                          double endDeg, double yOffset) {
        // A sweep wider than 200 degrees is drawn as a spin with a fixed roll. Otherwise the
        // roll's sign follows the sweep direction, with a size between 18 and 30.
        boolean spin = Math.abs(endDeg - startDeg) > 200.0;
        float roll = spin ? 7.0F : (endDeg > startDeg ? -1.0F : 1.0F)
                * (18.0F + random.nextFloat() * 12.0F);
        HerobrineFx.slash(level, position().add(0.0, yOffset, 0.0), forward(),
                getPhase().ordinal(), roll, (float) radius, spin ? 1.5F : 1.35F,
                (float) startDeg, (float) endDeg);
    }

    /** Sends forced particles to every player within 64 blocks. */
    private static void tellParticles(ServerLevel level, ParticleOptions particle,
            double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        for (ServerPlayer player : level.players()) {
            // The distance is compared squared, so 64 blocks becomes 4096.
            if (player.distanceToSqr(x, y, z) < 64.0 * 64.0) {
                level.sendParticles(player, particle, true, x, y, z, count, dx, dy, dz, speed);
            }
        }
    }

    private void slamImpact(ServerLevel level, double radius, float mult) {
        level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 1.3F, 0.7F);
        level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND,
                SoundSource.HOSTILE, 1.0F, 0.5F);
        HerobrineFx.burst(level, position(), getPhase().ordinal(), (float) radius);
        BlockState ground =
                level.getBlockState(blockPosition().below());
        // If the block below is air, obsidian particles are used instead.
        if (ground.isAir()) ground = Blocks.OBSIDIAN.defaultBlockState();
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                getX(), getY() + 0.2, getZ(), 80, radius * 0.4, 0.2, radius * 0.4, 0.2);

        for (LivingEntity v : victims(getBoundingBox().inflate(radius, 2.0, radius))) {
            Vec3 away = horizontal(v.position().subtract(position()));
            if (away.length() > radius) continue;
            if (!strike(v, mult)) continue;
            knock(v, away.lengthSqr() < 0.0001 ? forward() : away, 1.1, 0.55);
        }
    }

    // ---- teleportation ----

    /** Phases through space to a free position near {@code dest}; afterimage FX. */
    private boolean blinkTo(ServerLevel level, Vec3 dest) {
        Vec3 from = position();
        // Heights are tried nearest first, from the floored destination up to 3 blocks up or down.
        for (int dy : new int[] {0, 1, -1, 2, -2, 3, -3}) {
            Vec3 candidate = new Vec3(dest.x, Math.floor(dest.y) + dy, dest.z);
            var box = getDimensions(getPose()).makeBoundingBox(candidate);
            // A candidate needs room for the boss's box and a block with a collision shape half a
            // block below its feet.
            if (level.noCollision(this, box)
                    && !level.getBlockState(BlockPos.containing(candidate.x, candidate.y - 0.5, candidate.z))
                            .getCollisionShape(level, BlockPos.containing(candidate.x, candidate.y - 0.5, candidate.z)).isEmpty()) {
                teleportTo(candidate.x, candidate.y, candidate.z);
                getNavigation().stop();
                afterimage(level, from, candidate);
                // The sound plays at the departure point.
                level.playSound(null, from.x, from.y, from.z,
                        SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 0.8F, 1.5F);
                return true;
            }
        }
        return false;
    }

    private void afterimage(ServerLevel level, Vec3 from, Vec3 to) {
        HerobrineFx.blink(level, this, from, to, getPhase().ordinal());
    }

    private void eyeFlash(ServerLevel level) {
        HerobrineFx.eyeFlare(level, this, getPhase().ordinal(), 1.0F, 14);
    }

    /** Top of the first solid block with open space above, scanning down from {@code refY + 3}. */
    private double groundY(ServerLevel level, double x, double z, double refY) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The scan covers 11 blocks, from refY+3 down to refY-7. For refY 64.2 that is y 67 to 57.
        // The top block counts as open above. If nothing is found, refY is returned unchanged.
        int top = Mth.floor(refY) + 3;
        boolean aboveOpen = true;
        for (int y = top; y >= top - 10; y--) {
            pos.set(Mth.floor(x), y, Mth.floor(z));
            boolean solid = !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
            if (solid && aboveOpen) return y + 1.0;
            aboveOpen = !solid;
        }
        return refY;
    }

    private DustParticleOptions phaseDust(float size) {
        // These are RGB components in the range 0 to 1.
        Vector3f color = switch (getPhase()) {
            case BASE -> new Vector3f(0.35F, 0.9F, 1.0F);
            case PHASE_1 -> new Vector3f(0.55F, 0.3F, 1.0F);
            case PHASE_2 -> new Vector3f(0.85F, 0.05F, 0.1F);
        };
        return new DustParticleOptions(color, size);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (source.getEntity() == this) return false;
        if (currentMove == Move.DEATH && !isUnstoppable(source)) return false;
        if (currentMove == Move.PHASE_SHIFT && !isUnstoppable(source)) return false;
        if (guardBlocks(source)) return false; // guard raised — the hit is blocked
        // Clash: a direct player melee hit late in the duel is parried once.
        if (currentMove == Move.DUEL && moveTick >= 80 && !clashed
                && !isUnstoppable(source)
                && source.is(DamageTypes.PLAYER_ATTACK) && source.getEntity() instanceof Player
                && source.getDirectEntity() == source.getEntity()) {
            clashed = true;
            return false;
        }

        // Broken and executed states leave the boss open to extra damage.
        boolean opening = currentMove == Move.BROKEN || currentMove == Move.EXECUTED;
        // Unstoppable damage never counts as a finisher.
        Player finisher = isUnstoppable(source) ? null
                : execution.finisher(source, currentMove == Move.BROKEN, moveTick);
        boolean equal = false;

        if (isEqualityActive() && source.getEntity() instanceof Player player) {
            if (isUnstoppable(source) || EqualityHandler.exempt(player)) {
                // unstoppable or exempt damage keeps its amount
            } else {
                // Under equality a player's hit is replaced by the equalized amount. A result of
                // zero or less cancels the hit entirely.
                amount = equalHitDamage(player, source);
                if (amount <= 0.0F) return false;
                equal = true;
            }
        }

        if (level() instanceof ServerLevel serverLevel
                && source.getDirectEntity() instanceof LivingEntity attacker
                && source.getEntity() == attacker && !isUnstoppable(source)) {
            // The chance to counter a direct hit rises with the phase.
            float counterChance = 0.15F + 0.05F * getPhase().ordinal();
            if (currentMove == null && !inBarrage && counterCooldown <= 0
                    && distanceTo(attacker) < 5.0F && random.nextFloat() < counterChance) {
                counterCooldown = Move.COUNTER.cooldown;
                startMove(Move.COUNTER, attacker);
                return false;
            }
            // Phase 2, outside the open states: a hit is sometimes caught and mostly absorbed.
            if (getPhase() == Phase.PHASE_2 && !opening && random.nextFloat() < 0.15F) {
                Vec3 spark = position().add(0.0, 1.3, 0.0);
                HerobrineFx.flare(serverLevel, spark, getPhase().ordinal(), 1.2F, 8);
                HerobrineFx.sparks(serverLevel, spark, getPhase().ordinal(), 14, 0.25F, 0.4F);
                serverLevel.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND,
                        SoundSource.HOSTILE, 1.0F, 1.4F);
                attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 4));
                return takeHit(source, amount * 0.05F, equal);
            }
        }

        // This cut comes before the finisher and opening scaling. A finisher during JUDGMENT
        // therefore gets the already reduced amount.
        if (currentMove == Move.JUDGMENT) amount *= 0.4F;

        if (finisher != null) {
            // A finisher deals the execution's finishing damage.
            amount = execution.finishingDamage(amount);
        } else if (opening) {
            // Open states take 50% more, so a hit of 10 deals 15.
            amount *= 1.5F;
        }

        boolean hurt = takeHit(source, amount, equal);
        // The execution starts only if the finisher hit landed, the boss survived it and the move
        // is still BROKEN. The current move is finished before the execution begins and EXECUTED
        // starts.
        if (hurt && finisher != null && currentMove == Move.BROKEN
                && !isDeadOrDying() && level() instanceof ServerLevel serverLevel) {
            finishMove(serverLevel);                       // a finisher that didn't kill starts the execution
            execution.begin(finisher);
            startMove(Move.EXECUTED, getTarget());
        }
        return hurt;
    }

    /** Guard FX: phase-coloured sparks, plus a shield sound when {@code extras} is set. */
    @Override
    protected void playGuardFx(ServerLevel level, Vec3 at, boolean extras) {
        HerobrineFx.sparks(level, at, getPhase().ordinal(), extras ? 9 : 4, 0.12F, 0.28F);
        if (extras) {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.SHIELD_BLOCK,
                    SoundSource.HOSTILE, 1.0F, 0.9F + random.nextFloat() * 0.3F);
        }
    }

    /** Applies the hit through the base class, flagged as an equality hit meanwhile. */
    private boolean takeHit(DamageSource source, float amount, boolean equal) {
        // The flag is set only for the duration of the base hurt call. The finally block clears it
        // even if that call throws, so a later ordinary hit is never treated as an equality hit.
        takingEqualHit = equal;
        try {
            return super.hurt(source, amount);
        } finally {
            takingEqualHit = false;
        }
    }

    @Override
    protected boolean isDisplacingPlayers() {
        // rising dragon, execution, or shortly after a sky hunt smash
        return currentMove == Move.RISING_DRAGON || currentMove == Move.EXECUTION
                || (currentMove == Move.SKY_HUNT
                        && moveTick - skyLastSmashTick < 30);
    }

    private void tickFlightWatch(ServerPlayer target) {
        // Counts ticks the target hovers in the air without falling or an ordinary reason.
        boolean airborne = !target.onGround() && !target.isInWater() && !target.isInLava()
                && !target.onClimbable() && target.getVehicle() == null
                && !target.hasEffect(MobEffects.SLOW_FALLING)
                && !target.hasEffect(MobEffects.LEVITATION);
        // Any ordinary reason to be airborne, or a displacing move, resets the count. Falling also
        // resets it, so only a hover that lasts 30 ticks in a row, with no fall in between,
        // triggers the punishment.
        if (!airborne || isDisplacingPlayers() || target.fallDistance > 0.05F) {
            flightSuspicionTicks = 0;
        } else {
            flightSuspicionTicks++;
        }
        // The cooldown is 200 ticks, and the count is cleared so the next check starts from zero.
        if (flightSuspicionTicks >= 30 && flightAbilityCooldown <= 0) {
            flightSuspicionTicks = 0;
            flightAbilityCooldown = 200;
            punishFlight(target);
        }
    }

    private void tickGearWatch(ServerPlayer target) {
        if (gearAbilityCooldown > 0) return;
        if (AvaritiaCompat.isWieldingInfinityGear(target)) {
            // The cooldown is set before the punishment, so the gear is punished at most once
            // every 220 ticks.
            gearAbilityCooldown = 220;
            punishInfinityGear(target);
        }
    }

    private void punishFlight(ServerPlayer target) {
        if (!(level() instanceof ServerLevel serverLevel)) return;
        anim("cast");
        serverLevel.playSound(null, blockPosition(), SoundEvents.WITHER_SPAWN,
                SoundSource.HOSTILE, 0.6F, 1.3F);
        Vec3 struck = target.position().add(0.0, 1.0, 0.0);
        // A streak from above strikes the target, then an impact flare.
        HerobrineFx.streak(serverLevel, struck.add(0.0, 10.0, 0.0), struck,
                getPhase().ordinal(), 0.5F, 9);
        HerobrineFx.flare(serverLevel, struck, getPhase().ordinal(), 3.0F, 10);
        HerobrineFx.sparks(serverLevel, struck, getPhase().ordinal(), 30, 0.5F, 0.7F);
        target.sendSystemMessage(Component.translatable(
                "message.legendarybosses.herobrine.no_fly." + random.nextInt(3)));
        // The client is told when flying is turned off. Without that update it would keep flying.
        if (target.getAbilities().flying) {
            target.getAbilities().flying = false;
            target.onUpdateAbilities();
        }
        target.setDeltaMovement(target.getDeltaMovement().x * 0.3, -1.4,
                target.getDeltaMovement().z * 0.3);
        target.hurtMarked = true;
        // The fall distance restarts at this point, so fall damage is counted only from the forced
        // drop.
        target.fallDistance = 0.0F;
        // GROUNDED has no expiry. It is removed in onFightEndedFor.
        target.addEffect(new MobEffectInstance(ModEffects.GROUNDED,
                Integer.MAX_VALUE, 0));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 1));
    }

    private void punishInfinityGear(ServerPlayer target) {
        if (!(level() instanceof ServerLevel serverLevel)) return;
        anim("cast");
        serverLevel.playSound(null, blockPosition(), SoundEvents.CONDUIT_DEACTIVATE,
                SoundSource.HOSTILE, 0.8F, 0.7F);
        Vec3 bound = target.position().add(0.0, 1.0, 0.0);
        HerobrineFx.flare(serverLevel, bound, getPhase().ordinal(), 2.0F, 12);
        HerobrineFx.sparks(serverLevel, bound, getPhase().ordinal(), 18, 0.5F, 0.15F);
        target.sendSystemMessage(Component.translatable(
                "message.legendarybosses.herobrine.gear." + random.nextInt(3)));
        target.addEffect(new MobEffectInstance(ModEffects.BOUND,
                160, 0));
    }

    @Override
    protected void onFightEndedFor(ServerPlayer player) {
        player.removeEffect(ModEffects.GROUNDED);
        player.removeEffect(ModEffects.BOUND);
    }

}
