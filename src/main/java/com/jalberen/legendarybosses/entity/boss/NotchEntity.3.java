package com.jalberen.legendarybosses.entity.boss;
import com.jalberen.legendarybosses.entity.fx.NotchFx;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

public class NotchEntity extends AbstractLegendBoss implements GeoEntity, CinematicBoss {

    public enum Phase { CREATOR, ARCHITECT, CREATIVE }

    private Move chainNext;

    private final LegendExecution execution = new LegendExecution(this,
            LegendExecution.Tier.NOTCH);

    private int    moveTick;
    private Vec3   moveAnchor;
    private Vec3   moveDest;
    private Vec3   moveDir;
    private int    creativeShieldTicks;
    private final List<Effect> effects = new ArrayList<>();
    private NotchFx nfx;
    private Vec3   targetVelocity = Vec3.ZERO;

    /**
     * Runs its action once, on the first tick its age reaches delay, and reports done on that same
     * tick.
     */
    private static final class Later extends Effect {
        private final int delay; private final Runnable action;
        Later(int delay, Runnable action) { this.delay = delay; this.action = action; }
        @Override boolean tick(ServerLevel level) {
            if (age >= delay) { action.run(); return true; }
            return false;
        }
    }

    private void doomShot(ServerLevel level, Vec3 muzzle, Vec3 land, double radius, float multiplier) {
        // Half a block up puts the landing point at the block's centre.
        Vec3 at = land.add(0, 0.5, 0);
        nfx().thrownBlock(Blocks.TNT.defaultBlockState(), muzzle, at, 4.0, 12, 0.9f);
        nfx().groundSquare(land, (float) radius, NotchFx.GOLD, 0.14f, 24);
        // The 12-tick delay matches the thrown block's 12-tick flight, so the blast fires as the
        // TNT lands.
        later(12, () -> {
            nfx().tnt(at, 10);
            effects.add(new TntBlast(at, 10, radius, multiplier));
        });
        level.sendParticles(ParticleTypes.EXPLOSION, muzzle.x, muzzle.y, muzzle.z, 1, 0, 0, 0, 0);
        level.playSound(null, BlockPos.containing(muzzle), SoundEvents.DISPENSER_LAUNCH,
                SoundSource.HOSTILE, 2.0f, 0.6f);
        level.playSound(null, BlockPos.containing(muzzle), SoundEvents.TNT_PRIMED,
                SoundSource.HOSTILE, 1.2f, 1.0f);
    }

