package com.jalberen.legendarybosses.entity.boss;
import com.jalberen.legendarybosses.entity.DreadSkeletonEntity;
import com.jalberen.legendarybosses.entity.fx.NaeusFx;
import com.jalberen.legendarybosses.event.DreadDisarm;
import com.jalberen.legendarybosses.registry.ModEntityTypes;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;

/**
 * Naeus: a boss mixing dread magic (soul bolts, darkness) with a duelist's blade
 * (riposte stance, lunges, disarms) and a squad of Dread Skeletons.
 */
public class NaeusEntity extends AbstractLegendBoss implements GeoEntity, CinematicBoss {

    public enum Phase { DUELIST, GENERAL, DREAD }

    private static final DustParticleOptions VIOLET = new DustParticleOptions(new Vector3f(0.58F, 0.24F, 0.92F), 1.4F);
    private static final DustParticleOptions VIOLET_SMALL = new DustParticleOptions(new Vector3f(0.70F, 0.42F, 1.0F), 0.8F);
    private static final DustParticleOptions SHADOW = new DustParticleOptions(new Vector3f(0.08F, 0.03F, 0.14F), 1.8F);

    private final EnumMap<Move, Integer> moveCooldowns = new EnumMap<>(Move.class);
    private Move currentMove;
    // Combo flow: a finished move queues its follow-up here.
    private Move chainNext;
    private int moveTick;
    private Vec3 moveAnchor;
    private final Set<LivingEntity> moveHits = new HashSet<>();
    // Riposte stance + disarm state.
    private int stanceTicks;
    private LivingEntity parried;
    private int parryAt = -1;
    private int disarmCooldown;
    private Vec3 targetVelocity = Vec3.ZERO;
    private final List<Effect> effects = new ArrayList<>();
    private NaeusFx dfx;

