package com.jalberen.legendarybosses.entity.boss;
import com.jalberen.legendarybosses.entity.DreadSkeletonEntity;
import com.jalberen.legendarybosses.entity.fx.NaeusFx;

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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;

/**
 * Boss with three phases (Duelist, General, Dread). Each special is a tick method that receives k,
 * the tick count into the move, and returns true once the move is finished.
 */
public class NaeusEntity extends AbstractLegendBoss implements GeoEntity, CinematicBoss {

    // ===================== Data ===================== //

    // Dust palettes for her effects.
    private static final DustParticleOptions VIOLET = new DustParticleOptions(new Vector3f(0.58F, 0.24F, 0.92F), 1.4F);
    private static final DustParticleOptions VIOLET_SMALL = new DustParticleOptions(new Vector3f(0.70F, 0.42F, 1.00F), 0.8F);
    private static final DustParticleOptions SHADOW = new DustParticleOptions(new Vector3f(0.08F, 0.03F, 0.14F), 1.8F);

    // ===================== Phases ===================== //

    public enum Phase {
        DUELIST,
        GENERAL,
        DREAD
    }

    // Cooldowns per move
    private final EnumMap<Move, Integer> moveCooldowns = new EnumMap<>(Move.class);
    /**
     * Set by a special when it ends, so a chosen follow-up runs next. Formation and Soul Prison
     * pick a lunge or the slash combo by distance.
     */
    private Move chainNext;
    private Vec3 moveAnchor;
    private float cinemaYaw;
    private final Set<LivingEntity> moveHits = new HashSet<>();
    /**
     * Tick at which the Dread reveal happened. The strike lands at strikeAt+5 and the move ends at
     * strikeAt+14.
     */
    private int strikeAt = -1;
    /**
     * Each entry is {start, end}, both snapped to the ground. The Phantom Cuts sequence walks them
     * in list order.
     */
    private final List<Vec3[]> cutLines = new ArrayList<>();

    // Summoning logic
    private int summonCooldown;
    /**
     * Used to aim ahead of the target: the volley leads by 18 times this vector and the cut centre
     * by 8 times.
     */
    private Vec3 targetVelocity = Vec3.ZERO;

    // ===================== Special effects state ===================== //
    // Timed effects (arrow rain, soul prisons, tear lines) that resolve over several ticks.

    private final List<Effect> effects = new ArrayList<>();
    private NaeusFx dfx;

