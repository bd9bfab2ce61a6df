package com.jalberen.legendarybosses.entity.boss;
import com.jalberen.legendarybosses.entity.DreadSkeletonEntity;
import com.jalberen.legendarybosses.entity.NaeusGraspEntity;
import com.jalberen.legendarybosses.entity.fx.NaeusFx;
import com.jalberen.legendarybosses.rank.Counters;
import com.jalberen.legendarybosses.registry.ModEntityTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;

/**
 * <b>Naeus</b> — a boss fought over three phases: {@link Phase#DUELIST}, {@link Phase#GENERAL} below 66% health
 * and {@link Phase#DREAD} below 33%. Instead of dying outright he plays a death cinematic.
 */
public class NaeusEntity extends AbstractLegendBoss implements GeoEntity, CinematicBoss {

    public enum Phase { DUELIST, GENERAL, DREAD }

    /** Violet dust used for soul effects. */
    private static final DustParticleOptions VIOLET = new DustParticleOptions(new Vector3f(0.58f, 0.24f, 0.92f), 1.4f);
    private static final DustParticleOptions VIOLET_SMALL = new DustParticleOptions(new Vector3f(0.70f, 0.42f, 1.0f), 0.8f);

    /** The move playing now. */
    private Move currentMove;
    /** The move queued to follow the current one. */
    private Move chainNext;

    /** Position the current move is anchored at. */
    private Vec3 moveAnchor;
    /** Phase change in progress: set when the shift starts, consumed by the shift at its burst. */
    private Phase pendingPhase;
    /** Yaw held during a cinematic. */
    private float cinemaYaw;

