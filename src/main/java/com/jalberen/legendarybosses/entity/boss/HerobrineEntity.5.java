package com.jalberen.legendarybosses.entity.boss;
import com.jalberen.legendarybosses.entity.fx.HerobrineFx;
import com.jalberen.legendarybosses.registry.ModEffects;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

public class HerobrineEntity extends AbstractLegendBoss implements GeoEntity, CinematicBoss {

    // ==================================================================
    //  CINEMATIC MOVE SYSTEM
    // ==================================================================

    private Move currentMove;
    private int moveTick;
    /** Anchor position for a move, captured when it starts. */
    private Vec3 moveAnchor;
    /** The phase queued to take over later. */
    private Phase pendingPhase;

    /** Shards spawned by the current move. */
    private final List<Shard> moveShards = new ArrayList<>();
    /** Server-ticked visual effects. */
    private final List<Effect> effects = new ArrayList<>();

    /** A temporary block and the tick it expires at. */
    private record TempBlock(BlockPos pos, int expireTick) {}
    private final List<TempBlock> tempBlocks = new ArrayList<>();
    /** True while a barrage move is running. */
    private boolean inBarrage;

    /** Pincer state: IDLE → WARNING → CLOSING → HOLDING. */
    private enum PincerStage { IDLE, WARNING, CLOSING, HOLDING }
    private PincerStage pincerStage = PincerStage.IDLE;

    /** Sky Hunt state. */
    private double skyDiveStartY;
    private int skySmashes;        // slams so far in the hunt
    private int skyLastSmashTick = -100;
    private boolean skyFinal;      // the next slam is the final one
    private boolean skyComboLap;   // the current dive is a follow-up combo dive
    private boolean skyLastHit;    // did the last slam connect?

    /** A server-ticked visual effect; tick returns true once it is finished. */
    private abstract static class Effect {
        int age;
        abstract boolean tick(ServerLevel level);
        void discard() {}
    }

    /**
     * Landing slam during a sky dive: a radial blast that hits and knocks back whatever
     * is close. The FINAL slam of a Sky Hunt adds lightning, a fire pillar and a meteor wave.
     */
    private void skySmash(ServerLevel level, LivingEntity target) {
        skySmashes++;
        // This is reset before the victim loop, so it ends true only if at least one strike in
        // this slam landed.
        skyLastHit = false;
        skyLastSmashTick = moveTick;
        setFlightLook((byte) 2);
        anim("slam_down");

        // Drop is the height lost since the dive began, never negative. For a drop of 10, a normal
        // dive gives 0.8 + 0.25 = 1.05, plus 0.2 on the final slam. A combo dive gives 0.8, its
        // cap.
        double drop = Math.max(0.0, skyDiveStartY - getY());
        // Follow-up combo dives hit softer; the final slam hits harder. Longer drops hit harder.
        float power = skyComboLap
                ? (float) Mth.clamp(0.55 + drop * 0.025, 0.55, 0.8)
                : (float) Mth.clamp(0.80 + drop * 0.025, 0.80, 1.2) + (skyFinal ? 0.2f : 0f);
        double radius = skyFinal ? 5.5 : 3.5;

        level.playSound(null, blockPosition(), SoundEvents.MACE_SMASH_GROUND_HEAVY,
                SoundSource.HOSTILE, 2.5f, skyFinal ? 0.6f : 0.85f);
        level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, skyFinal ? 1.6f : 0.9f, 0.8f);

        HerobrineFx.burst(level, position(), getPhase().ordinal(), (float) radius);
        HerobrineFx.shock(level, position(), getPhase().ordinal(), 1.1f, (float) radius + 1.0f, 0.8f);

