package com.jalberen.legendarybosses.entity.boss;
import com.jalberen.legendarybosses.entity.fx.HerobrineFx;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

public class HerobrineEntity extends AbstractLegendBoss implements GeoEntity, CinematicBoss {

    /** Combat phase ladder. */
    public enum Phase {
        /**
         * Ordinals are used directly as the effect phase index and in tickShockwave's ring count
         * (ordinal + 1), so reordering constants changes behaviour.
         */
        BASE,
        PHASE_1,
        PHASE_2
    }

    private final LegendExecution execution = new LegendExecution(this, LegendExecution.Tier.HEROBRINE);
    /**
     * Start and end of the current duel pass, valid only from that pass's t 0.
     */
    private final Vec3[] duelLine = new Vec3[2];
    private double duelAngle;
    private boolean clashed;
    private boolean duelBroke;
    /** Tick a marker fired in the current move (-1 = not yet); lets moves time shockwaves. */
    private int markerTick = -1;
    /** Anchor point for a move's ground shockwave, set during its windup. */
    private Vec3 moveAnchor;
    /** Timed effects such as ground shockwave rings. */
    private final List<Effect> effects = new ArrayList<>();

    private boolean tickDuel(ServerLevel level, LivingEntity target, int k) {
        int phase = getPhase().ordinal();
        // Five passes of 16 ticks each, so the dashes fill k 0–79. In each pass, t 0 lays out the
        // line, t 1–9 is the planted windup, t 10 is the slash and t 11–15 idle.
        int dashesEnd = 5 * 16;
        if (k == 0) {
            faceTowards(target);
            anim("roar");
            cinema(true);
            pulse(1);
            HerobrineFx.eyeFlare(level, this, phase, 1.6f, 30);
            HerobrineFx.rays(level, this, phase, 20);
            level.playSound(null, blockPosition(), SoundEvents.WITHER_AMBIENT,
                SoundSource.HOSTILE, 1.6f, 0.6f);
            // The angle points from the target toward the boss, so the first pass starts on his
            // own side of the target.
            duelAngle = Math.atan2(getZ() - target.getZ(), getX() - target.getX());
            clashed = false;
        }

        if (k < dashesEnd) {
            int dash = k / 16;
            int t = k % 16;
            if (t == 0) {
                // lay out this pass's line through the target, turning it for each later pass
                if (dash > 0) duelAngle += Math.toRadians(130 + random.nextDouble() * 50);
                Vec3 out = new Vec3(Math.cos(duelAngle), 0, Math.sin(duelAngle));
                double gy = groundY(level, target.getX(), target.getZ(), target.getY());
                Vec3 through = new Vec3(target.getX(), gy, target.getZ());
                // The line is 13 blocks long, centred on the target's ground point.
                Vec3 from = through.add(out.scale(6.5));
                Vec3 to = through.subtract(out.scale(6.5));
                blinkTo(level, from);
                // Stores the actual position, since the blink may not have reached from.
                duelLine[0] = position();
                duelLine[1] = new Vec3(to.x, groundY(level, to.x, to.z, gy), to.z);
                facePoint(duelLine[1]);
                anim("windup");
                HerobrineFx.crack(level, duelLine[0].add(0, 0.05, 0), duelLine[1].add(0, 0.05, 0),
                    phase, 0.5f, 18);
                level.playSound(null, BlockPos.containing(through), SoundEvents.DEEPSLATE_BREAK,
                    SoundSource.HOSTILE, 1.6f, 0.6f + dash * 0.1f);
            }
            if (t < 10) {
                // planted windup, facing along the line
                setDeltaMovement(0, getDeltaMovement().y, 0);
                facePoint(duelLine[1]);
                return false;
            }
            if (t == 10) {
                Vec3 from = duelLine[0];
                Vec3 to = duelLine[1];
                anim(dash % 2 == 0 ? "slash_right" : "slash_left");
                // instant blink-slash along the line, meeting the player mid-crossing
                Vec3 dir = horizontal(to.subtract(from)).normalize();
                // If the far end can't be reached, he tries three quarters of the way along. If
                // both fail he stays put, and the hit segment shrinks to a point.
                if (!blinkTo(level, to)) blinkTo(level, from.lerp(to, 0.75));
                facePoint(to.add(dir));
                HerobrineFx.blink(level, this, from, position(), phase);
                HerobrineFx.streak(level, from.add(0, 1.1, 0), position().add(0, 1.1, 0), phase, 0.35f, 10);
                HerobrineFx.slash(level, from.lerp(position(), 0.5).add(0, 1.1, 0), dir, phase,
                    dash % 2 == 0 ? 20f : -20f, 3.0f, 1.0f, -60f, 60f);
                level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                    SoundSource.HOSTILE, 1.8f, 0.6f);
                level.playSound(null, blockPosition(), SoundEvents.TRIDENT_RIPTIDE_1.value(),
                    SoundSource.HOSTILE, 1.2f, 1.4f);
                pulse(1);
                Vec3 a = from.add(0, 0.9, 0);
                Vec3 b = position().add(0, 0.9, 0);
                for (LivingEntity v : victims(new AABB(a, b)
                        .inflate(2.0))) {
                    Vec3 c = v.position().add(0, v.getBbHeight() * 0.5, 0);
                    Vec3 ab = b.subtract(a);
                    // Projects the victim's mid-body onto segment a–b, with s clamped to 0..1 so
                    // the nearest point stays on the segment. The 1e-6 floor avoids dividing by
                    // zero when both blinks left the boss where he started.
                    double s = Mth.clamp(c.subtract(a).dot(ab) / Math.max(1e-6, ab.lengthSqr()),
                        0, 1);
                    // A hit needs the victim within 1.6 plus half its width of the slash line. The
                    // inflated box above only gathers candidates.
                    if (a.add(ab.scale(s)).distanceTo(c) <= 1.6 + v.getBbWidth() * 0.5
                            && strike(v, 1.1f)) {
                        // Knockback is sideways, perpendicular to the slash, away from whichever
                        // side of the line the victim stands on.
                        knock(v, new Vec3(-dir.z, 0, dir.x).scale(
                            c.subtract(a).dot(new Vec3(-dir.z, 0, dir.x)) < 0 ? -1 : 1), 0.9, 0.4);
                    }
                }
            }
            return false;
        }