    // ------------------------------------------------------------------
    // RIPOSTE — stand in ward; strike the wielder to be countered
    // ------------------------------------------------------------------
    private boolean tickRiposte(ServerLevel level, LivingEntity target, int k) {
        // Stance length in ticks, shorter each phase: 40, 34 and 28 ticks are 2.0, 1.7 and 1.4
        // seconds at 20 ticks a second.
        int window = switch (getPhase()) { case DUELIST -> 40; case GENERAL -> 34; case DREAD -> 28; };
        if (k == 0) {
            faceTowards(target);
            anim("stance");
            stanceTicks = window;
            level.playSound(null, blockPosition(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.HOSTILE, 1.5F, 0.7F);
            level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 1.5F, 0.6F);
        }
        // The parry resolves: counter-slash the wielder (see parry()).
        if (parried != null && parryAt >= 0) {
            // Counter timeline, counted from the parried hit: p 0 is the flash, p 5 the blade
            // lands, p 16 ends the move.
            int p = k - parryAt;
            if (p == 0) {
                // Closing the stance at once keeps parry() from accepting anything more during the
                // counter.
                stanceTicks = 0;
                faceTowards(parried);
                anim("riposte");
                Vec3 blade = position().add(0, 1.6, 0).add(forward().scale(0.8));
                dfx().sparks(blade, 14, 1.6, 6);
                level.sendParticles(ParticleTypes.FLASH, blade.x, blade.y, blade.z, 1, 0, 0, 0, 0);
                level.playSound(null, blockPosition(), SoundEvents.SHIELD_BLOCK, SoundSource.HOSTILE, 2.0F, 0.6F);
                level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 0.8F, 1.8F);
                pulse(1);
                if (parried instanceof ServerPlayer s) {
                    s.displayClientMessage(Component.translatable("message.legendarybosses.naeus.riposte")
                            .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), true);
                }
            }
            if (p == 5) { // blade lands
                faceTowards(parried);
                slashImpact(level, true, 0);
                if (parried.isAlive() && parried.distanceTo(this) < 5.5F) {
                    if (strike(parried, 1.7F)) {
                        knock(parried, horizontal(parried.position().subtract(position())), 1.2, 0.35);
                        parried.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false));
                        parried.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 1, false, false));
                    }
                    // The disarm is tried whenever the wielder is in range, even if the strike
                    // itself did not land.
                    if (parried instanceof ServerPlayer s) tryDisarm(s);
                    pulse(2);
                }
            }
            return p >= 16;
        }
        if (k < window) {
            if (target != null) faceTowards(target);
            // The charged sword glitters while he waits.
            if (k % 4 == 0) {
                // The glint's height steps with k: 1.9, about 2.07 and about 2.23 at k 0, 4 and 8,
                // then repeats.
                Vec3 blade = position().add(0, 1.9 + (k % 12) / 24.0, 0).add(forward().scale(0.7)).add(right().scale(-0.20));
                tellParticles(level, VIOLET_SMALL, blade.x, blade.y, blade.z, 2, 0.04, 0.15, 0.04, 0.0);
                tellParticles(level, ParticleTypes.ENCHANT, blade.x, blade.y, blade.z, 3, 0.1, 0.3, 0.1, 0.4);
            }
            return false;
        }
        // Stance expires untouched: chain straight into a lunge or a slash combo.
        if (target != null && target.isAlive() && distanceTo(target) < 16) {
            // Clears the lunge cooldown so the chained move can run even if LUNGE was still
            // cooling down.
            moveCooldowns.put(Move.LUNGE, 0);
            // Beyond 3.5 blocks he lunges to close in; nearer, he goes straight into the slash
            // combo.
            chainNext = distanceTo(target) > 3.5 ? Move.LUNGE : Move.SLASH_COMBO;
        }
        return true;
    }

    private boolean tryDisarm(ServerPlayer s) {
        // The 700-tick guard only starts on a successful disarm, so failed attempts cost nothing.
        if (disarmCooldown > 0) return false;
        if (DreadDisarm.disarm(s, this)) {
            disarmCooldown = 700;
            moveCooldowns.put(Move.DISARM, Move.DISARM.cooldown);
            return true;
        }
        return false;
    }

    /** During the riposte stance, a close melee hit becomes his riposte and projectiles are deflected. */
    private boolean parry(DamageSource source) {
        // Parries only inside a live stance, and only once per stance: parryAt stays at or above
        // zero once a hit is taken, so later hits fall through to normal handling.
        if (stanceTicks <= 0 || currentMove != Move.RIPOSTE || parryAt >= 0) return false;
        if (isUnstoppable(source)) return false;
        Entity direct = source.getDirectEntity();
        // A projectile returns true without setting parried, so the stance stays open and can
        // still catch a melee hit afterwards.
        if (direct instanceof Projectile) {
            // Arrows are deflected flat — no riposte needed.
            if (level() instanceof ServerLevel l) {
                ward();
                Vec3 at = position().add(0, 1.6, 0).add(forward().scale(0.7));
                dfx().sparks(at, 6, 1.0, 5);
                l.playSound(null, blockPosition(), SoundEvents.SHIELD_BLOCK, SoundSource.HOSTILE, 1.0F, 1.3F);
            }
            return true;
        }
        LivingEntity attacker = (source.getEntity() instanceof LivingEntity le) ? le : null;
        // The attacker must be the direct entity, so damage the attacker deals through another
        // entity is never turned into a riposte.
        if (attacker == null || direct != attacker) return false;
        if (attacker.distanceTo(this) > 6.0F || source.is(DamageTypeTags.IS_EXPLOSION)) return false;
        parried = attacker;
        parryAt = moveTick;
        return true;
    }

    // ------------------------------------------------------------------
    // LUNGE — the spectral sprint: a gliding thrust through the line
    // ------------------------------------------------------------------
    private boolean tickLunge(ServerLevel level, LivingEntity target, int k) {
        if (k == 0) {
            faceTowards(target);
            anim("lunge");
            level.playSound(null, blockPosition(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.HOSTILE, 1.2F, 0.5F);
        }
        if (k < 11) { // the windup shows the line
            faceTowards(target);
            if (k % 2 == 0) {
                Vec3 dir = horizontal(target.position().subtract(position())).normalize();
                // Telegraph marks at 1, 3, 5 up to 13 blocks along the lunge line, redrawn every
                // other tick and each set on the ground under its point.
                for (int i = 1; i < 14; i += 2) {
                    Vec3 p = position().add(dir.scale(i));
                    tellParticles(level, VIOLET_SMALL, p.x, groundY(level, p.x, p.z, getY()) + 0.1, p.z, 1, 0.1, 0.0, 0.1, 0);
                }
            }
        }
        if (k == 11) {
            moveAnchor = position();
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 1.5F, 0.5F);
            level.playSound(null, blockPosition(), SoundEvents.TRIDENT_RIPTIDE_1.value(), SoundSource.HOSTILE, 1.2F, 0.8F);
        }
        if (k >= 11 && k <= 15) { // he glides low
            Vec3 f = forward();
            // Velocity is set again each tick from k 11 to 15; five ticks at 1.7 blocks a tick
            // cover about 8.5 blocks if nothing slows him.
            setDeltaMovement(f.x * 1.7, -0.05, f.z * 1.7);
            hasImpulse = true;
            Vec3 p = position().add(0, 1.1, 0);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, p.x, p.y, p.z, 6, 0.3, 0.4, 0.3, 0.01);
            level.sendParticles(VIOLET, p.x, p.y, p.z, 4, 0.3, 0.4, 0.3, 0.0);
            for (LivingEntity e : victims(getBoundingBox().inflate(1.2, 0.5, 1.2))) {
                // add returns false for an entity already in moveHits, so nobody is struck twice
                // by one glide.
                if (moveHits.add(e)) {
                    if (strike(e, 1.4F)) {
                        knock(e, f, 1.3, 0.35);
                        pulse(2);
                    }
                }
            }
        }
        if (k == 16) {
            setDeltaMovement(Vec3.ZERO);
            // Draws the lance from where the glide began to where he stopped.
            if (moveAnchor != null) dfx().lance(moveAnchor.add(0, 1.2, 0), position().subtract(moveAnchor), (float) position().distanceTo(moveAnchor), 4);
        }
        return k >= 26;
    }

    // ------------------------------------------------------------------
    // OVERHEAD — leap at where they're going, spectral cleave
    // ------------------------------------------------------------------
    private boolean tickOverhead(ServerLevel level, LivingEntity target, int k) {
        if (k == 0) {
            faceTowards(target);
            anim("overhead");
        }
        if (k == 4) { // launch toward the lead point, gap capped at 9 blocks
            // Leads the target by six ticks of its tracked velocity.
            Vec3 land = target.position().add(targetVelocity.scale(6.0));
            Vec3 delta = horizontal(land.subtract(position()));
            double dist = Math.min(delta.length(), 9.0);
            // Near-zero gaps would normalize badly, so the leap falls back to straight ahead.
            Vec3 dir = dist > 0.01 ? delta.normalize() : forward();
            // Horizontal speed is the gap over seven ticks, for example 9 blocks gives about 1.29
            // blocks a tick, with an upward push of 0.62.
            setDeltaMovement(dir.x * dist / 7.0, 0.62, dir.z * dist / 7.0);
            hasImpulse = true;
            // moveAnchor is the planned landing spot, marked by the ring below; the actual landing
            // can differ.
            moveAnchor = position().add(dir.scale(dist));
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 1.2F, 0.5F);
            dfx().staticRing(new Vec3(moveAnchor.x, groundY(level, moveAnchor.x, moveAnchor.z, moveAnchor.y), moveAnchor.z), 3.8F, 12, 0, 0.12F);
        }
        // At k 10 he is slammed down and most drift is cut so he lands near the mark before the k
        // 12 cleave.
        if (k == 10) setDeltaMovement(getDeltaMovement().x * 0.3, -1.2, getDeltaMovement().z * 0.3);
        if (k == 12) { // cleave the ground
            Vec3 ground = new Vec3(getX(), groundY(level, getX(), getZ(), getY()), getZ());
            Vec3 impact = ground.add(forward().scale(1.2));
            pulse(2);
            level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.2F, 0.7F);
            level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 2.0F, 0.6F);
            dfx().slashArc(position().add(0, 1.2, 0), getYRot(), 90F, 2.4F, 110F, 10F, 3, 5, 0.6F);
            dfx().ring(impact, 0.5F, 5.0F, 7, 0, 0.4F);
            dfx().cracks(impact, 8, 1.5, 3.5, 30);
            dfx().soulFlames(impact, 8, 3.5, 14);
            groundBurst(level, impact, 18);
            for (LivingEntity e : victims(new AABB(impact, impact).inflate(4.0, 2.5, 4.0))) {
                double d = horizontal(e.position().subtract(impact)).length();
                // The box query reaches its corners, so this trims the hit area to a 4-block
                // circle around the impact.
                if (d > 4.0) continue;
                if (strike(e, d < 1.8 ? 1.6F : 1.1F)) {
                    Vec3 away = horizontal(e.position().subtract(impact));
                    // Someone standing exactly on the impact point has no away direction, so they
                    // are knocked along his facing instead.
                    knock(e, away.lengthSqr() < 1.0E-4 ? forward() : away, 0.8, 0.6);
                }
            }
        }
        return k >= 22;
    }

    // ------------------------------------------------------------------
    // DISARM — close, fast blade work that can strip a player's weapon
    // ------------------------------------------------------------------
    private boolean tickDisarm(ServerLevel level, LivingEntity target, int k) {
        if (k == 0) {
            faceTowards(target);
            anim("disarm");
            if (distanceTo(target) > 2.6) lunge(0.6); // close the gap first
        }
        if (k == 4) {
            Vec3 blade = position().add(0, 0.7, 0).add(forward().scale(1.0));
            tellParticles(level, ParticleTypes.ENCHANTED_HIT, blade.x, blade.y, blade.z, 6, 0.2, 0.1, 0.2, 0.1);
            level.playSound(null, blockPosition(), SoundEvents.ARMOR_EQUIP_CHAIN.value(), SoundSource.HOSTILE, 1.5F, 0.6F);
        }
        if (k == 7) { // a short, sharp arc
            faceTowards(target);
            Vec3 blade = position().add(0, 1.5, 0).add(forward().scale(1.2));
            dfx().slashArc(position().add(0, 1.1, 0), getYRot(), 80F, 2.0F, 120F, 30F, 2, 4, 0.4F);
            level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 0.7F, 2.0F);
            boolean took = false;
            for (LivingEntity e : coneStrike(3.8, 50, 0.6F, 0.3, 0.2)) {
                // The compound assignment still runs tryDisarm for every player in the cone, but
                // once one succeeds the cooldown turns the rest away.
                if (e instanceof ServerPlayer s) took |= tryDisarm(s);
            }
            if (took) {
                dfx().sparks(blade, 12, 1.4, 6);
                pulse(2);
            }
        }
        return k >= 18;
    }

    // ------------------------------------------------------------------
    // SHADOW STEP — sink, surface at their six, execution slash
    // ------------------------------------------------------------------
    private boolean tickShadowStep(ServerLevel level, LivingEntity target, int k) {
        if (k == 0) {
            anim("sink");
            // Saved here because the trail from k 11 onward is drawn from this start point.
            moveAnchor = position();
            level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 2.0F, 0.5F);
        }
        if (k < 10) { // coil down into the grave
            level.sendParticles(SHADOW, getX(), getY() + 0.2, getZ(), 6, 0.5, 0.1, 0.5, 0);
            level.sendParticles(ParticleTypes.SOUL, getX(), getY() + 0.3, getZ(), 2, 0.4, 0.1, 0.4, 0.02);
        }
        if (k == 10) sink(level);
        if (k > 10 && k < 22) { // surface trail: the stalk made visible
            Vec3 dest = behind(target, 2.0);
            // The trail walks from the start toward a destination recomputed each tick, so it
            // follows a moving target; k 11 sits 1/12 of the way and k 21 at 11/12.
            Vec3 p = moveAnchor.add(dest.subtract(moveAnchor).scale((k - 10) / 12.0));
            double y = groundY(level, p.x, p.z, p.y) + 0.05;
            level.sendParticles(SHADOW, p.x, y, p.z, 8, 0.5, 0.02, 0.5, 0);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, p.x, y, p.z, 1, 0.3, 0.05, 0.3, 0.01);
        }
        if (k == 20) {
            Vec3 dest = behind(target, 2.0);
            tellParticles(level, ParticleTypes.SOUL, dest.x, dest.y + 0.2, dest.z, 10, 0.3, 0.1, 0.3, 0.05);
            level.playSound(null, dest.x, dest.y, dest.z, SoundEvents.SOUL_SAND_BREAK, SoundSource.HOSTILE, 2.0F, 0.5F);
        }
        if (k == 22) { // emerge — execution
            if (!blinkTo(level, behind(target, 2.0))) {
                // The result of the fallback blink is not checked, so he can still emerge in
                // place.
                blinkTo(level, target.position().add(right().scale(2.0))); // any flank is better than none
            }
            faceTowards(target);
            rise(level);
            anim("emerge");
            groundBurst(level, position(), 14);
            dfx().soulFlames(position(), 5, 1.6, 10);
        }
        if (k == 28) { // short backstab cone
            faceTowards(target);
            dfx().slashArc(position().add(0, 1.2, 0), getYRot(), 75F, 2.6F, 160F, 40F, 3, 5, 0.6F);
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.HOSTILE, 1.4F, 0.6F);
            if (!coneStrike(3.6, 70, 1.3F, 0.4, 0.85).isEmpty()) pulse(2);
        }
        return k >= 38;
    }

    // ------------------------------------------------------------------
    // SOUL BURST — volleys of soul bolts, a second one during Dread phase
    // ------------------------------------------------------------------
    private boolean tickSoulBurst(ServerLevel level, LivingEntity target, int k) {
        int bolts = getPhase() == Phase.DUELIST ? 3 : 5;
        // Dread phase fires a second volley 16 ticks later, and only Dread-phase bolts are given
        // the target.
        boolean twice = getPhase() == Phase.DREAD; // a second volley
        if (k == 0 || (twice && k == 16)) {
            faceTowards(target);
            anim("burst");
            level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 1.5F, 0.7F);
        }
        if (k == 6 || (twice && k == 22)) {
            Vec3 from = position().add(0, 1.3, 0).add(forward().scale(1.0));
            // Aims at a point eight ticks ahead of the target, 0.4 below its eyes.
            Vec3 aim = target.getEyePosition().add(targetVelocity.scale(8.0)).subtract(0, 0.4, 0);
            // Turning the atan2 angle, measured from +X, by -90 degrees gives Minecraft's yaw,
            // where 0 faces +Z.
            double baseYaw = Math.toDegrees(Math.atan2(aim.z - from.z, aim.x - from.x)) - 90;
            double pitch = Math.atan2(aim.y - from.y, horizontal(aim.subtract(from)).length());
            for (int i = 0; i < bolts; i++) {
                // Fans the bolts 16 degrees apart around the aim: five bolts sit at -32, -16, 0,
                // 16 and 32 degrees, three at -16, 0 and 16.
                double yaw = baseYaw + (i - (bolts - 1) / 2.0) * 16.0;
                // Every bolt shares the one pitch toward the aim point.
                Vec3 dir = facing(yaw).scale(Math.cos(pitch)).add(0, Math.sin(pitch), 0);
                effects.add(new SoulBolt(from, dir, twice ? target : null));
            }
            dfx().slashArc(position().add(0, 1.3, 0), getYRot(), 0F, 2.4F, 160F, 20F, 3, 5, 0.5F);
            level.playSound(null, blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 1.5F, 0.5F);
        }
        // Without the second volley the move ends at k 18, with it at k 34, after both volleys.
        return k >= (twice ? 34 : 18);
    }

    // ------------------------------------------------------------------
    // MINIONS — the Dread Skeleton squad
    // ------------------------------------------------------------------
    private int minionCount() {
        // Counts only this boss's living skeletons within 64 blocks, leaving out followers, so
        // followers never count toward the cap of eight.
        return level().getEntitiesOfClass(DreadSkeletonEntity.class, getBoundingBox().inflate(64),
            s -> s.isAlive() && getUUID().equals(s.master())
                && s.role() != DreadSkeletonEntity.Role.FOLLOWER).size();
    }

    private void raiseMinion(ServerLevel level, Vec3 at, DreadSkeletonEntity.Role role) {
        DreadSkeletonEntity skel = ModEntityTypes.DREAD_SKELETON.get().create(level);
        // create can return null, and then no minion is raised.
        if (skel == null) return;
        Vec3 ground = new Vec3(at.x, groundY(level, at.x, at.z, at.y), at.z);
        skel.moveTo(ground.x, ground.y, ground.z, getYRot(), 0);
        skel.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(ground)), MobSpawnType.MOB_SUMMONED, null);
        // Cleared after finalizeSpawn, which can fill equipment slots.
        skel.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY); // they rise bareheaded
        skel.setCanPickUpLoot(false);
        // The owner and role are set before the skeleton is added to the level.
        skel.serve(this, role);
        if (getTarget() != null) skel.setTarget(getTarget());
        level.addFreshEntity(skel);
        groundBurst(level, ground, 10);
        level.sendParticles(ParticleTypes.SOUL, ground.x, ground.y + 0.5, ground.z, 6, 0.3, 0.4, 0.3, 0.03);
        dfx().soulFlame(ground, 0.8F, 0, 10);
        level.playSound(null, BlockPos.containing(ground), SoundEvents.ROOTED_DIRT_BREAK, SoundSource.HOSTILE, 1.2F, 0.6F);
    }

    /** Raises an archer or swordsman at the given spot unless he is dying or already has eight minions. */
    public boolean raiseFromGrave(ServerLevel level, Vec3 at) {
        if (isDeadOrDying() || minionCount() >= 8) return false;
        raiseMinion(level, at, random.nextBoolean() ? DreadSkeletonEntity.Role.ARCHER : DreadSkeletonEntity.Role.SWORDSMAN);
        return true;
    }
}