    private boolean tickBroken(ServerLevel level, int k) {
        if (k == 0) {
            anim("broken");
            execution.open();
            creativeShieldTicks = 0;
            setNoGravity(false);
            pulse(2);
            Vec3 ground = onGround(level, position());
            nfx().groundSquare(ground, 1.6f, NotchFx.GOLD, 0.10f, execution.tier.window);
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_BREATH,
                    SoundSource.HOSTILE, 1.5f, 0.6f);
        }
        // Horizontal motion is zeroed but vertical motion is kept, so the gravity restored above
        // still pulls Notch down.
        setDeltaMovement(0, getDeltaMovement().y, 0);
        if (k % 4 == 0) level.sendParticles(ParticleTypes.SMOKE,
                getX(), getY() + 1.6, getZ(), 2, 0.3, 0.2, 0.3, 0.01);
        if (k % 12 == 6) nfx().sparks(position().add(0, 1.0, 0), 4, 0.6, 8);
        // The stun lasts the tier's window, the same lifetime given to the ground square.
        return k >= execution.tier.window;
    }

    private boolean tickExecuted(ServerLevel level, int k) {
        LegendExecution.Step step = execution.tick(level, k);
        Vec3 chest = position().add(0, 1.2, 0);
        if (k == 0) {
            anim("executed");
            cinema(true);
            pulse(3);
            level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND,
                    SoundSource.HOSTILE, 1.6f, 0.5f);
            level.playSound(null, blockPosition(), SoundEvents.ITEM_BREAK,
                    SoundSource.HOSTILE, 2.0f, 0.4f);
            level.playSound(null, blockPosition(), SoundEvents.TOTEM_USE,
                    SoundSource.HOSTILE, 0.6f, 1.6f);
            Vec3 away = execution.away();
            // Turns the away vector into a yaw: away (0, 0, 1) gives 0°, and (1, 0, 0) gives -90°.
            float yaw = (float) Math.toDegrees(Math.atan2(-away.x, away.z));
            nfx().slashArc(chest, yaw, 35f, 2.6f, -110f, 110f, 2, 10, 1.1f);
            nfx().sparks(chest, 36, 1.4, 14);
            nfx().crumble(chest, new BlockState[]{NotchFx.GOLD, Blocks.GRASS_BLOCK.defaultBlockState()},
                    12, 1.4, 20);
            level.sendParticles(ParticleTypes.FLASH, chest.x, chest.y, chest.z, 1, 0, 0, 0, 0);
        }
        if (step == LegendExecution.Step.LANDED) {
            Vec3 ground = onGround(level, position());
            pulse(2);
            nfx().ring(ground, 0.4f, 6.5f, 8, NotchFx.GOLD, 0.5f);
            nfx().cracks(ground, 9, 2.0, 5.5, 34);
            level.sendParticles(ParticleTypes.EXPLOSION, ground.x, ground.y + 0.4, ground.z,
                    3, 0.6, 0.2, 0.6, 0);
        }
        // The cinematic ends at 28, before the retaliation at 46, which is also the last tick.
        if (k == 28) cinema(false);
        if (k == 46) {
            Vec3 ground = onGround(level, position());
            nfx().ring(ground, 0.5f, 6.0f, 7, NotchFx.WHITE, 0.6f);
            execution.retaliate(level, 5.0, e -> e != this && e.isAlive() && !e.isSpectator());
        }
        return k >= 46;
    }

    private void later(int delay, Runnable action) { effects.add(new Later(delay, action)); }

    private Vec3 chest() { return position().add(0, 1.2, 0).add(forward().scale(0.4)); }

    // Lead a target's horizontal motion to predict where it will BE.
    private Vec3 lead(LivingEntity target, double ticks) {
        // Uses the targetVelocity field, not the target's own motion, and never leads Y. Velocity
        // (0.2, 0, 0) over 8 ticks puts the point 1.6 blocks ahead.
        return target.position().add(targetVelocity.x * ticks, 0, targetVelocity.z * ticks);
    }

    // The floor directly under an X/Z point.
    private Vec3 onGround(ServerLevel level, Vec3 at) {
        return new Vec3(at.x, groundY(level, at.x, at.z, at.y), at.z);
    }

    // One of the rotating hotbar-block positions, orbiting the body at waist height.
    private Vec3 hotbarSlot(int slot) {
        // Period is the ticks for one full turn, so 160 ticks is 2.25° per tick.
        double period = creative() ? 60.0 : 160.0; // creative spins the blocks faster
        // 40° between slots spaces nine slots evenly around the circle.
        double a = Math.toRadians(slot * 40.0 + tickCount * 360.0 / period);
        // right is f turned 90° on the horizontal plane. The minus on sine sets the spin
        // direction.
        Vec3 f = facing(yBodyRot), right = new Vec3(-f.z, 0, f.x);
        return position().add(f.scale(Math.cos(a) * 0.95))
                .add(right.scale(-Math.sin(a) * 0.95)).add(0, 0.8, 0);
    }

    // A hotbar block pops out of its slot, flies a visible arc to the target's predicted
    // spot, and IMPACTS there — optionally placing itself.
    private void launchHotbarBlock(ServerLevel level, int slot, LivingEntity target, int flight, boolean place) {
        // Leads by flight + 2 ticks, the same span the ground ring stays up.
        Vec3 from = hotbarSlot(slot), ground = onGround(level, lead(target, flight + 2));
        BlockState block = HOTBAR[slot];
        nfx().thrownBlock(block, from, ground.add(0, 0.5, 0), 2.5, flight, 0.8f);
        nfx().staticRing(ground, 1.2f, flight + 2, NotchFx.GOLD, 0.08f);
        effects.add(new BlockImpact(ground, block, flight, place));
        level.playSound(null, BlockPos.containing(from), SoundEvents.SNOWBALL_THROW,
                SoundSource.HOSTILE, 1.2f, 0.6f);
    }

    // Melee pickaxe combo. The phase picks the string of swings; slash_3 is a launcher,
    // and ARCHITECT and CREATIVE finish with an aerial follow-up on the lifted target.
    private boolean tickPickCombo(ServerLevel level, LivingEntity target, int k) {
        String[] steps = switch (getPhase()) {
            case CREATOR -> new String[]{"slash_1", "slash_2", "slash_3"};
            case ARCHITECT -> new String[]{"slash_1", "slash_2", "slash_3", "air"};
            case CREATIVE -> new String[]{"slash_1", "slash_2", "slash_1", "slash_3", "air"};
        };
        int quick = creative() ? 8 : 9;
        int at = 0;
        for (String step : steps) {
            // Total lengths: CREATOR 31 ticks, ARCHITECT 51, CREATIVE 57.
            int len = step.equals("slash_3") ? 13 : step.equals("air") ? 20 : quick;
            if (step.equals("air")) {
                // "air" is always last, so its own return decides when the combo ends.
                if (k >= at) return tickAirFollowUp(level, target, k - at, len);
            } else {
                int hitAt = at + (step.equals("slash_3") ? 5 : 4);
                if (k == at) {
                    turnToward(target, 45f);
                    anim(step);
                    // Lunges only beyond 2.6 blocks.
                    if (distanceTo(target) > 2.6f) lungeToward(target, 0.7);
                } else if (k > at && k < hitAt) turnToward(target, 20f);
                // This must match hitAt above, or the turning and the impact fall out of step.
                if (k == at + (step.equals("slash_3") ? 5 : 4)) slashImpact(level, step);
            }
            at += len;
        }
        return k >= at;
    }

    // The per-impact half of the combo swing — visuals, hit arc and the launcher lift.
    // Sweep reads per step: side-to-side, reverse, downslope (launcher).
    private void slashImpact(ServerLevel level, String step) {
        Vec3 c = chest();
        float yaw = getYRot();
        switch (step) {
            case "slash_1" -> nfx().slashArc(c, yaw, 40f, 2.8f, 5f, 178f, 3, 5, 0.75f);
            case "slash_2" -> nfx().slashArc(c, yaw, -12f, 3.0f, 178f, 2f, 3, 5, 0.70f);
            default -> nfx().slashArc(c.add(0, -0.2, 0), yaw, 90f, 2.6f, 165f, 8f, 3, 6, 0.85f);
        }
        // Impact sparks at the strike point, out in front of the blade.
        Vec3 tip = position().add(forward().scale(2.4)).add(0, 1.0, 0);
        nfx().sparks(tip, 6, 1.6, 7);
        level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.HOSTILE, 1.3f, step.equals("slash_2") ? 0.85f : 0.65f);
        boolean launcher = step.equals("slash_3");
        List<LivingEntity> hit = coneStrike(launcher ? 3.6 : 4.0, launcher ? 50 : 75,
                launcher ? 1.2f : 0.9f, launcher ? 0.2 : 0.6, 0.25);
        for (LivingEntity victim : hit) {
            mined(level, victim);
            if (launcher) {
                // damp horizontal speed and lift the victim high into the air
                victim.setDeltaMovement(victim.getDeltaMovement().x * 0.2, 1.15,
                        victim.getDeltaMovement().z * 0.2);
                victim.hurtMarked = true;
            }
        }
        if (launcher && !hit.isEmpty()) {
            pulse(1);
            level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND,
                    SoundSource.HOSTILE, 0.8f, 1.4f);
        }
    }

    // Air finisher: leap up to the airborne target, slash it back down, then drop to the
    // ground for a splash hit. Skipped when the target is not in the air.
    private boolean tickAirFollowUp(ServerLevel level, LivingEntity target, int k, int len) {
        if (k == 0) {
            // Only a target at least 1.2 blocks above Notch and not on the ground gets the
            // finisher. Otherwise the combo ends here.
            if (target.onGround() || target.getY() - getY() < 1.2) return true;
            anim("leap"); moveAnchor = position(); setNoGravity(true);
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_KNOCKBACK,
                    SoundSource.HOSTILE, 1.5f, 0.6f);
        }
        if (moveAnchor == null) return true;
        if (k <= 6) {
            Vec3 aim = target.position().add(forward().scale(-0.8)).add(0, 0.8, 0);
            // The aim is re-read every tick, so the leap tracks a moving target. Reaching k = 6
            // puts Notch at the aim point.
            Vec3 p = moveAnchor.add(aim.subtract(moveAnchor).scale(k / 6.0));
            setPos(p.x, p.y, p.z); setDeltaMovement(Vec3.ZERO); faceTowards(target);
        }
        if (k == 6) { stopTriggeredAnim("action", "leap"); anim("air_slam"); }
        if (k == 9) {
            nfx().slashArc(chest(), getYRot(), 90f, 2.6f, 10f, 170f, 2, 6, 0.9f);
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_CRIT,
                    SoundSource.HOSTILE, 1.5f, 0.6f);
            for (LivingEntity victim : victims(getBoundingBox().inflate(3.0)))
                if (strike(victim, 1.4f)) {
                    victim.setDeltaMovement(victim.getDeltaMovement().x * 0.2, -1.6,
                            victim.getDeltaMovement().z * 0.2);
                    victim.hurtMarked = true;
                    mined(level, victim);
                }
        }
        if (k > 9 && k <= 13) {
            double gy = groundY(level, getX(), getZ(), getY());
            // Each tick lerps from the current height, not the start, so the fall speeds up and
            // lands exactly at k = 13. From 8 blocks up it drops 2, 3, 2.25, then 0.75.
            setPos(getX(), Mth.lerp((k - 9) / 4.0, getY(), gy), getZ());
            setDeltaMovement(Vec3.ZERO);
        }
        if (k == 13) {
            // Gravity comes back only outside CREATIVE.
            setNoGravity(creative());
            Vec3 ground = onGround(level, position());
            pulse(2);
            level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 1.2f, 1.0f);
            nfx().ring(ground, 0.4f, 4.0f, 5, NotchFx.GOLD, 0.3f);
            nfx().cracks(ground, 8, 1.5, 3.5, 26);
            groundBurst(level, ground, 10);
            for (LivingEntity victim : victims(getBoundingBox().inflate(3.0, 1.0, 3.0)))
                if (victim.onGround() && strike(victim, 0.6f)) {
                    knock(victim, horizontal(victim.position().subtract(position())), 0.8, 0.4);
                }
        }
        // Ends one tick before len, so the 20-tick air step finishes at offset 19.
        return k >= len - 1;
    }

    // The signature PICKAXE trait: a struck target gets MINING FATIGUE and a puff of
    // stone particles.
    private void mined(ServerLevel level, LivingEntity victim) {
        // 80 ticks is 4 seconds. Amplifier 1 is Mining Fatigue II; CREATIVE's 2 is III.
        victim.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 80, creative() ? 2 : 1));
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.STONE.defaultBlockState()),
                victim.getX(), victim.getY() + 1.0, victim.getZ(), 10, 0.25, 0.4, 0.25, 0.1);
    }

    // Kicked-up terrain: loft particles of whatever block lies under `ground`.
    private void groundBurst(ServerLevel level, Vec3 ground, int count) {
        // Samples half a block below the point so it reads the block underneath, not the air above
        // it.
        BlockState under = level.getBlockState(BlockPos.containing(ground.x, ground.y - 0.5, ground.z));
        if (!under.isAir())
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, under),
                    ground.x, ground.y + 0.2, ground.z, count * 3, 0.8, 0.2, 0.8, 0.15);
    }

    // Block surf: ride a wave of ground columns toward where the target is heading,
    // tossing anything in the way, then leap and slam down onto the target.
    private boolean tickBlockSurf(ServerLevel level, LivingEntity target, int k) {
        if (k >= 100) { // finishing arc: leap and dive onto the target
            int t = k - 100;
            if (t <= 5) {
                Vec3 land = moveDest;
                // The arc peaks 2.5 blocks above the higher of start and landing, and reaches the
                // landing at t = 5.
                Vec3 p = NotchFx.parabola(moveAnchor, land, Math.max(moveAnchor.y, land.y) + 2.5, t / 5.0);
                setPos(p.x, p.y, p.z); setDeltaMovement(Vec3.ZERO); faceTowards(target);
            }
            if (t == 2) anim("air_slam");
            if (t == 5) {
                setNoGravity(creative());
                Vec3 ground = onGround(level, position());
                pulse(2);
                level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.5f, 0.9f);
                level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.2f, 0.6f);
                nfx().slashArc(chest(), getYRot(), 90f, 2.8f, 10f, 170f, 2, 6, 0.9f);
                nfx().ring(ground, 0.4f, 4.5f, 6, NotchFx.GOLD, 0.35f);
                nfx().cracks(ground, 10, 1.5, 4.0, 30);
                groundBurst(level, ground, 12);
                for (LivingEntity victim : victims(getBoundingBox().inflate(3.4, 1.5, 3.4)))
                    if (strike(victim, 1.4f)) {
                        knock(victim, horizontal(victim.position().subtract(position())), 1.0, 0.6);
                        mined(level, victim);
                    }
                // Landed at melee range — chain the pickaxe combo if it is off cooldown.
                if (distanceTo(target) < 4.5 && cooldown(Move.PICK_COMBO) == 0)
                    chainNext = Move.PICK_COMBO;
            }
            // The landing at t = 5 is followed by a 7-tick recovery.
            return t >= 12;
        }
        if (k == 0) {
            faceTowards(target); anim("surf"); setNoGravity(true); moveAnchor = position();
            Vec3 to = horizontal(lead(target, 6).subtract(position()));
            // When the target is within 0.01 blocks horizontally, normalising is unstable, so the
            // current facing is used instead.
            moveDir = to.lengthSqr() < 1.0e-4 ? forward() : to.normalize();
            // Stops 3 blocks short of the predicted spot but always moves at least 2. A target 10
            // blocks ahead gives a 7-block dash.
            moveDest = position().add(moveDir.scale(Math.max(2.0, to.length() - 3.0)));
            pulse(1);
            level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 0.8f, 1.4f);
            nfx().ring(onGround(level, position()), 0.4f, 2.5f, 4, NotchFx.GOLD, 0.25f);
        }
        Vec3 dir = moveDir;
        double length = horizontal(moveDest.subtract(moveAnchor)).length();
        double travelled = horizontal(position().subtract(moveAnchor)).length();
        // The 40-tick cap bounds the dash even if the destination is never reached: at most 48
        // blocks at 1.2 per tick, or 60 in CREATIVE.
        if (travelled < length && k < 40) {
            double speed = creative() ? 1.5 : 1.2;
            // Capping the step at the remaining distance stops an overshoot. The extra 0.01 lets
            // travelled reach length despite rounding, so the dash can end.
            Vec3 next = position().add(dir.scale(Math.min(speed, length - travelled + 0.01)));
            // Notch rides one block above the ground column, so the search starts at feet minus
            // one. A rise over 1.6 blocks, or any collision at the new spot, ends the dash.
            double gy = groundY(level, next.x, next.z, getY() - 1.0);
            // A rise too steep or a blocked path ends the dash where it stands.
            if (gy - (getY() - 1.0) > 1.6 || !level.noCollision(this,
                    getBoundingBox().move(next.subtract(position()).add(0, gy + 1.0 - getY(), 0)))) {
                // Shrinking both the destination and the length to the distance covered makes the
                // check below fail, so a blocked dash drops straight into the leap on this tick.
                moveDest = moveAnchor.add(dir.scale(travelled)); length = travelled;
            } else setPos(next.x, gy + 1.0, next.z);
        }
        // This re-tests the same condition after a possible cut above. The wave visuals and hits
        // only run while the dash is still moving.
        if (travelled < length && k < 40) {
            double gy = getY() - 1.0;
            Vec3 next = position();
            setDeltaMovement(Vec3.ZERO);
            // Converts the dash direction to an entity yaw. atan2(z, x) measures from +X, and
            // subtracting 90 puts 0° on +Z, matching the atan2(-x, z) form used for the execution
            // slash.
            lockYaw((float) (Math.toDegrees(Math.atan2(dir.z, dir.x)) - 90.0));
            Vec3 side = new Vec3(-dir.z, 0, dir.x);
            for (int w = -1; w <= 1; w++) {
                Vec3 c = next.add(side.scale(w * 1.0));
                Vec3 g = onGround(level, new Vec3(c.x, gy, c.z));
                BlockState state = level.getBlockState(BlockPos.containing(g.x, g.y - 0.5, g.z));
                // Air and blocks without a normal model are shown as dirt, so the column always
                // has a solid look.
                if (state.isAir() || state.getRenderShape() != RenderShape.MODEL)
                    state = Blocks.DIRT.defaultBlockState();
                nfx().column(g.add(0, -0.5, 0), 1.0f, w == 0 ? 1.6f : 1.1f, state, 2, 2, 4);
            }
            groundBurst(level, new Vec3(next.x, gy, next.z), 3);
            if (k % 2 == 0) level.playSound(null, blockPosition(), SoundEvents.ROOTED_DIRT_BREAK,
                    SoundSource.HOSTILE, 1.4f, 0.6f);
            for (LivingEntity victim : victims(getBoundingBox().inflate(1.4, 0.8, 1.4)))
                if (strike(victim, 0.9f)) {
                    // The two nextBoolean calls are separate, so the sideways push on X and on Z
                    // may take opposite signs.
                    victim.setDeltaMovement(dir.x * 0.6 + side.x * (random.nextBoolean() ? 0.4 : -0.4),
                            0.9, dir.z * 0.6 + side.z * (random.nextBoolean() ? 0.4 : -0.4));
                    victim.hurtMarked = true;
                }
            return false;
        }
        stopTriggeredAnim("action", "surf");
        anim("leap");
        moveAnchor = position();
        // Lands 1.2 blocks back from the target along Notch's facing, on Notch's side.
        moveDest = onGround(level, target.position().add(forward().scale(-1.2))); // dive onto the target
        // The caller advances moveTick, so setting 99 makes the next k equal 100.
        moveTick = 99; // the next tick enters the finishing arc (k >= 100)
        return false;
    }

    // Pillar wave: lines of erupting pillars race out from a slam in front of Notch — two
    // lines in CREATOR, three later, with the middle line tracking the target.
    private boolean tickPillarWave(ServerLevel level, LivingEntity target, int k) {
        if (k == 0) {
            faceTowards(target);
            anim("slam");
            level.playSound(null, blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.HOSTILE, 1.4f, 0.9f);
        }
        // Keeps turning toward the target through the wind-up, until the slam at k = 9.
        if (k < 9) faceTowards(target);
        if (k == 9) {
            pulse(1);
            Vec3 ground = onGround(level, position().add(forward().scale(2.2)));
            level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND,
                    SoundSource.HOSTILE, 1.2f, 0.6f);
            nfx().cracks(ground, 6, 1.0, 3.0, 24);
            nfx().gridSigil(ground, 1.6f, 20, NotchFx.GOLD);
            groundBurst(level, ground, 8);
            // Spreads are degrees off Notch's yaw. Only the 0° line tracks the target, so no
            // CREATOR line does.
            double[] spreads = getPhase() == Phase.CREATOR
                    ? new double[]{-14, 14}
                    : new double[]{-26, 0, 26};
            for (double spread : spreads)
                effects.add(new PillarLine(ground, facing(getYRot() + spread), 22,
                        spread == 0 ? target : null));
        }
        return k >= 22;
    }

    // Genesis slam: a heavy slam that sends a ground ripple outward, reaching further in
    // later phases.
    private boolean tickGenesisSlam(ServerLevel level, LivingEntity target, int k) {
        if (k == 0) {
            faceTowards(target);
            anim("slam");
            level.playSound(null, blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.HOSTILE, 1.4f, 0.6f);
            nfx().gridSigil(onGround(level, position()), 3.5f, 24, NotchFx.GOLD);
        }
        if (k == 9) {
            pulse(2);
            Vec3 ground = onGround(level, position());
            level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 1.5f, 0.7f);
            level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND,
                    SoundSource.HOSTILE, 1.4f, 0.5f);
            nfx().cracks(ground, 14, 2.0, 6.0, 34);
            nfx().sparks(ground.add(0, 0.5, 0), 20, 3.0, 10);
            nfx().ring(ground, 0.5f, 6.0f, 6, NotchFx.WHITE, 0.3f);
            // Ripple reach grows by phase: 7, 9, then 11.
            int max = switch (getPhase()) { case CREATOR -> 7; case ARCHITECT -> 9; case CREATIVE -> 11; };
            effects.add(new Ripple(ground, max, 1.3f));
        }
        return k >= 22;
    }

}