        // c counts ticks after the dashes: c 0 sets up the slam, c 1–21 holds, c 22 slams, and the
        // duel ends at c 32 (k 112).
        int c = k - dashesEnd;
        if (c == 0) {
            // blink beside the target and raise for the slam
            Vec3 toTarget = horizontal(position().subtract(target.position()));
            // If he stands on the target, he falls back to 2.6 blocks behind his own facing.
            Vec3 spot = target.position().add((toTarget.lengthSqr() < 1e-4
                ? forward().scale(-1) : toTarget.normalize()).scale(2.6));
            Vec3 from = position();
            if (blinkTo(level, spot)) HerobrineFx.blink(level, this, from, position(), phase);
            faceTowards(target);
            anim("slam_raise");
            HerobrineFx.eyeFlare(level, this, phase, 2.0f, 22);
            Vec3 land = position().add(forward().scale(2.0));
            moveAnchor = new Vec3(land.x, groundY(level, land.x, land.z, getY()), land.z);
            HerobrineFx.zone(level, this, moveAnchor, phase, 3.2f, 22, 0.6f);
            level.playSound(null, blockPosition(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(),
                SoundSource.HOSTILE, 2.0f, 0.5f);
        }
        if (c < 22) {
            setDeltaMovement(0, getDeltaMovement().y, 0);
            faceTowards(target);
            // Any tick of the 22-tick hold with clashed set ends the duel at once with duelBroke
            // set, so the slam never fires.
            if (clashed) {
                // the clash: push everyone nearby away and end the duel early
                Vec3 at = position().add(forward().scale(0.9)).add(0, 1.6, 0);
                HerobrineFx.flare(level, at, phase, 2.4f, 10);
                HerobrineFx.sparks(level, at, phase, 40, 0.5f, 0.7f);
                HerobrineFx.burst(level, at, phase, 2.5f);
                level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND,
                    SoundSource.HOSTILE, 2.0f, 1.2f);
                level.playSound(null, blockPosition(), SoundEvents.SHIELD_BREAK,
                    SoundSource.HOSTILE, 2.0f, 0.6f);
                pulse(1);
                for (LivingEntity v : victims(getBoundingBox().inflate(4.0))) {
                    Vec3 out = horizontal(v.position().subtract(position()));
                    knock(v, out.lengthSqr() < 1e-4 ? forward() : out, 0.8, 0.3);
                }
                cinema(false);
                duelBroke = true;
                return true;
            }
            return false;
        }
        if (c == 22) {
            anim("slam_down");
            cinema(false);
            pulse(1);
            level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 2.0f, 0.6f);
            HerobrineFx.burst(level, moveAnchor, phase, 3.2f);
            HerobrineFx.shock(level, moveAnchor, phase, 0.8f, 5.2f);
            for (LivingEntity v : victims(new AABB(moveAnchor, moveAnchor)
                    .inflate(3.2, 3.0, 3.2))) {
                Vec3 out = horizontal(v.position().subtract(moveAnchor));
                // The query box is square, and this check makes the hit area a circle of radius
                // 3.2.
                if (out.length() <= 3.2 && strike(v, 1.8f)) {
                    knock(v, out.lengthSqr() < 1e-4 ? forward() : out, 1.4, 0.7);
                }
            }
        }
        // True 10 ticks after the slam.
        return c >= 10 + 22;
    }

    private boolean tickBroken(ServerLevel level, int k) {
        int phase = getPhase().ordinal();
        if (k == 0) {
            anim("broken");
            execution.open();
            pulse(1);
            Vec3 ground = new Vec3(getX(), groundY(level, getX(), getZ(), getY()), getZ());
            HerobrineFx.zone(level, this, ground, phase, 1.6f, execution.tier.window, 0.3f);
            level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND,
                SoundSource.HOSTILE, 1.0f, 1.6f);
        }
        setDeltaMovement(0, getDeltaMovement().y, 0);
        if (k % 5 == 0) HerobrineFx.embers(level, position().add(0, 1.0, 0),
            phase, 3, 0.4f, 0.05f);
        // The stun lasts exactly the tier's window, the same length as the ground zone shown at k
        // 0.
        return k >= execution.tier.window;
    }

    private boolean tickExecuted(ServerLevel level, int k) {
        int phase = getPhase().ordinal();
        // The execution is advanced before anything else each tick, so step reflects this tick.
        LegendExecution.Step step = execution.tick(level, k);
        Vec3 chest = position().add(0, 1.3, 0);
        if (k == 0) {
            anim("executed");
            cinema(true);
            pulse(1);
            level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND,
                SoundSource.HOSTILE, 1.6f, 0.5f);
            level.playSound(null, blockPosition(), SoundEvents.WITHER_HURT,
                SoundSource.HOSTILE, 1.6f, 0.6f);
            level.playSound(null, blockPosition(), SoundEvents.ITEM_BREAK,
                SoundSource.HOSTILE, 2.0f, 0.4f);
            HerobrineFx.slash(level, chest, execution.away(), phase, 35f, 2.6f, 1.2f,
                -110f, 110f);
            HerobrineFx.flare(level, chest, phase, 2.6f, 8);
            HerobrineFx.sparks(level, chest, phase, 40, 0.6f, 0.8f);
        }
        if (step == LegendExecution.Step.LANDED) {
            Vec3 ground = new Vec3(getX(), groundY(level, getX(), getZ(), getY()), getZ());
            pulse(1);
            HerobrineFx.burst(level, ground, phase, 3.5f);
            HerobrineFx.shock(level, ground, phase, 0.7f, 6.0f);
        }
        if (k == 28) cinema(false); // he picks himself up before the stun ends
        if (step == LegendExecution.Step.DOWN && k % 4 == 0) {
            HerobrineFx.embers(level, position().add(0, 0.6, 0), phase, 3, 0.5f, 0.05f);
        }
        if (k == 46) {
            HerobrineFx.shock(level, new Vec3(getX(),
                groundY(level, getX(), getZ(), getY()), getZ()), phase, 0.9f, 5.0f, 1.2f);
            execution.retaliate(level, 5.0, this::canHarm);
        }
        // The retaliation at k 46 is the last tick of the move.
        return k >= 46;
    }

    /**
     * Slash combo: alternating slashes, ending in a spinning finisher when a
     * third hit is thrown.
     */
    private boolean tickSlashCombo(ServerLevel level, LivingEntity target, int k) {
        Phase phase = getPhase();
        // Hit count and spacing depend on phase. BASE swings twice 14 apart, PHASE_1 three times
        // 14 apart, PHASE_2 three times 12 apart. Only three-hit combos reach step 2, the
        // finisher.
        int gap = phase == Phase.PHASE_2 ? 12 : 14;
        int hits = phase == Phase.BASE ? 2 : 3;
        int step = k / gap;
        int local = k % gap;
        // After the last swing it waits 4 more ticks, ending at k 46 in PHASE_1 and k 40 in
        // PHASE_2.
        if (step >= hits) return k >= hits * gap + 4;
        boolean finisher = step == 2;
        boolean rightHand = step % 2 == 0;
        if (local == 0) {
            // turn in and close the gap before each swing
            turnToward(target, 45f);
            anim(finisher ? "spin" : rightHand ? "slash_right" : "slash_left");
            if (distanceTo(target) > 2.2f) lungeToward(target, 0.6);
        } else if (local < (finisher ? 9 : 6)) {
            // light seek through the wind-up, latched off once the blade's out
            turnToward(target, 20f);
        }
        if (finisher && local == 9) {
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.HOSTILE, 1.3f, 0.6f);
            level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(),
                SoundSource.HOSTILE, 1.5f, 0.8f);
            slashArc(level, 3.2, 0, 360, 1.0);
            coneStrike(4.6, 180, 1.1f, 1.3, 0.45);
        } else if (!finisher && local == 6) {
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.HOSTILE, 1.2f, rightHand ? 0.9f : 1.1f);
            slashArc(level, 2.6, rightHand ? -75 : 75, rightHand ? 75 : -75, 1.1);
            coneStrike(3.8, 65, 0.8f, 0.5, 0.2);
        }
        return false;
    }

    /** Shadow Step: a short dash, blinking closer if the target is still far away. */
    private boolean tickShadowStep(ServerLevel level, LivingEntity target, int k) {
        if (k == 0) {
            faceTowards(target);
            anim("dash");
            lunge(0.5);
        }
        if (k == 3) {
            Vec3 toTarget = horizontal(target.position().subtract(position()));
            double dist = toTarget.length();
            // Blinks to 3.5 blocks short of the target; from 10 blocks away he moves 6.5.
            if (dist > 4.0) {
                blinkTo(level, position().add(toTarget.normalize().scale(dist - 3.5)));
            }
            // mid-dash he turns back on the player
            faceTowards(target);
        }
        return k >= 9;
    }

    /**
     * Phantom rush: blinks around the player, slashing after each blink; the
     * last blink ends in a rising slash with heavier knockback.
     */
    private boolean tickPhantomRush(ServerLevel level, LivingEntity target, int k) {
        int blinks = getPhase() == Phase.PHASE_2 ? 4 : 3;
        int start = 14;
        int gap = 12;
        if (k == 0) {
            faceTowards(target);
            anim("windup");
            eyeFlash(level);
            level.playSound(null, blockPosition(), SoundEvents.ENDERMAN_STARE,
                SoundSource.HOSTILE, 0.8f, 0.6f);
        }
        if (k < start) {
            // track the player until the first blink
            faceTowards(target);
            return false;
        }
        int i = (k - start) / gap;
        int local = (k - start) % gap;
        // Ends 6 ticks after the last blink window, at k 50 with three blinks or k 62 with four.
        if (i >= blinks) return k >= start + blinks * gap + 6;
        boolean last = i == blinks - 1;
        if (local == 0) {
            // rotate the arrival point around the player every blink
            double[] offsets = {180, 90, -90, 0};
            double yaw = target.getYRot() + offsets[i % offsets.length] + (random.nextDouble() - 0.5) * 30;
            Vec3 dest = target.position().add(facing(yaw).scale(2.3));
            if (!blinkTo(level, dest)) {
                // The fallback lands 2 blocks from the target on the side he currently occupies.
                blinkTo(level, target.position().add(horizontal(
                    position().subtract(target.position())).normalize().scale(2.0)));
            }
            faceTowards(target);
            anim(last ? "rising_slash" : i % 2 == 0 ? "slash_right" : "slash_left");
        }
        if (local == 6) {
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.HOSTILE, 1.2f, 1.3f);
            slashArc(level, 2.4, i % 2 == 0 ? -70 : 70, i % 2 == 0 ? 70 : -70, 1.1);
            coneStrike(3.6, 75, last ? 0.9f : 0.6f, last ? 0.6 : 0.3, last ? 1.1 : 0.15);
            if (last) {
                // the finishing blink ends in a heavy knockback strike
                level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_KNOCKBACK,
                    SoundSource.HOSTILE, 1.3f, 0.7f);
                HerobrineFx.sparks(level, target.position().add(0, 1, 0), getPhase().ordinal(), 22, 0.3f, 0.4f);
            }
        }
        return false;
    }

    /** Ground Collapse: a heavy leap that shakes the ground with shockwave rings. */
    private boolean tickShockwave(ServerLevel level, LivingEntity target, int k) {
        // Ring count is 1, 2 or 3 by phase. The landing makes the first ring and each stomp adds
        // one.
        int rings = getPhase().ordinal() + 1;
        if (k == 0) {
            faceTowards(target);
            anim("leap");
            setDeltaMovement(0, 0.75, 0);
            hasImpulse = true;
            level.playSound(null, blockPosition(), SoundEvents.ENDER_DRAGON_FLAP,
                SoundSource.HOSTILE, 1.5f, 0.7f);
            HerobrineFx.dust(level, position(), 10, 0.7f, 0.55f);
        }
        // markerTick must be -1 when the move starts, or the leap and landing are skipped.
        if (markerTick < 0) {
            // Landing isn't checked until k 5, so the leap has time to leave the ground. k 40
            // forces it if he never lands.
            if ((k >= 5 && onGround()) || k >= 40) {
                markerTick = k;
                anim("land_heavy");
                slamImpact(level, 2.5, 0.8f);
                effects.add(new Ring(position(), 0.6, 14, 0.7f));
            }
            return false;
        }
        int since = k - markerTick;
        // Stomps every 12 ticks after landing; in PHASE_2 they come at 12 and 24, each ring 0.1
        // wider.
        if (since > 0 && since % 12 == 0 && since / 12 < rings) {
            anim("stomp");
            level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 1.0f, 1.2f);
            HerobrineFx.burst(level, position(), getPhase().ordinal(), 1.6f);
            effects.add(new Ring(position(), 0.6 + 0.1 * (since / 12), 14, 0.7f));
        }
        // Ends 10 ticks after the last stomp, or 10 ticks after landing in BASE.
        return since >= (rings - 1) * 12 + 10;
    }

    /** Rising dragon: an uppercut that launches the player, a chase into the air, then a dive and slam. */
    private boolean tickRisingDragon(ServerLevel level, LivingEntity target, int k) {
        int jump = 12; // start of the airborne chase
        int spike = 24; // the dive back down
        if (k == 0) {
            faceTowards(target);
            anim("dragon_ready");
            eyeFlash(level);
            level.playSound(null, blockPosition(), SoundEvents.EVOKER_PREPARE_ATTACK,
                SoundSource.HOSTILE, 1.0f, 1.4f);
        }
        if (k < 8) faceTowards(target);
        if (k == 8) {
            // committed strike: he materialises at melee range, drives up through
            // the player, and sends them flying
            Vec3 toBoss = horizontal(position().subtract(target.position()));
            // Arrives 1.4 blocks from the target on his own side, or behind his facing if they
            // overlap.
            Vec3 offset = toBoss.lengthSqr() < 1e-4 ? forward().scale(-1) : toBoss.normalize();
            blinkTo(level, target.position().add(offset.scale(1.4)));
            faceTowards(target);
            anim("rising_dragon");
            strike(target, 0.8f);
            target.setDeltaMovement(0, 1.3, 0);
            // Flags the new velocity so it is sent to the target's client.
            target.hurtMarked = true;
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_KNOCKBACK,
                SoundSource.HOSTILE, 1.3f, 0.7f);
            HerobrineFx.dust(level, target.position(), 10, 0.6f, 0.55f);
            // the uppercut raking the air in front of him
            HerobrineFx.slash(level, position().add(0, 1.1, 0), forward(), getPhase().ordinal(),
                90f, 3.0f, 1.5f, -55f, 125f);
            HerobrineFx.sparks(level, target.position().add(0, 1, 0), getPhase().ordinal(), 18, 0.4f, 0.45f);
        }
        if (k > 8 && k < jump) faceTowards(target);
        if (k >= jump && k < spike) {
            if (k == jump) {
                // no gravity while he steers
                setNoGravity(true);
                level.playSound(null, blockPosition(), SoundEvents.ENDER_DRAGON_FLAP,
                    SoundSource.HOSTILE, 1.2f, 1.2f);
                HerobrineFx.dust(level, position(), 8, 0.6f, 0.5f);
            }
            // steer to a point above the player, with a capped pull
            Vec3 toAbove = target.position().add(0, 2.4, 0).subtract(position());
            // Pull is 0.38 of the gap, capped at 1.8 per tick. From 10 blocks away that is 1.8;
            // from 2 blocks, 0.76.
            Vec3 velocity = toAbove.scale(0.38);
            if (velocity.length() > 1.8) velocity = velocity.normalize().scale(1.8);
            setDeltaMovement(velocity);
            hasImpulse = true;
            // Cleared every steering tick so the airborne chase builds no fall distance.
            fallDistance = 0;
            faceTowards(target);  // never drift off the player
            HerobrineFx.sparks(level, position().add(0, 0.9, 0), getPhase().ordinal(), 4, 0.4f, 0.08f);
        }
        if (k == spike) {
            anim("dragon_dive");
            strike(target, 0.6f);
            target.setDeltaMovement(0, -2.4, 0);
            target.hurtMarked = true;
            // Gravity comes back here. The steering loop is the only place it is turned off.
            setNoGravity(false);
            setDeltaMovement(0, -2.6, 0);
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_CRIT,
                SoundSource.HOSTILE, 1.4f, 0.6f);
            HerobrineFx.slash(level, position().add(0, 0.6, 0), forward(), getPhase().ordinal(),
                90f, 2.8f, 1.5f, 125f, -35f);
        }
        // the slam: on landing after the dive, or after 30 ticks at the latest
        if (k > spike && markerTick < 0 && (onGround() || k >= spike + 30)) {
            markerTick = k;
            anim("land_heavy");
            slamImpact(level, 3.8, 0.9f);
            effects.add(new Ring(position(), 0.8, 7, 0.3f));
        }
        // Ends 14 ticks after the slam. Since the slam is forced at k 54 at the latest, the move
        // ends by k 68.
        return markerTick >= 0 && k >= markerTick + 14;
    }

}