    private boolean tickRaiseDead(ServerLevel level, LivingEntity target, int k) {
        // Written on every tick of the move, not only at k=0, so the summon cooldown stays at 1400
        // while the move runs.
        summonCooldown = 1400;
        // Fills up to eight minions, never below zero. With 3 alive, 5 are raised. It is
        // recomputed every tick, so the ring at k=30 follows the count at that tick.
        int n = Math.max(0, 8 - minionCount());
        if (k == 0) {
            anim("raise_dead");
            moveAnchor = position();
            cinemaYaw = getYRot();
            level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 2.0f, 0.5f);
        }
        lockYaw(cinemaYaw);
        if (k == 6) {
            pulse(1);
            Vec3 ahead = moveAnchor.add(facing(cinemaYaw).scale(1.0));
            dfx().cracks(new Vec3(ahead.x, groundY(level, ahead.x, ahead.z, ahead.y), ahead.z), 10, 2.0, 6.0, 40);
            level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 0.8f, 0.6f);
        }
        // Hands break the earth — the fx fire, then the minions follow them up:
        if (k == 8) {
            // minionSpot gives the same spots for the same i, n, anchor and yaw, so each hand
            // marks where a minion rises at k=30.
            for (int i = 0; i < n; i++) {
                Vec3 spot = minionSpot(level, i, n, 4.0, 7.5);
                dfx().boneHand(spot, cinemaYaw + random.nextInt(360), 0, 26);
            }
        }
        if (k > 8 && k < 30 && k % 5 == 0) {
            level.playSound(null, blockPosition(), SoundEvents.SKELETON_AMBIENT, SoundSource.HOSTILE, 1.5f,
                    0.5f);
        }

        if (k == 30) {
            for (int i = 0; i < n; i++) {
                raiseMinion(level, minionSpot(level, i, n, 4.0, 7.5),
                        i % 2 == 0 ? DreadSkeletonEntity.Role.ARCHER : DreadSkeletonEntity.Role.SWORDSMAN);
            }
            for (ServerPlayer p : getBossBarPlayers())
                p.displayClientMessage(Component.translatable("message.legendarybosses.naeus.rise")
                        .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), true);
        }
        // The move runs 12 ticks past the summon so the rise can play out.
        return k >= 42;
    }

    /** Spread positions in a ring around the move anchor, ground-snapped. */
    private Vec3 minionSpot(ServerLevel level, int i, int n, double inner, double outer) {
        // Even spacing of 2π/n. The 0.017 factor turns yaw degrees into roughly radians (π/180 ≈
        // 0.01745). Math.max stops a divide by zero when n is 0.
        double a = i * Math.PI * 2 / Math.max(1, n) + cinemaYaw * 0.017;
        // i*37%10 scatters the radius with no randomness: i=0,1,2,3 give 0, 0.7, 0.4, 0.1. With
        // inner 4 and outer 7.5, i=1 sits at 6.45.
        double dist = inner + (outer - inner) * ((i * 37 % 10) / 10.0);
        Vec3 p = moveAnchor.add(Math.cos(a) * dist, 0.0, Math.sin(a) * dist);
        return new Vec3(p.x, groundY(level, p.x, p.z, moveAnchor.y), p.z);
    }

    // -------- Special 2: Rapid Volley (k=6: her ARCHERS loose too) --------

    private boolean tickVolley(ServerLevel level, LivingEntity target, int k) {
        int n = getPhase() == Phase.DREAD ? 5 : 4;
        if (k == 0) {
            faceTowards(target);
            anim("command");
            moveAnchor = target.position();
            // Rain points spread around (and a little ahead of) the target:
            List<Vec3> marks = new ArrayList<>();
            // The first mark lands where the target is heading. If targetVelocity is zero it falls
            // on the target.
            marks.add(target.position().add(targetVelocity.scale(18.0)));
            for (int i = 1; i < n; i++) {
                double a = random.nextDouble() * Math.PI * 2;
                // Each axis draws its own radius of 2.5–5.5, so the marks scatter in a square band
                // rather than on a circle.
                marks.add(target.position().add(Math.cos(a) * (2.5 + random.nextDouble() * 3.0), 0,
                        Math.sin(a) * (2.5 + random.nextDouble() * 3.0)));
            }
            for (Vec3 m : marks) {
                Vec3 at = new Vec3(m.x, groundY(level, m.x, m.z, target.getY()), m.z);
                dfx().staticRing(at, 2.0f, 30, 0, 0.1f);
                effects.add(new ArrowRain(at, 26));
            }
            level.playSound(null, blockPosition(), SoundEvents.SKELETON_AMBIENT, SoundSource.HOSTILE, 2.0f, 0.4f);
        }
        if (k == 6) {
            for (ServerPlayer p : getBossBarPlayers())
                p.displayClientMessage(Component.translatable("message.legendarybosses.naeus.loose")
                        .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), true);
            // Only living archers owned by this boss, within 32 blocks of her box and with line of
            // sight, join the volley.
            for (DreadSkeletonEntity arch : level.getEntitiesOfClass(DreadSkeletonEntity.class, getBoundingBox().inflate(32),
                    s -> s.isAlive() && getUUID().equals(s.master())
                            && s.role() == DreadSkeletonEntity.Role.ARCHER)) {
                if (arch.hasLineOfSight(target)) {
                    arch.setTarget(target);
                    arch.performRangedAttack(target, 1.0f);
                }
            }
            level.playSound(null, blockPosition(), SoundEvents.ARROW_SHOOT, SoundSource.HOSTILE, 2.0f, 0.6f);
        }
        return k >= 32;
    }

    // -------- Special 3: Skeleton Formation (k=18: the line stands up; swordsmen close) --------

    private boolean tickFormation(ServerLevel level, LivingEntity target, int k) {
        summonCooldown = 1400;
        // Between 2 and 5 swordsmen. With 7 alive, 2 still rise, so the total can pass eight. With
        // none alive, 5 rise.
        int n = Math.min(5, Math.max(2, 8 - minionCount()));
        if (k == 0) {
            faceTowards(target);
            anim("command");
            Vec3 fwd = horizontal(target.position().subtract(position()));
            // Falls back to her own forward when the target is almost on top of her, so a
            // near-zero vector is never normalized.
            fwd = fwd.lengthSqr() < 1e-4 ? forward() : fwd.normalize();
            moveAnchor = target.position().add(fwd.scale(4.5)); // the line forms behind the target
            // Kept as a yaw so that k=18 rebuilds the same forward and side axes through facing().
            cinemaYaw = (float) (Math.toDegrees(Math.atan2(fwd.z, fwd.x)) - 90.0F);
            Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
            for (int i = 0; i < n; i++) {
                // Offsets are centred on the anchor, 1.6 apart. With n=5 they are -3.2, -1.6, 0,
                // 1.6, 3.2. With n=2 they are ±0.8.
                Vec3 spot = moveAnchor.add(side.scale((i - (n - 1) / 2.0) * 1.6));
                Vec3 at = new Vec3(spot.x, groundY(level, spot.x, spot.z, target.getY()), spot.z);
                // Hands face back toward the target and the boss.
                dfx().boneHand(at, cinemaYaw + 180.0F, 0, 20);
                tellParticles(level, ParticleTypes.SOUL, at.x, at.y + 0.2, at.z, 4, 0.3, 0.05, 0.3, 0.02);
            }
            level.playSound(null, target.blockPosition(), SoundEvents.SKELETON_AMBIENT, SoundSource.HOSTILE, 2.0f, 0.4f);
        }
        if (k == 18) {
            Vec3 fwd = facing(cinemaYaw);
            Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
            // Same offsets as the k=0 hands, so each swordsman stands where its hand appeared.
            for (int i = 0; i < n; i++)
                raiseMinion(level, moveAnchor.add(side.scale((i - (n - 1) / 2.0) * 1.6)),
                        DreadSkeletonEntity.Role.SWORDSMAN);
            for (ServerPlayer p : getBossBarPlayers())
                p.displayClientMessage(Component.translatable("message.legendarybosses.naeus.formation")
                        .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), true);
        }
        if (k == 22) {
            // Chain into a lunge from range, otherwise the slash combo.
            moveCooldowns.put(Move.LUNGE, 0);
            chainNext = distanceTo(target) > 4.0 ? Move.LUNGE : Move.SLASH_COMBO;
        }
        return k >= 22;
    }

    // -------- Special 4: Dread Phase (k=0: the AURA — once; k=14: the VANISH) --------

    private boolean tickDread(ServerLevel level, LivingEntity target, int k) {
        if (k == 0) {
            anim("taunt");
            level.playSound(null, blockPosition(), SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.HOSTILE, 1.5f,
                    0.6f);
            level.playSound(null, blockPosition(), SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.HOSTILE, 1.5f,
                    0.5f);
            for (ServerPlayer p : getBossBarPlayers()) { // only players within range
                if (p.distanceTo(this) < 48.0f) {
                    // 150 ticks of Darkness at amplifier 0, with particles and icon flags off.
                    p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 150, 0, false, false));
                    p.displayClientMessage(Component.translatable("message.legendarybosses.naeus.dread")
                            .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), true);
                }
            }
            dfx().ring(position(), 0.5f, 20.0f, 14, 2, 0.6f);
        }
        if (k == 14) {
            setInvisible(true);
            level.sendParticles(SHADOW, getX(), getY() + 1.0, getZ(), 30, 0.3, 0.8, 0.3, 0.0);
        }
        // Stalk the target unseen until close, then reappear and strike.
        if (k > 14 && moveAnchor == null) {
            if (k % 10 == 0)
                level.playSound(null, blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 2.0f,
                        0.5f + k / 200.0f);
            if (k % 3 == 0)
                level.sendParticles(SHADOW, getX(), getY() + 0.05, getZ(), 2, 0.2, 0.0, 0.2, 0.0);
            getNavigation().moveTo(target, 1.35);
            getLookControl().setLookAt(target, 30.0f, 30.0f);
            // Close enough, or the stalk has run too long:
            if (distanceTo(target) < 2.6 || k >= 100) {
                // The k>=100 cap forces the reveal even if she never gets within 2.6 blocks.
                getNavigation().stop();
                // Setting moveAnchor ends the stalk branch above and arms the strike and end
                // checks below.
                moveAnchor = position();
                faceTowards(target);
                setInvisible(false);
                anim("slash_right");
                level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 2.0f,
                        0.4f);
                // If the reveal is at k=40, the hit lands at 45 and the move ends at 54.
                strikeAt = k;
            }
        }
        if (moveAnchor != null && k == strikeAt + 5) {
            Vec3 chest = position().add(0.0, 1.2, 0.0);
            dfx().slashArc(chest, getYRot(), -18.0f, 3.0f, 10.0f, 170.0f, 3, 6, 0.7f);
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.HOSTILE, 1.5f,
                    0.5f);
            // The pulse plays only if the cone hit something.
            if (!coneStrike(3.8, 80, 1.6f, 1.0, 0.4).isEmpty())
                pulse(2);
        }
        return moveAnchor != null && k >= strikeAt + 14;
    }

    // -------- Special 5: Soul Prison (k=0: the pen; k=10: the herding blink; k=14: the rush) --------

    private boolean tickSoulPrison(ServerLevel level, LivingEntity target, int k) {
        float radius = 7.0f;
        if (k == 0) {
            faceTowards(target);
            anim("command");
            Vec3 center = new Vec3(target.getX(), groundY(level, target.getX(), target.getZ(), target.getY()),
                    target.getZ());
            moveAnchor = center;
            dfx().soulFireRing(center, radius, 160);
            dfx().staticRing(center, radius, 160, 1, 0.15f);
            // Lasts 160 ticks, the same as both ring visuals, so the fence and its fire vanish
            // together.
            effects.add(new SoulPrison(center, radius, 160));
            level.playSound(null, BlockPos.containing(center), SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 2.0f, 0.4f);
            level.playSound(null, BlockPos.containing(center), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE,
                    2.0f, 0.4f);
        }
        // She stands outside her own pen: blink inside it.
        if (k == 10 && horizontal(position().subtract(moveAnchor)).length() > radius - 1.0) {
            // She lands 5 blocks from the centre on her own bearing. The distance check above
            // (more than 6) ensures the vector being normalized is not zero.
            Vec3 in = moveAnchor.add(horizontal(position().subtract(moveAnchor)).normalize().scale(radius - 2.0));
            // Called before and after the blink, so there is one burst at the spot she left and
            // one where she lands.
            groundBurst(level, position(), 10);
            blinkTo(level, in);
            groundBurst(level, position(), 10);
            dfx().soulFlames(position(), 5, 1.2, 10);
            level.playSound(null, blockPosition(), SoundEvents.SOUL_SAND_BREAK, SoundSource.HOSTILE, 2.0f, 0.5f);
        }
        if (k == 14) {
            // Both cooldowns are cleared so either chained move can start.
            moveCooldowns.put(Move.SLASH_COMBO, 0);
            moveCooldowns.put(Move.LUNGE, 0);
            chainNext = distanceTo(target) > 4.5 ? Move.LUNGE : Move.SLASH_COMBO;
        }
        return k >= 14;
    }

    // -------- Special 6: Sky Execution (k=18: lightning on the blade; k=40: she locks;
    //                                     k=45: the slam and three tear lines) --------

    private boolean tickExecution(ServerLevel level, LivingEntity target, int k) {
        if (k == 0) {
            faceTowards(target);
            anim("sky");
            cinemaYaw = getYRot();
            level.playSound(null, blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2.0f, 0.5f);
        }
        // She tracks the target until k=40, then the lanes freeze. That leaves 5 ticks to step out
        // before the slam at k=45.
        if (k < 40) {
            faceTowards(target);
            cinemaYaw = getYRot();
        }
        if (k == 18) {
            Vec3 tip = position().add(0.0, 4.2, 0.0);
            lightning(level, tip, true);
            pulse(2);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, tip.x, tip.y, tip.z, 30, 0.3, 0.5, 0.3, 0.3);
        }
        // Tell the three lanes the tear lines will run along:
        if (k > 18 && k < 40 && k % 2 == 0) {
            Vec3 tip = position().add(0.0, 3.8, 0.0);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, tip.x, tip.y, tip.z, 4, 0.2, 0.6, 0.2, 0.1);
            level.sendParticles(VIOLET, tip.x, tip.y, tip.z, 3, 0.2, 0.6, 0.2, 0.0);
            for (double spread : new double[]{-40.0, 0.0, 40.0}) {
                Vec3 dir = facing(cinemaYaw + spread);
                // Lane marks every 2 blocks from 2 to 20, along the same three headings the tear
                // lines use.
                for (int i = 2; i < 22; i += 2) {
                    Vec3 p = position().add(dir.scale(i));
                    tellParticles(level, VIOLET_SMALL, p.x, groundY(level, p.x, p.z, getY()) + 0.15, p.z, 1, 0.2, 0.0,
                            0.2, 0.0);
                }
            }
        }
        if (k == 40) {
            lockYaw(cinemaYaw);
            anim("execute");
        }
        if (k == 45) {
            pulse(3);
            Vec3 ground = new Vec3(getX(), groundY(level, getX(), getZ(), getY()), getZ());
            level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.0f,
                    0.5f);
            level.playSound(null, blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 1.5f, 0.8f);
            dfx().ring(ground, 0.5f, 6.0f, 8, 0, 0.5f);
            dfx().cracks(ground, 12, 2.0, 5.0, 40);
            // Only victims for whom strike returns true are knocked back.
            for (LivingEntity v : victims(getBoundingBox().inflate(3.5, 2.0, 3.5))) {
                if (strike(v, 1.2f))
                    knock(v, horizontal(v.position().subtract(position())), 1.0, 0.6);
            }
            for (double spread : new double[]{-40.0, 0.0, 40.0})
                effects.add(new TearLine(ground, facing(cinemaYaw + spread), 22));
        }
        return k >= 66;
    }

    // -------- Special 7: Phantom Cuts (k=0: lines; k=18: the sink; k=20+3i: the appearing cuts;
    //                                     k=sheath: the return; k=sheath+5: the iai) --------

    private boolean tickPhantomCuts(ServerLevel level, LivingEntity target, int k) {
        // More cuts in later phases. The timing of the whole move stretches with the count.
        int cuts = switch (getPhase()) {
            case DUELIST -> 3;
            case GENERAL -> 4;
            case DREAD -> 5;
        };
        int tell = 18;
        int first = tell + 2;
        // sheath = 20 + 3·cuts. With 3 cuts, the return is at k=29, the hit at 34 and the end at
        // 47. With 5 cuts they are 35, 40 and 53.
        int sheath = first + cuts * 3;
        if (k == 0) {
            faceTowards(target);
            anim("iai");
            cutLines.clear();
            Vec3 c = target.position().add(targetVelocity.scale(8.0));
            double base = random.nextDouble() * 180.0;
            for (int i = 0; i < cuts; i++) {
                // Headings are spread over 180° rather than 360°, because a line covers both
                // directions. Each gets up to ±10° jitter.
                Vec3 dir = facing(base + i * 180.0 / cuts + (random.nextDouble() - 0.5) * 20.0);
                // Each line is 11 blocks long, centred on the led point.
                Vec3 a = c.subtract(dir.scale(5.5));
                Vec3 b = c.add(dir.scale(5.5));
                // Alternate ends so each cut starts where the last one finished:
                if (i % 2 == 1) {
                    Vec3 swap = a;
                    a = b;
                    b = swap;
                }
                cutLines.add(new Vec3[]{new Vec3(a.x, groundY(level, a.x, a.z, c.y), a.z),
                        new Vec3(b.x, groundY(level, b.x, b.z, c.y), b.z)});
            }
            level.playSound(null, blockPosition(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.HOSTILE,
                    1.5f, 0.5f);
            level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 1.5f, 0.5f);
        }
        if (k < tell && k % 2 == 0) {
            for (Vec3[] line : cutLines) {
                Vec3 d = line[1].subtract(line[0]);
                // 0.07 steps give 15 points from 0 to about 0.98. The exact end is not drawn.
                for (double f = 0.0; f <= 1.0; f += 0.07) {
                    Vec3 p = line[0].add(d.scale(f));
                    tellParticles(level, VIOLET_SMALL, p.x, p.y + 0.15, p.z, 1, 0.03, 0.0, 0.03, 0.0);
                }
            }
        }
        if (k == tell)
            sink(level);
        for (int i = 0; i < cuts; i++) {
            // Cut i shows at k=20+3i, and she teleports to that line's end, which the next cut
            // starts from.
            if (k == first + i * 3) {
                Vec3[] line = cutLines.get(i);
                dfx().cut(line[0].add(0.0, 1.1, 0.0), line[1].add(0.0, 1.1, 0.0), 0.12f, 2);
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, line[1].x, line[1].y + 1.0, line[1].z, 6, 0.2, 0.4,
                        0.2, 0.02);
                level.playSound(null, BlockPos.containing(line[1]), SoundEvents.PLAYER_ATTACK_SWEEP,
                        SoundSource.HOSTILE, 1.5f, 1.3f + i * 0.1f);
                teleportTo(line[1].x, line[1].y, line[1].z);
            }
        }
        if (k == sheath) {
            Vec3[] last = cutLines.get(cuts - 1);
            blinkTo(level, last[1]);
            rise(level);
            faceTowards(target);
            anim("iai_cut");
            level.playSound(null, blockPosition(), SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.HOSTILE, 2.0f,
                    1.6f);
        }
        // Every line lands at once; each victim is hit at most once per move.
        if (k == sheath + 5) {
            pulse(2);
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.HOSTILE, 2.0f, 0.6f);
            level.playSound(null, blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 1.0f, 0.5f);
            for (Vec3[] line : cutLines) {
                Vec3 a = line[0].add(0.0, 1.1, 0.0);
                Vec3 b = line[1].add(0.0, 1.1, 0.0);
                dfx().cut(a, b, 0.55f, 4);
                dfx().sparks(a.add(b).scale(0.5), 6, 1.6, 6);
                // The box is a broad prefilter. The 1.2-block distance to the segment decides the
                // hit.
                for (LivingEntity v : victims(new AABB(a, b).inflate(1.5, 2.0, 1.5))) {
                    Vec3 at = v.position().add(0.0, 1.1, 0.0);
                    // add() returns false for anyone already struck, so a victim near two crossing
                    // lines takes only one hit.
                    if (distanceToSegment(at, a, b) < 1.2 && moveHits.add(v)) {
                        strike(v, 1.3f);
                        // Slowness at amplifier 1 for 30 ticks.
                        v.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 1, false, false));
                    }
                }
            }
        }
        return k >= sheath + 18;
    }
}