        // Crater dust from the ground below (obsidian if there is none).
        BlockState ground = level.getBlockState(blockPosition().below());
        // Air has no block texture for particles, so obsidian dust is used over a gap.
        if (ground.isAir()) ground = Blocks.OBSIDIAN.defaultBlockState();
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                getX(), getY() + 0.2, getZ(), skyFinal ? 160 : 90,
                radius * 0.4, 0.2, radius * 0.4, 0.25);

        for (LivingEntity e : victims(getBoundingBox().inflate(radius, 3.0, radius))) {
            Vec3 dir = horizontal(e.position().subtract(position()));
            double dist = dir.length();
            // The range test is horizontal plus half the victim's width, so large mobs at the edge
            // are still caught.
            if (dist > radius + e.getBbWidth() * 0.5) continue;
            // Full power applies inside 1.5 blocks, then falls linearly to half at the rim. With
            // radius 3.5 at distance 2.5 the falloff is 0.75.
            float falloff = dist < 1.5 ? 1.0f
                    : (float) Mth.lerp((dist - 1.5) / Math.max(0.1, radius - 1.5), 1.0, 0.5);
            if (strike(e, power * falloff)) {
                skyLastHit = true;
                // A victim standing exactly on the boss has no horizontal direction, so it is
                // pushed along the boss's facing instead.
                knock(e, dir.lengthSqr() < 1.0e-4 ? forward() : dir, 0.7 + (radius - dist) * 0.12, 0.75);
            }
        }

        if (skyFinal) {
            LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
            if (bolt != null) {
                bolt.moveTo(getX(), getY(), getZ());
                bolt.setVisualOnly(true);
                level.addFreshEntity(bolt);
            }
            HerobrineFx.pillar(level, position(), getPhase().ordinal(), 2.0f, 40f, 20);
            spawnMeteorWave(level, target, 7);
            level.playSound(null, target.blockPosition(), SoundEvents.BLAZE_SHOOT,
                    SoundSource.HOSTILE, 1.5f, 0.5f);
            setFlightLook((byte) 0);
        }
    }

    // ==================================================================
    //  BOSS MOVES — wind burst / judgment / execution / counter / phase shift
    // ==================================================================

    /**
     * WIND BURST — the boss launches itself upward into a glide and releases a gust.
     */
    private void windBurst(ServerLevel level) {
        setNoGravity(true);
        setFlightLook((byte) 1);
        anim("glide");
        setDeltaMovement(0.0, 1.5, 0.0);
        // hasImpulse makes the upward velocity take effect right away.
        hasImpulse = true;
        skyGust(level);
        level.playSound(null, blockPosition(),
                SoundEvents.WIND_CHARGE_BURST.value(), SoundSource.HOSTILE, 1.5f, 0.9f);
    }

    /**
     * JUDGMENT — the boss hovers at a fixed anchor and drags everything nearby toward it
     * for 3.5s, then slams down: a heavy strike and knockback within 8.5 blocks.
     */
    private boolean tickJudgment(ServerLevel level, int t) {
        if (t == 0) {
            moveAnchor = position();
            anim("channel");
            setNoGravity(true);
            level.playSound(null, blockPosition(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 3f, 0.5f);
            for (ServerPlayer p : getBossBarPlayers())
                p.sendSystemMessage(Component.translatable("message.legendarybosses.herobrine.judgment")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        }
        // The pull, zone and strike all centre on the position captured at t == 0, even if the
        // boss is moved afterwards.
        Vec3 c = moveAnchor;   // the centre is FIXED where the boss stood

        // Telegraph: the warning zone and vortex for the whole pull.
        if (t == 0) {
            HerobrineFx.zone(level, this, c, getPhase().ordinal(), 8f, 70, 0.9f);
            HerobrineFx.vortex(level, this, c.add(0, 1.5, 0), getPhase().ordinal(), 16f, 3f, 70);
        }

        // Hover in the centre for the duration.
        setDeltaMovement(t < 10 ? new Vec3(0, 0.1, 0) : Vec3.ZERO);
        fallDistance = 0;

        if (t < 70) {
            // Pull victims toward the centre (every 3t).
            if (t % 3 == 0) {
                // The 44-wide box matches the 22-block pull limit. Victims inside 1.5 blocks are
                // skipped so normalizing a near-zero vector cannot jitter them.
                for (LivingEntity e : victims(AABB.ofSize(c, 44, 16, 44))) {
                    Vec3 d = horizontal(c.subtract(e.position()));
                    double dist = d.length();
                    if (dist < 1.5 || dist > 22) continue;
                    Vec3 pull = d.normalize().scale(0.24);
                    // Airborne victims are pushed slightly down and grounded ones are not lifted.
                    // hurtMarked makes the server send the new velocity to the client.
                    e.setDeltaMovement(pull.x, e.onGround() ? 0.0 : -0.08, pull.z);
                    e.hurtMarked = true;
                }
            }
            // The warden's heartbeat tightening (every 10t → every 5t).
            int beatEvery = t >= 50 ? 5 : 10;
            if (t % beatEvery == 0)
                level.playSound(null, blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 3f, 0.6f + (t / 70f));
        }

        // Strike: the boss slams down, a pillar, shockwave and burst erupt at the centre.
        if (t == 70) {
            stopTriggeredAnim("action", "channel");
            anim("slam_down");
            setNoGravity(false);
            level.playSound(null, blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 3f, 0.6f);
            level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3f, 0.5f);
            int ph = getPhase().ordinal();
            Vec3 hi = c.add(0, 1.0, 0);
            HerobrineFx.pillar(level, c, ph, 2.6f, 48f, 26);
            HerobrineFx.shock(level, c, ph, 1.9f, 8.5f, 1.7f);
            HerobrineFx.burst(level, c, ph, 6.0f);
            HerobrineFx.flare(level, hi, ph, 6.0f, 10);
            HerobrineFx.sparks(level, hi, ph, 90, 2.0f, 1.1f);
            // The 17-wide box covers the 8.5-block radius checked below. Knockback only follows a
            // strike that landed.
            for (LivingEntity e : victims(AABB.ofSize(c, 17, 10, 17))) {
                Vec3 dir = horizontal(e.position().subtract(c));
                if (dir.length() <= 8.5 && strike(e, 1.8f))
                    knock(e, dir.lengthSqr() < 1.0e-4 ? forward() : dir, 2.0, 0.9);
            }
        }
        // The move runs 10 more ticks after the slam at t == 70 before ending.
        return t >= 80;
    }

    /**
     * EXECUTION — a 1.5s grab combo: blink up close, bind and LIFT the target,
     * then SLAM them down in front of the boss.
     */
    private boolean tickExecution(ServerLevel level, LivingEntity target, int t) {
        if (t == 0) {
            Vec3 d = horizontal(position().subtract(target.position()));
            // The offset points from the target toward the boss, falling back to behind the boss's
            // facing. The blink lands 1.4 blocks from the target on the boss's side.
            Vec3 off = d.lengthSqr() < 1.0e-4 ? forward().scale(-1) : d.normalize();
            blinkTo(level, target.position().add(off.scale(1.4)));
            faceTowards(target);
            anim("grab");
            level.playSound(null, blockPosition(), SoundEvents.EVOKER_FANGS_ATTACK, SoundSource.HOSTILE, 1.3f, 0.6f);
            // The 40-tick bind outlasts the 30-tick move.
            target.addEffect(new MobEffectInstance(ModEffects.BOUND, 40, 0));
            strike(target, 0.4f);
        }

        // Lift them over 0.9s, held in front of the boss.
        if (t <= 18) {
            // The height above the boss goes from 0.4 at t = 0 to 2.4 at t = 18. Velocity and fall
            // distance are reset every tick, so the lift builds no fall damage.
            Vec3 hold = position().add(forward().scale(1.3)).add(0, 0.4 + (t / 18.0) * 2.0, 0);
            target.teleportTo(hold.x, hold.y, hold.z);
            target.setDeltaMovement(Vec3.ZERO);
            target.fallDistance = 0;
            if (t % 2 == 0)
                HerobrineFx.sparks(level, target.position().add(0, 1.0, 0), getPhase().ordinal(), 3, 0.4f, 0.08f);
        }
        if (t == 18) {
            anim("execute_slam");
        }
        // The slam: hurl them to the ground in front — the "execution" strike.
        if (t == 21) {
            Vec3 front = position().add(forward().scale(1.3));
            // The target is put on the ground at the slam point, not dropped from the lift height.
            target.teleportTo(front.x, groundY(level, front.x, front.z, getY()), front.z);
            strike(target, 1.8f);
            level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.5f, 0.7f);
            level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.3f, 0.5f);
            HerobrineFx.burst(level, new Vec3(front.x, target.getY(), front.z), getPhase().ordinal(), 2.6f);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                    Blocks.OBSIDIAN.defaultBlockState()),
                    front.x, target.getY() + 0.2, front.z, 50, 0.8, 0.1, 0.8, 0.2);
        }
        return t >= 30;
    }

    /**
     * COUNTER — a 0.7s reaction: blink behind the target, then a spin-slash and a
     * close cone strike.
     */
    private boolean tickCounter(ServerLevel level, LivingEntity target, int t) {
        if (t == 0) {
            // Snap behind them, or — if that fails — to their side.
            Vec3 behind = target.position().add(facing(target.getYRot()).scale(-1.8));
            // blinkTo reports whether the blink worked. The fallback spot is 1.8 blocks to the
            // target's side, 90 degrees from its facing.
            if (!blinkTo(level, behind))
                blinkTo(level, target.position().add(facing(target.getYRot() + 90f).scale(1.8)));
            faceTowards(target);
            anim("counter");
        }
        if (t == 6) {
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 1.2f, 1.4f);
            slashArc(level, 2.4, -70, 70, 1.1);   // the spin-slash visual
            coneStrike(3.5, 70, 0.8f, 0.6, 0.25); // close strike
        }
        return t >= 14;
    }

    /**
     * PHASE SHIFT — a 2.6s transition: the boss rises and channels inside a vortex,
     * then releases the phase burst.
     */
    private boolean tickPhaseShift(ServerLevel level, int t) {
        if (t == 0) {
            anim("channel");
            setNoGravity(true);
            level.playSound(null, blockPosition(), SoundEvents.WITHER_AMBIENT, SoundSource.HOSTILE, 2f, 0.5f);
            HerobrineFx.vortex(level, this, position().add(0, 2.0, 0), getPhase().ordinal(), 9f, 3.5f, 36);
        }
        // The boss climbs 0.08 per tick for 20 ticks, about 1.6 blocks, then hovers. Thunder pitch
        // drops from 1.4 at t = 0 to 0.9 at t = 50.
        setDeltaMovement(t < 20 ? new Vec3(0, 0.08, 0) : Vec3.ZERO);
        fallDistance = 0;
        // Thunder rolls (every 10t, falling in pitch).
        if (t % 10 == 0)
            level.playSound(null, blockPosition(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.HOSTILE, 0.6f, 1.4f - t * 0.01f);
        if (t == 36) {
            phaseBurst(level);
        }
        return t >= 52;
    }

    // ==================================================================
    //  DEATH
    // ==================================================================

    /** Advancement granted to the boss-bar players when Herobrine falls. */
    private static final ResourceLocation SLAYER_ADVANCEMENT =
            ResourceLocation.fromNamespaceAndPath("legendarybosses", "herobrine_slayer");

    /** Death-cinematic flags. */
    private boolean finishingDeath;
    private boolean debrisAscending;
    private DamageSource deathSource;
    private Player deathKiller;
    private static final double TELL_PARTICLE_RANGE = 64.0;

    /**
     * A killing blow does not kill Herobrine outright: it holds the boss at 1 HP and
     * starts the death cinematic, which finishes the death itself. Unstoppable sources
     * die normally.
     */
    @Override
    public void die(DamageSource source) {
        if (!(level() instanceof ServerLevel level) || finishingDeath || isUnstoppable(source)) {
            super.die(source);
            return;
        }
        // The boss is held at 1 HP on every lethal hit that is not unstoppable. The cinematic owns
        // the real death, which only goes through once finishingDeath is set.
        setHealth(1.0f);
        // This check comes after setHealth, so a repeat lethal hit still leaves 1 HP. Returning
        // here keeps the source and killer from the first killing blow.
        if (currentMove == Move.DEATH) {
            return; // cinematic already rolling: extra lethal hits are shrugged off
        }
        deathSource = source;
        deathKiller = source.getEntity() instanceof Player p ? p : lastHurtByPlayer;
        beginDeathCinematic(level);
    }

    private void beginDeathCinematic(ServerLevel level) {
        cinema(false);

        // Everything stops: moves end, effects vanish, shards shatter, temporary blocks go.
        if (currentMove == Move.SKY_HUNT) endSkyHunt();
        currentMove = null;
        pendingPhase = null;
        HerobrineFx.cancel(level, this);
        if (isEqualityActive()) endEquality(level, false);
        if (inBarrage) {
            inBarrage = false;
            stopTriggeredAnim("action", "channel");
            stopTriggeredAnim("action", "volley");
        }
        for (Shard s : moveShards) s.shatter(level);
        moveShards.clear();
        for (Effect e : effects) e.discard();
        effects.clear();
        clearPincerBlocks(level, true);
        pincerStage = PincerStage.IDLE;
        for (TempBlock tb : tempBlocks) removeTempBlock(level, tb.pos(), true);
        tempBlocks.clear();

        startMove(Move.DEATH, getTarget());
    }

    /** The collapse cinematic — ALWAYS returns false (the death never commits here). */
    private boolean tickDeathCinematic(ServerLevel level, int t) {
        if (t == 0) {
            moveAnchor = position();
            anim("death");
            setNoGravity(true);
            level.playSound(null, blockPosition(), SoundEvents.WITHER_DEATH, SoundSource.HOSTILE, 2.5f, 0.6f);
            HerobrineFx.rays(level, this, getPhase().ordinal(), 110);
            for (ServerPlayer p : getBossBarPlayers()) {
                p.sendSystemMessage(Component.translatable("message.legendarybosses.herobrine.death_line")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
                p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 120, 0, false, false));
            }
        }
        Vec3 c = moveAnchor;
        // Rise ~4 blocks over 2s above the anchor, with a growing shudder.
        double rise = Math.min(1.0, t / 40.0) * 4.0;
        // Rise reaches 2 blocks at t = 20 and stays at 4 from t = 40. Shake grows from 0.04 at t =
        // 0 to 0.16 at t = 100. The anchor captured at t == 0 is reused so the jitter never
        // drifts.
        double shake = 0.04 + t * 0.0012;
        setPos(c.x + (random.nextDouble() - 0.5) * shake,
                c.y + rise,
                c.z + (random.nextDouble() - 0.5) * shake);
        setDeltaMovement(Vec3.ZERO);
        fallDistance = 0;

        // Floating debris torn from the ground around the anchor, up to 160 at once.
        long alive = effects.stream().filter(e -> e instanceof Debris).count();
        // The debris count is taken once per tick, before spawning. Near t = 99 a batch is 1 +
        // 99/18 = 6, so the total can pass 160 by up to five.
        if (t < 100 && alive < 160) {
            int spawn = 1 + t / 18;
            for (int i = 0; i < spawn; i++) spawnDebris(level, c, 3.0 + t * 0.17);
        }
        if (t == 80) debrisAscending = true;   // the debris now rises faster
        // Lightning around the arena; the heartbeat quickens; the Ender Dragon's growl.
        if (t % 14 == 7) {
            // This fires at t = 7, 21, 35 and so on. Bolts land 6 to 18 blocks out on the ground
            // and are visual only, so they deal no damage.
            double ang = random.nextDouble() * Math.PI * 2;
            double dist = 6 + random.nextDouble() * 12;
            double hx = c.x + Math.cos(ang) * dist, hz = c.z + Math.sin(ang) * dist;
            LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
            if (bolt != null) {
                bolt.moveTo(hx, groundY(level, hx, hz, c.y), hz);
                bolt.setVisualOnly(true);
                level.addFreshEntity(bolt);
            }
        }
        // The beat interval shrinks from 16 ticks at t = 0 to a floor of 4 from t = 96. Pitch goes
        // from 0.5 up to 1.5 at t = 110.
        int beatEvery = Math.max(4, 16 - t / 8);
        if (t % beatEvery == 0)
            level.playSound(null, blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 3f, 0.5f + (t / 110f));
        if (t == 50) level.playSound(null, blockPosition(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 3f, 0.5f);
        if (t == 95) level.playSound(null, blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 3f, 0.5f);

        if (t == 110) deathClimax(level, c);
        // This never ends the move. The only way out is deathClimax at t == 110, which kills the
        // boss through die, so nothing after that tick runs.
        return false;
    }

    /** Lifts a random solid block near the centre into a floating debris display. */
    private void spawnDebris(ServerLevel level, Vec3 center, double radius) {
        double ang = random.nextDouble() * Math.PI * 2;
        double dist = random.nextDouble() * radius;
        double x = center.x + Math.cos(ang) * dist, z = center.z + Math.sin(ang) * dist;
        // Half a block below the ground height picks the block under the surface. Only blocks
        // drawn as plain models are lifted, and a null display means nothing is tracked.
        BlockPos pos = BlockPos.containing(x, groundY(level, x, z, center.y) - 0.5, z);
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || state.getRenderShape() != RenderShape.MODEL) return;
        Vec3 at = Vec3.atCenterOf(pos);
        Display.BlockDisplay display = spawnBlockDisplay(level, state, at, 0.55f + random.nextFloat() * 0.45f, false);
        if (display == null) return;
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                at.x, at.y + 0.5, at.z, 8, 0.3, 0.1, 0.3, 0.05);
        effects.add(new Debris(this, display, state, at, 0.03 + random.nextDouble() * 0.06, 40 + random.nextInt(40),
                (random.nextFloat() - 0.5f) * 20f, (random.nextFloat() - 0.5f) * 16f));
    }

    /**
     * A block torn off the ground as a spinning BlockDisplay: it drifts upward, rises
     * faster once the debris ascends, and shatters when its life runs out.
     */
    private static final class Debris extends Effect {
        private final HerobrineEntity owner;
        private final Display.BlockDisplay display;
        private final BlockState state;
        private Vec3 pos, vel;
        private final int life;
        private final float spinY, spinX;

        Debris(HerobrineEntity owner, Display.BlockDisplay display,
               BlockState state, Vec3 pos, double riseSpeed, int life, float spinY, float spinX) {
            this.owner = owner;
            this.display = display;
            this.state = state;
            this.pos = pos;
            this.vel = new Vec3(0, riseSpeed, 0);
            this.life = life;
            this.spinY = spinY;
            this.spinX = spinX;
        }

        @Override
        boolean tick(ServerLevel level) {
            if (display.isRemoved()) return true;
            // Slow drift, then a faster climb once the debris ascends.
            vel = vel.add(0, owner.debrisAscending ? 0.02 : 0.004, 0);
            // Velocity builds up. It gains 0.004 per tick while drifting and 0.02 per tick once
            // debrisAscending is set at t == 80.
            pos = pos.add(vel);
            display.moveTo(pos.x, pos.y, pos.z,
                    display.getYRot() + spinY, Mth.wrapDegrees(display.getXRot() + spinX));
            if (age >= life) {
                shatter(level);
                return true;
            }
            return false;
        }

        void shatter(ServerLevel level) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    pos.x, pos.y, pos.z, 10, 0.3, 0.3, 0.3, 0.1);
            display.discard();
        }

        @Override
        void discard() {
            // Unlike shatter, this removes the display without particles. It is used when effects
            // are dropped silently.
            display.discard();
        }
    }

    /**
     * The end of the death cinematic: the final eruption, clear skies, the slayer
     * advancement, and then the real death with the killer credited.
     */
    private void deathClimax(ServerLevel level, Vec3 c) {
        level.globalLevelEvent(1028, blockPosition(), 0);
        level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 4f, 0.5f);
        Vec3 g = new Vec3(c.x, groundY(level, c.x, c.z, c.y), c.z);   // the ground below the anchor
        Vec3 heart = position().add(0, 1.0, 0);
        HerobrineFx.pillar(level, g, 3, 4.0f, 70f, 34);
        HerobrineFx.shock(level, g, 3, 1.3f, 30.0f, 1.8f);
        HerobrineFx.sweep(level, g, 3, 0.8f, 18f);
        HerobrineFx.burst(level, g, 3, 7.0f);
        HerobrineFx.flare(level, heart, 3, 9.0f, 14);
        HerobrineFx.sparks(level, heart, 3, 220, 1.5f, 1.7f);

        // Every floating chunk still alive shatters with the eruption.
        for (Effect e : effects) {
            // Debris shatters with particles. Any other effect is only discarded, and the list is
            // then cleared so nothing ticks after the climax.
            if (e instanceof Debris d) d.shatter(level); else e.discard();
        }
        effects.clear();

        // Clear the weather, and if it is night in the overworld, skip ahead to morning.
        level.setWeatherParameters(12000, 0, false, false);
        // This changes the overworld clock whatever dimension the boss dies in.
        var overworld = level.getServer().overworld();
        long dayTime = overworld.getDayTime();
        long dayTick = dayTime % 24000L;
        // Night is a day tick below 1000 or above 11000. The clock only rolls forward. For
        // example, 37000 has day tick 13000, giving 24000 + 25000 = 49000, which is tick 1000 of
        // the next day. 24500 has day tick 500 and becomes 25000.
        if (dayTick < 1000L || dayTick > 11000L)
            overworld.setDayTime((dayTime - dayTick) + (dayTick < 1000L ? 1000L : 25000L));

        // Lift the darkness, announce the defeat and grant the advancement.
        AdvancementHolder slayerAdv = level.getServer().getAdvancements().get(SLAYER_ADVANCEMENT);
        for (ServerPlayer p : getBossBarPlayers()) {
            p.removeEffect(MobEffects.DARKNESS);
            p.sendSystemMessage(Component.translatable("message.legendarybosses.herobrine.defeated")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            // If the advancement is not loaded, the players still get the message but nothing is
            // awarded.
            if (slayerAdv != null)
                p.getAdvancements().award(slayerAdv, "slay_herobrine");
        }

        // The real death, credited to the killer when there is one.
        setInvisible(true);
        setNoGravity(false);
        // This flag must be set before the die call below. Without it, die would hold the boss at
        // 1 HP again and restart the cinematic instead of finishing the death.
        finishingDeath = true;
        DamageSource src;
        if (deathKiller != null) {
            // Setting the last player hurt and its timer makes the kill count as that player's,
            // even when the blow came through a non-player source.
            lastHurtByPlayer = deathKiller;                          // kill credit
            lastHurtByPlayerTime = 100;
            src = damageSources().playerAttack(deathKiller);
        } else {
            src = deathSource != null ? deathSource : damageSources().generic();
        }
        // Health is zeroed first so die runs as a real death rather than being caught by the 1 HP
        // hold.
        setHealth(0.0f);
        die(src);
    }
}