    // ---------- summons ----------
    private int summonCooldown;
    private final List<Effect> effects = new ArrayList<>();
    private NaeusFx dfx;
    private static final ResourceKey<DamageType> GRASP_DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("legendarybosses", "grasp"));
    private final List<NaeusGraspEntity> grasps = new ArrayList<>();
    private final Map<ServerPlayer, Integer> graspBleed = new HashMap<>();
    private int graspsOut;
    private int nextBeat;
    private boolean finishingDeath;
    private DamageSource deathSource;
    private Player deathKiller;

    /** A scheduled server-side effect ticked by the boss. */
    private static abstract class Effect { int age; abstract boolean tick(ServerLevel level); void discard() {} }

    // ---------- phases ----------

    private void checkPhaseThresholds() {
        if (currentMove != null && currentMove.cinematic()) return; // a cinematic move is playing
        // pendingPhase stays set until the burst frame, so this keeps the shift from restarting
        // every tick while it plays.
        if (pendingPhase != null) return; // a transition is already in progress
        float f = getHealth() / getMaxHealth();
        Phase p = getPhase();
        // Only one phase is stepped per shift. A drop from DUELIST straight below 33% goes to
        // GENERAL first, and DREAD follows on a later check.
        if (p == Phase.DUELIST && f <= 0.66f) beginPhaseShift(Phase.GENERAL);
        else if (p == Phase.GENERAL && f <= 0.33f) beginPhaseShift(Phase.DREAD);
    }

    /** Aborts the running move and starts the phase-shift cinematic toward {@code to}. */
    private void beginPhaseShift(Phase to) {
        // Abort the running move so the shift can start.
        if (currentMove != null && level() instanceof ServerLevel sl) { chainNext = null; finishMove(sl); }
        chainNext = null;
        pendingPhase = to;
        startMove(Move.PHASE_SHIFT, getTarget());
    }

    private boolean tickPhaseShift(ServerLevel level, int k) {
        // Once phaseBurst clears pendingPhase, getPhase already equals the target, so the frames
        // after the burst keep running the same branch.
        Phase to = pendingPhase != null ? pendingPhase : getPhase();
        if (k == 0) {
            moveAnchor = position();
            cinemaYaw = getYRot();
            cinema(true);
            anim(to == Phase.DREAD ? "phase_dread" : "phase_general");
            level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 2.0f, 0.4f);
        }
        lockYaw(cinemaYaw);
        getNavigation().stop();
        if (to == Phase.GENERAL) {
            // The ground cracks, then bone hands rise around him.
            if (k == 8) {
                pulse(2);
                Vec3 axis = moveAnchor.add(facing(cinemaYaw).scale(1.0));
                Vec3 ba = new Vec3(axis.x, groundY(level, axis.x, axis.z, axis.y), axis.z);
                dfx().cracks(ba, 16, 3.0, 9.0, 70);
                dfx().ring(ba, 0.5f, 10.0f, 12, 0, 0.4f);
                level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.0f, 0.5f);
                level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.0f, 0.6f);
            }
            if (k == 12) for (int i = 0; i < 12; i++) {
                // Twelve 30 degree slots, each jittered by up to 21 degrees, at a radius of 4 to
                // 8.5 blocks.
                double a = (i + random.nextDouble() * 0.7) * Math.PI / 6;
                double r = 4.0 + random.nextDouble() * 4.5;
                Vec3 bp = moveAnchor.add(Math.cos(a) * r, 0, Math.sin(a) * r);
                dfx().boneHand(new Vec3(bp.x, groundY(level, bp.x, bp.z, moveAnchor.y), bp.z),
                        (float) Math.toDegrees(a) + 90f, random.nextInt(18), 26 + random.nextInt(14));
            }
            // Rattling ground bursts, then minions rise on the burst frame.
            if (k > 12 && k < 50 && k % 6 == 0) {
                level.playSound(null, blockPosition(), SoundEvents.SKELETON_AMBIENT, SoundSource.HOSTILE, 2.0f, 0.4f + k / 100f);
                groundBurst(level, moveAnchor.add((random.nextDouble() - 0.5) * 12, 0, (random.nextDouble() - 0.5) * 12), 6);
            }
            if (k == 50) {
                // 70 * 20 = 1400 ticks, 70 seconds at 20 ticks per second.
                summonCooldown = 70 * 20;
                phaseBurst(level, to);
                // Caps his raised minions at 8. With 3 already out, 5 are raised; at 8 or more
                // none are.
                int hands = Math.min(6, 8 - minionCount());
                for (int i = 0; i < hands; i++) {
                    Vec3 at = minionSpot(level, i, hands, 5, 7);
                    // Alternates between the two roles, starting with an archer.
                    raiseMinion(level, at, i % 2 == 0 ? DreadSkeletonEntity.Role.ARCHER : DreadSkeletonEntity.Role.SWORDSMAN);
                }
            }
            // The GENERAL shift ends at k 90; the DREAD shift runs to k 100.
            return k >= 90;
        }
        if (k == 4) {
            for (ServerPlayer p : getBossBarPlayers()) {
                p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 110, 0, false, false));
            }
            level.playSound(null, blockPosition(), SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.HOSTILE, 1.5f, 0.5f);
        }
        // Beats at k 0, 10, ... 50, with pitch rising from 0.5 to about 0.92.
        if (k < 52 && k % 10 == 0) {
            level.playSound(null, blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 2.5f, 0.5f + k / 120f);
            dfx().soulFlames(moveAnchor, 3, 4.0, 14);
        }
        // The eyes flare violet.
        if (k == 41) {
            Vec3 ey = getEyePosition().add(forward().scale(0.3));
            level.sendParticles(VIOLET, ey.x, ey.y, ey.z, 14, 0.15, 0.05, 0.15, 0);
        }
        if (k == 60) {
            // Lightning marks the shift into the dread phase.
            lightning(level, position().add(0, 4, 0), false);
            lightning(level, position(), true);
            phaseBurst(level, to);
        }
        // Shockwave: strikes and knocks back everyone nearby.
        if (k == 76) {
            pulse(2);
            Vec3 ga = new Vec3(getX(), groundY(level, getX(), getZ(), getY()), getZ());
            dfx().ring(ga, 0.5f, 9.0f, 10, 1, 0.5f);
            dfx().cracks(ga, 14, 3.0, 8.0, 60);
            for (LivingEntity e : victims(getBoundingBox().inflate(8))) {
                Vec3 kb = horizontal(e.position().subtract(position()));
                strike(e, 0.4f);
                // A victim standing on the boss's axis has no horizontal direction, so it is
                // knocked forward instead.
                knock(e, kb.lengthSqr() < 1.0e-4 ? forward() : kb, 2.0, 0.5);
            }
        }

        return k >= 100;
    }

    private void phaseBurst(ServerLevel level, Phase to) {
        pendingPhase = null;
        setPhase(to);
        pulse(3);
        level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 3.0f, 0.5f);
        level.playSound(null, blockPosition(), SoundEvents.WITHER_SKELETON_AMBIENT, SoundSource.HOSTILE, 2.5f, 0.4f);
        level.sendParticles(ParticleTypes.FLASH, getX(), getY() + 1, getZ(), 2, 0.2, 0.2, 0.2, 0);
        level.sendParticles(ParticleTypes.SOUL, getX(), getY() + 1, getZ(), 60, 0.4, 0.8, 0.4, 0.15);
        // Falls back to the current position when no anchor is set.
        Vec3 ga = moveAnchor != null ? moveAnchor : position();
        // Double ring and dense soul flames.
        dfx().ring(ga, 0.5f, 16.0f, 12, 0, 0.6f);
        dfx().ring(ga, 0.5f, 11.0f, 16, 1, 0.3f);
        dfx().soulFlames(ga, 14, 7.0, 30);
        // Chat line, translated for each recipient.
        String key = to == Phase.GENERAL ? "message.legendarybosses.naeus.phase_general"
                : "message.legendarybosses.naeus.phase_dread";
        for (ServerPlayer p : getBossBarPlayers()) p.sendSystemMessage(Component.translatable(key));
        if (to == Phase.GENERAL) {
            // A duration of Integer.MAX_VALUE keeps the effect for the rest of the fight;
            // amplifier 0 is level I.
            addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, Integer.MAX_VALUE, 0, false, false)); // Phase 2: harder blows.
        } else if (to == Phase.DREAD) {
            // Amplifier 1 is level II.
            addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, Integer.MAX_VALUE, 1, false, false)); // Phase 3: harder and faster.
            addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, Integer.MAX_VALUE, 0, false, false));
        }
    }
    /**
     * On the server Naeus does not die at once: health is held at 1 and the death cinematic starts.
     * Only while {@code finishingDeath} is set, or for an unstoppable source, does he really die.
     */
    @Override
    public void die(DamageSource source) {
        // Health is held at 1 so he stays alive while the cinematic plays.
        if (level() instanceof ServerLevel level && (!finishingDeath && !isUnstoppable(source))) {
            setHealth(1.0f);
            // Later lethal hits during the death move only hold health at 1; they do not restart
            // the cinematic or overwrite the recorded source and killer.
            if (currentMove != Move.DEATH) {
                deathSource = source;
                // Falls back to the last player who hurt him when the killing source has no player
                // behind it.
                deathKiller = source.getEntity() instanceof Player p ? p : lastHurtByPlayer;
                beginDeathCinematic(level);
            }
            return;
        }
        super.die(source);
    }

    private void beginDeathCinematic(ServerLevel level) {
        // Cancel the running move, queued moves and pending effects.
        chainNext = null;
        if (currentMove != null) finishMove(level);
        chainNext = null;
        pendingPhase = null;
        // Each effect gets discard before the list is cleared, so it can undo what it set up.
        for (Effect e : effects) e.discard();
        effects.clear();
        vfx().clear();
        dfx().cancel(position());
        startMove(Move.DEATH, getTarget());
    }

    private boolean tickDeathCinematic(ServerLevel level, int k) {
        if (k == 0) {
            moveAnchor = position();
            cinemaYaw = getYRot();
            anim("death");
            cinema(true);
            releaseGrasps();
            graspsOut = 0;
            nextBeat = 30;
            level.playSound(null, blockPosition(), SoundEvents.WITHER_SKELETON_DEATH, SoundSource.HOSTILE, 2.0f, 0.5f);
            // His raised minions (not followers) crumble with him.
            for (DreadSkeletonEntity s : level.getEntitiesOfClass(DreadSkeletonEntity.class,
                    getBoundingBox().inflate(96), s -> getUUID().equals(s.master())
                            && s.role() != DreadSkeletonEntity.Role.FOLLOWER)) {
                dfx().boneBurst(s.position().add(0, 1, 0), 10, 1.5, 16);
                s.crumble();
            }
            for (ServerPlayer p : getBossBarPlayers()) {
                p.sendSystemMessage(Component.translatable("message.legendarybosses.naeus.death_line_0").withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
            }
        }
        lockYaw(cinemaYaw);
        getNavigation().stop();
        setDeltaMovement(0, getDeltaMovement().y, 0);

        if (k == 20) {
            // The blade leaves his hand and is planted in the ground before him.
            boolean hadBlade = !getMainHandItem().isEmpty();
            ItemStack loot = bladeStack();
            setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            if (hadBlade) {
                Vec3 bp = moveAnchor.add(facing(cinemaYaw).scale(1.6));
                Vec3 ga = new Vec3(bp.x, groundY(level, bp.x, bp.z, bp.y), bp.z);
                dfx().plantedSword(loot, ga, cinemaYaw, 6, 200);
                level.playSound(null, BlockPos.containing(ga), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 0.8f, 0.6f);
            }
        }
        // Souls stream out of the body.
        if (k > 20 && k % 4 == 0) {
            // The stream thickens over time: 2 souls at k 24, 8 at k 180.
            level.sendParticles(ParticleTypes.SOUL, getX(), getY() + 0.8, getZ(), 2 + k / 30,
                    0.3, 0.6, 0.3, 0.03);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, getX(), getY() + 0.2, getZ(), 2, 0.6, 0.1, 0.6, 0.01);
        }
        // Bones flake off as he crumbles.
        if (k > 40 && k % 15 == 0) {
            dfx().boneBurst(position().add(0, 1, 0), 3 + k / 30, 1.2, 14);
            level.playSound(null, blockPosition(), SoundEvents.SKELETON_HURT, SoundSource.HOSTILE, 1.0f, 0.5f);
        }

        // Throes run for k 30 to 199; k 200 is handled below.
        if (k >= 30 && k < 200) tickThroes(level, k);

        if (k == 150) {
            level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 2.0f, 0.4f);
            for (ServerPlayer p : getBossBarPlayers()) {
                p.sendSystemMessage(Component.translatable("message.legendarybosses.naeus.death_line_1").withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
            }
        }
        if (k == 200) {
            throesBlast(level);
            deathClimax(level);
        }
        // Always false: the death move does not end through this return.
        return false;
    }

    /**
     * The death throes (k 30..200): spectral hands reach out and grip players, the heartbeat quickens
     * and violet soul pours out of the body.
     */
    private void tickThroes(ServerLevel level, int k) {
        Vec3 ga = new Vec3(getX(), groundY(level, getX(), getZ(), getY()), getZ());
        // Ticks left until the blast at k 200.
        int left = 200 - k;
        if (k == 30) {
            cinema(false);
            pulse(2);
            dfx().staticRing(ga, 10.0f, left, 0, 0.35f);
            dfx().cracks(ga, 10, 1.5, 4.0, left);
            level.playSound(null, blockPosition(), SoundEvents.BONE_BLOCK_BREAK, SoundSource.HOSTILE, 2.0f, 0.5f);
            level.playSound(null, blockPosition(), SoundEvents.WITHER_SKELETON_AMBIENT, SoundSource.HOSTILE, 2.5f, 0.4f);
            for (ServerPlayer p : getBossBarPlayers()) {
                p.sendSystemMessage(Component.translatable("message.legendarybosses.naeus.death_line_throes").withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
            }
        }
        // Heartbeat: the gap shrinks as the end nears, down to 4 ticks.
        if (k >= nextBeat) {
            // The gap is left / 8 with a floor of 4. At k 30 it is 21 ticks; from k 168 on it is
            // 4.
            nextBeat = k + Math.max(4, left / 8);
            level.playSound(null, blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 2.5f, 0.6f + (k - 30) / 300f);
        }
        // A growing stream of violet soul.
        if (k % 2 == 0) {
            // Grows from 1 particle at k 30 to 5 at k 190.
            int n = 1 + (k - 30) / 40;
            level.sendParticles(VIOLET_SMALL, getX(), getY() + 1, getZ(), n, 0.3, 0.4, 0.3, 0);
        }
        // A new hand every 8 ticks, up to 10.
        if (graspsOut < 10 && (k - 30) % 8 == 0) spawnGrasp(level);
        tickGrasps(level);
        // Last 40 ticks: a closing ring and soul pulses.
        if (left == 40) dfx().ring(ga, 10.0f, 0.5f, 40, 0, 0.5f);
        // Pulses at 40, 30, 20 and 10 ticks left; 0 is never reached here.
        if (left <= 40 && left % 10 == 0) {
            pulse(1);
            level.sendParticles(ParticleTypes.SOUL, getX(), getY() + 1, getZ(), 12, 0.3, 0.5, 0.3, 0.08);
        }
    }

    /** Spawns one spectral hand emerging from the boss's body. */
    private void spawnGrasp(ServerLevel level) {
        NaeusGraspEntity h = ModEntityTypes.NAEUS_GRASP.get().create(level);
        // When create fails, nothing is counted and this beat spawns no hand.
        if (h == null) return;
        // Counts hands spawned, not hands alive, so a destroyed hand is never replaced and at most
        // 10 ever appear.
        graspsOut++;
        h.setOwner(this);
        h.born = tickCount;
        // Start at the hand's root in the body.
        Vec3 spawn = graspRoot(h);
        // Lowered by half the hand's height so its centre sits on the root; tickGrasps uses the
        // same centre offset.
        h.moveTo(spawn.x, spawn.y - h.getBbHeight() * 0.5, spawn.z, 0, 0);
        level.addFreshEntity(h);
        grasps.add(h);
        level.sendParticles(VIOLET, spawn.x, spawn.y, spawn.z, 6, 0.1, 0.1, 0.1, 0);
        level.playSound(null, BlockPos.containing(spawn), SoundEvents.SKELETON_AMBIENT, SoundSource.HOSTILE,
                1.5f, 0.4f + random.nextFloat() * 0.2f);
        level.playSound(null, BlockPos.containing(spawn), SoundEvents.BONE_BLOCK_HIT, SoundSource.HOSTILE, 1.5f, 0.6f);
    }

    /** Where a hand emerges from the body, spread by its entity id. */
    private Vec3 graspRoot(NaeusGraspEntity g) {
        // Hands are spread by entity id, not spawn order. Root height is 0.75 plus 0..99
        // hundredths of 0.65, so it ranges from 0.75 to about 1.39.
        double ang = g.getId() * 2.3999632; // golden angle
        int h = g.getId() * -1640531535;
        double y = 0.75 + Math.floorMod(h >>> 8, 100) / 100.0 * 0.65;
        return position().add(Math.cos(ang) * 0.32, y, Math.sin(ang) * 0.32);
    }

    /** Idle hover point around the boss for a hand without a victim; drifts slowly over time. */
    private Vec3 graspRest(NaeusGraspEntity g) {
        double ang = g.getId() * 2.3999632;
        // The time offset per id keeps the hands from bobbing in step. Radius stays between 1.6
        // and 2.2.
        double t = tickCount + g.getId() * 7.0;
        double r = 1.9 + 0.3 * Math.sin(t * 0.12);
        return position().add(Math.cos(ang) * r, 1.3 + 0.35 * Math.sin(t * 0.1 + ang), Math.sin(ang) * r);
    }

    /** Point at the player's chest, on the side facing the boss, where a hand grips. */
    private Vec3 holdPoint(ServerPlayer p) {
        Vec3 dir = horizontal(position().subtract(p.position()));
        // A player standing on the boss's axis gets a zero direction, so the grip point is
        // straight above their feet.
        dir = dir.lengthSqr() < 1.0e-4 ? Vec3.ZERO : dir.normalize();
        return p.position().add(dir.scale(0.8)).add(0, 0.95, 0);
    }

    private boolean canGrasp(ServerPlayer p, double range) {
        return p.isAlive() && !p.isRemoved() && !p.isSpectator() && !p.isCreative()
                && p.level() == level() && p.distanceToSqr(this) <= range * range
                && !Counters.halo(p); // players under a halo can't be grasped
    }

    /**
     * Drops dead hands, finds victims for free hands, moves the hands, and pulls gripped players
     * toward the boss with slow bleed damage.
     */
    private void tickGrasps(ServerLevel level) {
        grasps.removeIf(g -> !g.isAlive() || g.isRemoved());
        java.util.Map<ServerPlayer, Integer> taken = new java.util.HashMap<>();
        // Counts hands per victim before the loop; the loop keeps these counts current as hands
        // release or pick victims.
        for (NaeusGraspEntity g : grasps) if (g.victim != null) taken.merge(g.victim, 1, Integer::sum);
        java.util.Map<ServerPlayer, Integer> holders = new java.util.HashMap<>();
        for (NaeusGraspEntity g : grasps) {
            ServerPlayer v = g.victim;
            // A victim that leaves 20 blocks or becomes ungraspable is released, and its count in
            // taken is lowered at once so later hands this tick see it as free.
            if (v != null && !canGrasp(v, 20)) { taken.merge(v, -1, Integer::sum); g.setVictim(null, false); v = null; }
            // For its first 8 ticks a hand only drifts slowly toward its rest point and does not
            // seek a victim.
            boolean roaming = tickCount - g.born >= 8;
            if (v == null && roaming) {
                v = nearestGraspable(level, g, taken);
                if (v != null) { taken.merge(v, 1, Integer::sum); g.setVictim(v, false); }
            }
            Vec3 pos = g.position().add(0, g.getBbHeight() * 0.5, 0);
            if (v != null && g.gripping()) {
                // Gripping: hold at the player's chest and keep them slowed.
                pos = holdPoint(v);
                holders.merge(v, 1, Integer::sum);
                MobEffectInstance slow = v.getEffect(MobEffects.MOVEMENT_SLOWDOWN);
                if (slow == null || slow.getDuration() < 30) {
                    v.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0, false, true));
                }
            } else {
                Vec3 goal = v != null ? holdPoint(v) : graspRest(g);
                double spd = roaming ? 0.9 : 0.25; // slow while still emerging
                Vec3 d = goal.subtract(pos);
                double len = d.length();
                // Snapping to the goal when within one step stops overshoot, and avoids dividing
                // by a zero length when the hand is already there.
                pos = len <= spd ? goal : pos.add(d.scale(spd / len));
                // 0.36 is 0.6 squared: a hand within 0.6 blocks of the grip point latches on.
                if (v != null && pos.distanceToSqr(goal) < 0.36) {
                    g.setVictim(v, true);
                    level.playSound(null, v.blockPosition(), SoundEvents.SKELETON_HURT, SoundSource.HOSTILE, 1.5f, 0.5f);
                    level.playSound(null, v.blockPosition(), SoundEvents.CHAIN_PLACE, SoundSource.HOSTILE, 1.5f, 0.6f);
                    level.sendParticles(VIOLET, goal.x, goal.y, goal.z, 8, 0.2, 0.2, 0.2, 0);
                }
            }
            g.drive(pos.subtract(0, g.getBbHeight() * 0.5, 0));
        }
        // Counters of players not held this tick are dropped, so a released player's bleed starts
        // again from zero.
        graspBleed.keySet().retainAll(holders.keySet()); // players no longer held start over
        for (Map.Entry<ServerPlayer, Integer> e : holders.entrySet()) {
            ServerPlayer p = e.getKey();
            // Bleed: 1 grasp damage every 30 held ticks.
            if (graspBleed.merge(p, 1, Integer::sum) >= 30) {
                graspBleed.put(p, 0);
                // Cleared so the bleed hit is not absorbed by the invulnerability ticks left from
                // an earlier hit.
                p.invulnerableTime = 0;
                p.hurt(new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                        .getHolderOrThrow(GRASP_DAMAGE), this), 1.0f);
            }
            // Pull toward the boss; faster when held by two or more hands.
            Vec3 to = horizontal(position().subtract(p.position()));
            double len = to.length();
            Vec3 v = p.getDeltaMovement();
            // Upward speed is capped at 0.42 so a held player cannot fly free, while falling stays
            // unchanged.
            double yv = Math.min(v.y, 0.42);
            if (len > 1.4) {
                // The step is capped at the distance beyond 1.4, so the player stops at 1.4 blocks
                // instead of passing through. At len 1.5 the step is 0.1.
                double sp = Math.min(len - 1.4, e.getValue() >= 2 ? 0.30 : 0.20);
                p.setDeltaMovement(to.scale(sp / len).x, yv, to.scale(sp / len).z);
            } else {
                p.setDeltaMovement(0, yv, 0);
            }
            // Without this the new velocity is not sent to the player's client.
            p.hurtMarked = true;
        }
    }
}
