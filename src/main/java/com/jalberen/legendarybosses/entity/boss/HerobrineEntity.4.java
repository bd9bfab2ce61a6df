package com.jalberen.legendarybosses.entity.boss;
import com.jalberen.legendarybosses.entity.fx.HerobrineFx;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

public class HerobrineEntity extends AbstractLegendBoss implements GeoEntity, CinematicBoss {

    public enum Phase {BASE, PHASE_1, PHASE_2}

    // Synced flight pose (0 = none, 1 = gliding, 2 = smash) and the renderer's flight pitch.
    private static final EntityDataAccessor<Byte> DATA_FLIGHT = SynchedEntityData.defineId(HerobrineEntity.class,
            EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Float> DATA_FLIGHT_TILT = SynchedEntityData.defineId(HerobrineEntity.class,
            EntityDataSerializers.FLOAT);

    private Vec3 targetVelocity = Vec3.ZERO;

    private final EnumMap<Move, Integer> moveCooldowns = new EnumMap<>(Move.class);
    private final List<Effect> effects = new ArrayList<>();
    private final List<Shard> moveShards = new ArrayList<>();

    /**
     * Crescent slash — fans of crescents sent toward the target's predicted
     * position; Phase 2 fires a second, offset volley.
     */
    private boolean tickCrescent(ServerLevel level, LivingEntity target, int tick) {
        int volleys = getPhase() == Phase.PHASE_2 ? 2 : 1;
        // This switch expression has no default, so any new Phase constant must get a case here or
        // the file will not compile.
        int spread = switch (getPhase()) {
            case BASE -> 1;
            case PHASE_1 -> 3;
            case PHASE_2 -> 5;
        };
        final int first = 14; // release tick for the first volley
        if (tick == 0) {
            anim("windup");
            level.playSound(null, blockPosition(), SoundEvents.EVOKER_PREPARE_ATTACK, SoundSource.HOSTILE, 1.0F, 1.3F);
        }
        // Telegraph the windup with a flare and sparks at the hand.
        if (tick < first) {
            faceTowards(target);
            Vec3 arm = position().add(right().scale(0.5)).add(0, 2.6, 0);
            if (tick == 1) HerobrineFx.flare(level, arm, getPhase().ordinal(), 1.1F, first + 2);
            if (tick % 2 == 0) HerobrineFx.sparks(level, arm, getPhase().ordinal(), 3, 0.5F, 0.05F);
        }
        for (int v = 0; v < volleys; v++) {
            if (tick == first + v * 10) {
                faceTowards(target);
                anim(v % 2 == 0 ? "slash_wide" : "slash_wide_back"); // alternate sides
                // Lead the aim by the target's current velocity so a moving
                // player actually has to dodge sideways.
                Vec3 aimPoint = target.position()
                        .add(targetVelocity.scale(distanceTo(target) / 1.1D));
                Vec3 toTarget = horizontal(aimPoint.subtract(position()));
                // A target almost straight above or below leaves no usable horizontal direction,
                // so fall back to the facing direction.
                Vec3 forward = toTarget.lengthSqr() < 1.0E-4 ? forward() : toTarget.normalize();
                double fan = 16.0; // degrees between crescents in a volley
                // Even volleys fan out symmetrically; odd volleys shift a half
                // step so the gaps left by one sweep are covered by the next.
                double offset = (v % 2 == 1) ? fan / 2.0 : 0.0;
                for (int i = 0; i < spread; i++) {
                    // Spreads the crescents evenly around forward. With spread 5 they sit at -32,
                    // -16, 0, 16 and 32 degrees, and the offset volley shifts them to -24 through
                    // 40. With spread 1 there is a single crescent at 0.
                    double degrees = (i - (spread - 1) / 2.0) * fan + offset;
                    Vec3 dir = forward.yRot((float) Math.toRadians(degrees));
                    effects.add(new Crescent(position().add(0, 1.0, 0).add(dir), dir, 22, 0.75F));
                }
                level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 1.4F, 0.6F);
                level.playSound(null, blockPosition(), SoundEvents.TRIDENT_THROW.value(), SoundSource.HOSTILE, 1.2F, 0.6F);
            }
        }
        // Ends four ticks after the last volley. BASE fires at tick 14 and ends at 28; PHASE_2
        // fires at 14 and 24 and ends at 38.
        return tick >= first + volleys * 10 + 4;
    }

    /**
     * Obsidian pincer — a clap wind-up, then the pincer closes on the target.
     */
    private boolean tickPincerMove(LivingEntity target, int tick) {
        if (tick == 0) {
            faceTowards(target);
            anim("clap");
            level().playSound(null, blockPosition(), SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.HOSTILE, 1.0F, 0.7F);
        }
        if (tick == 12) obsidianPincer(target);
        return tick >= 16;
    }

    /**
     * Seismic fissure — the boss slams the ground and sends a fissure from
     * its feet toward the target. Phase 2 adds two flanking fissures.
     */
    private boolean tickFissureMove(ServerLevel level, LivingEntity target, int tick) {
        if (tick == 0) {
            faceTowards(target);
            anim("slam_raise");
            level.playSound(null, blockPosition(), SoundEvents.EVOKER_PREPARE_ATTACK, SoundSource.HOSTILE, 1.0F, 0.6F);
        }
        if (tick < 10) faceTowards(target); // keep locked on during the raise
        final int slam = 10;
        if (tick == slam) {
            anim("ground_punch");
            level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.2F, 0.5F);
            level.playSound(null, blockPosition(), SoundEvents.DEEPSLATE_BREAK, SoundSource.HOSTILE, 1.5F, 0.5F);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.OBSIDIAN.defaultBlockState()),
                    getX(), getY() + 0.2, getZ(), 40, 0.8, 0.1, 0.8, 0.15);
            HerobrineFx.burst(level, position(), getPhase().ordinal(), 2.2F);

            Vec3 toTarget = horizontal(target.position().subtract(position()));
            Vec3 forward = toTarget.lengthSqr() < 1.0E-4 ? forward() : toTarget.normalize();
            Vec3 origin = position().add(forward.scale(1.5));
            // Main crack heads toward the target.
            effects.add(new Fissure(origin, forward, 22, target));
            if (getPhase() == Phase.PHASE_2) {
                // Two flanking fissures at ±30 degrees.
                effects.add(new Fissure(origin, forward.yRot((float) Math.toRadians(30)), 18, null));
                effects.add(new Fissure(origin, forward.yRot((float) Math.toRadians(-30)), 18, null));
            }
        }
        return tick >= slam + 6;
    }

    /**
     * Shard storm — shards rise around the boss, then get thrown at the
     * target one at a time.
     */
    private boolean tickShardStorm(ServerLevel level, LivingEntity target, int tick) {
        // The phase is read every tick, so a phase change mid-move also changes gap and the end
        // tick.
        int count = getPhase() == Phase.PHASE_2 ? 8 : 5; // shards that erupt and get thrown
        final int liftEnd = 22;
        int gap = getPhase() == Phase.PHASE_2 ? 3 : 5;   // ticks between throws
        if (tick == 0) {
            anim("lift");
            level.playSound(null, blockPosition(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.HOSTILE, 1.2F, 0.6F);
            level.playSound(null, blockPosition(), SoundEvents.DEEPSLATE_BREAK, SoundSource.HOSTILE, 1.5F, 0.5F);
            // Spawn a fresh set of orbiting shards.
            moveShards.clear();
            for (int i = 0; i < count; i++) {
                Shard shard = Shard.orbiting(this, level, i, count);
                if (shard != null) {
                    effects.add(shard);
                    moveShards.add(shard);
                }
            }
        }
        faceTowards(target);
        // Throw the shards one at a time; the boss faces the target so they launch forward.
        if (tick >= liftEnd && (tick - liftEnd) % gap == 0) {
            // Throw slot n goes to shard n. If Shard.orbiting returned null for some shards, the
            // list is shorter and the later slots throw nothing.
            int idx = (tick - liftEnd) / gap;
            if (idx < moveShards.size()) {
                Shard shard = moveShards.get(idx);
                // Only shards still in mode 0 are launched, so a shard is never launched twice.
                if (shard.mode == 0) {
                    shard.launchAt(target);
                    HerobrineFx.sparks(level, shard.pos, getPhase().ordinal(), 8, 0.2F, 0.35F);
                    anim("throw");
                    level.playSound(null, blockPosition(), SoundEvents.SHULKER_SHOOT, SoundSource.HOSTILE, 1.2F, 0.6F);
                }
            }
        }
        // BASE throws at 22, 27, ... 42 and ends at 51. PHASE_2 throws at 22, 25, ... 43 and ends
        // at 50.
        return tick >= liftEnd + count * gap + 4;
    }

    /**
     * Meteor rain — the boss climbs to a hover and calls down three waves of
     * meteors, each wave one meteor larger. The first meteor of every wave
     * leads the target with its current velocity; the rest scatter around it.
     */
    private boolean tickMeteorRain(ServerLevel level, LivingEntity target, int tick) {
        final int perWave = 5;
        final int gap = 22;
        // Waves land at ticks 12, 34 and 56 with 5, 6 and 7 meteors, 18 in all. The pose returns
        // to channel at 24, 46 and 68.
        final int slam = 12;
        if (tick == 0) {
            anim("channel");
            setNoGravity(true);
            level.playSound(null, blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2.0F, 0.5F);
        }
        // Climb to the hover point, then hold steady for the barrage.
        setDeltaMovement(tick < slam ? new Vec3(0, 0.12, 0) : Vec3.ZERO);
        // Clearing fall distance every tick keeps the drop after the hover from counting as a long
        // fall.
        fallDistance = 0.0F;
        faceTowards(target);
        Vec3 above = new Vec3(getX(), getY() + 2.4, getZ());
        if (tick % 3 == 0) HerobrineFx.embers(level, above, getPhase().ordinal(), 5, 0.5F, 0.1F);
        for (int wave = 0; wave < 3; wave++) {
            if (tick == slam + wave * gap) {
                anim("call_down"); // restart the barrage pose each wave
                HerobrineFx.pillar(level, above, getPhase().ordinal(), 0.45F, 40.0F, 9);
                spawnMeteorWave(level, target, perWave + wave); // each wave adds one meteor
                level.playSound(null, target.blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 1.5F, 0.5F);
            }
            if (tick == 2 * slam + wave * gap) anim("channel");
        }
        if (tick == 90) {
            stopTriggeredAnim("action", "channel"); // release the hover
            setNoGravity(false);
        }
        return tick >= 94;
    }

    private void spawnMeteorWave(ServerLevel level, LivingEntity target, int count) {
        final int flightTicks = 26; // ticks a meteor takes to fall
        for (int i = 0; i < count; i++) {
            Vec3 impact;
            if (i == 0) {
                // First meteor of every wave lands where the target is headed.
                impact = target.position().add(targetVelocity.x * flightTicks, 0,
                        targetVelocity.z * flightTicks);
            } else {
                // The other meteors land 2 to 7 blocks from the target in a random direction.
                double angle = random.nextDouble() * Math.PI * 2.0;
                double radius = 2.0 + random.nextDouble() * 5.0;
                impact = target.position().add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
            }
            impact = new Vec3(impact.x, groundY(level, impact.x, impact.z, target.getY()), impact.z);
            // Each meteor starts 20 blocks above its impact point and up to 5 blocks off on each
            // horizontal axis.
            Vec3 start = impact.add((random.nextDouble() - 0.5) * 10.0, 20.0,
                    (random.nextDouble() - 0.5) * 10.0);
            Shard meteor = Shard.meteor(this, level, start, impact, flightTicks);
            if (meteor != null) effects.add(meteor);
        }
    }

    private static final int DEATH_MAX_DEBRIS = 160;

    // --- Sky hunt: taunt, take flight, circle the target, then dive and
    // smash down from above, boosting with fireworks along the way ---
    private enum SkyStage {TAUNT, ASCEND, CIRCLE, APEX, DIVE, GROUNDED, REBOUND}

    private SkyStage skyStage;
    private int skyStageTick;
    private Vec3 skyAim;
    private double skyCruiseY;
    private double skyDiveStartY;
    private double skyOrbitAngle;
    private int skyOrbitDir = 1;
    private int skySmashes;
    private int skyLastSmashTick = -100;
    private boolean skyComboLap;
    private boolean skyLastHit;
    private boolean skyFinal;
    private int skyRocketTimer;
    private final ArrayDeque<Vec3> skyTrailPoints = new ArrayDeque<>();

    private static final int DEATH_CLIMAX_TICK = 110;

    private boolean tickSkyHunt(ServerLevel level, LivingEntity target, int tick) {
        if (tick == 0) {
            setSkyStage(SkyStage.TAUNT);
        }
        fallDistance = 0.0F;
        // s counts ticks within the current stage and is 0 on the first tick after setSkyStage.
        // tick counts the whole move.
        int s = skyStageTick++;
        switch (skyStage) {
            case TAUNT:
                getNavigation().stop();
                setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
                faceTowards(target);
                if (s == 0) {
                    anim("roar");
                    eyeFlash(level);
                    level.playSound(null, blockPosition(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 1.5F, 0.7F);
                    for (ServerPlayer player : getBossBarPlayers()) {
                        player.sendSystemMessage(Component.translatable("message.legendarybosses.herobrine.sky_hunt_taunt")
                                .withStyle(ChatFormatting.DARK_RED));
                    }
                }
                // The taunt holds for 50 ticks before takeoff.
                if (s >= 50) beginSkyHunt(level, target);
                break;
            case ASCEND: {
                // Climb away from the target until cruise height is reached.
                Vec3 out = horizontal(position().subtract(target.position()));
                out = out.lengthSqr() < 1.0E-4 ? forward().reverse() : out.normalize();
                steer(new Vec3(out.x * 0.35, 1.15, out.z * 0.35), 0.35);
                skyTrail(level, 0.12F, 8);
                // Stops climbing at cruise height, after 30 ticks, or on hitting a ceiling,
                // whichever comes first.
                if (getY() >= skyCruiseY - 1.0 || s >= 30 || verticalCollision) {
                    startCircling(target);
                }
                break;
            }
            case CIRCLE: {
                // Laps get shorter with every smash landed.
                int circleTicks = skyFinal ? 44 : Math.max(16, 36 - skySmashes * 3);
                // At 0.1 radians per tick on an 8-block radius, a full lap takes about 63 ticks.
                skyOrbitAngle += skyOrbitDir * 0.1;
                Vec3 spot = new Vec3(target.getX() + Math.cos(skyOrbitAngle) * 8.0, skyCruiseY,
                        target.getZ() + Math.sin(skyOrbitAngle) * 8.0);
                steer(capLength(spot.subtract(position()).scale(0.3), 1.4), 0.3);
                skyTrail(level, 0.12F, 8);
                // While circling, a rocket fires every 22 ticks.
                if (--skyRocketTimer <= 0) boostRocket(level);
                if (s >= circleTicks) setSkyStage(SkyStage.APEX);
                break;
            }
            case APEX: {
                // Combo laps hold the apex for only 6 ticks. The final apex holds for 20.
                int apexTicks = skyFinal ? 20 : skyComboLap ? 6 : skySmashes >= 5 ? 10 : 13;
                if (s == 0) {
                    if (!skyComboLap) setFlightLook((byte) 2);
                    anim("mace_raise");
                    eyeFlash(level);
                    level.playSound(null, blockPosition(), SoundEvents.PHANTOM_SWOOP, SoundSource.HOSTILE, 2.0F,
                            skyComboLap ? 0.9F : 0.6F);
                }
                steer(new Vec3(0, 0.04, 0), skyComboLap ? 0.6 : 0.35);
                faceTowards(target);
                // Keep tracking the landing spot until shortly before the dive.
                if (!skyComboLap && s < apexTicks - 7 || skyAim == null) {
                    skyAim = predictLanding(level, target, 8);
                }
                drawSmashTell(level);
                if (s >= apexTicks) {
                    skyDiveStartY = getY();
                    level.playSound(null, blockPosition(), SoundEvents.MACE_SMASH_AIR, SoundSource.HOSTILE, 2.0F, 0.7F);
                    setSkyStage(SkyStage.DIVE);
                }
                break;
            }
            case DIVE: {
                // Speed builds each tick. Combo dives reach the 3.4 cap at s = 4, and normal dives
                // reach 3.2 at s = 6.
                double speed = skyComboLap ? Math.min(3.4, 1.8 + s * 0.5) : Math.min(3.2, 0.9 + s * 0.4);
                Vec3 to = skyAim.subtract(position());
                drawSmashTell(level);
                skyTrail(level, 0.3F, 9);
                // The arrived check also guards the normalize below, which would otherwise run on
                // a zero vector.
                boolean arrived = to.length() <= speed;
                // Keeps diving until it arrives, lands, hits a floor or ceiling, or runs 40 ticks.
                // A wall only counts after the first three dive ticks.
                if (!arrived && !onGround() && !verticalCollision && (!horizontalCollision || s <= 2) && s <= 40) {
                    setDeltaMovement(to.normalize().scale(speed));
                    break;
                }
                // Snap onto the aim point if it is reachable this tick.
                if (arrived && level.noCollision(this, getBoundingBox().move(to))) {
                    setPos(skyAim.x, skyAim.y, skyAim.z);
                }
                setDeltaMovement(Vec3.ZERO);
                skySmash(level, target);
                setSkyStage(SkyStage.GROUNDED);
                break;
            }
            case GROUNDED: {
                setNoGravity(false);
                setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
                // Final smash: 30 ticks. Normal lap: 12. Combo hit: 2. Combo miss: 16.
                int stuck = skyFinal ? 30 : !skyComboLap ? 12 : skyLastHit ? 2 : 16;
                if (s >= stuck) {
                    if (skyFinal) return true;
                    // Combo laps can only start before tick 530. The cruise height must be set
                    // after this check, because it depends on the result.
                    skyComboLap = tick < 530;
                    if (skyComboLap) skyCruiseY = cruiseY(level, target, 10.0);
                    windBurst(level);
                    setSkyStage(SkyStage.REBOUND);
                }
                break;
            }
            case REBOUND: {
                Vec3 out = horizontal(position().subtract(target.position()));
                out = out.lengthSqr() < 1.0E-4 ? forward().reverse() : out.normalize();
                if (skyComboLap) {
                    // Combo lap: bounce straight back up into another smash.
                    if (s == 0) boostRocket(level);
                    steer(new Vec3(out.x * 0.55, 1.6, out.z * 0.55), 0.45);
                    skyTrail(level, 0.12F, 8);
                    skyAim = predictLanding(level, target, 8);
                    drawSmashTell(level);
                    if (getY() >= skyCruiseY - 1.0 || s >= 12 || verticalCollision) {
                        setSkyStage(SkyStage.APEX);
                    }
                    break;
                }
                steer(new Vec3(out.x * 0.4, 1.0, out.z * 0.4), 0.25);
                skyTrail(level, 0.12F, 8);
                // A normal rebound climbs at least 10 ticks unless a ceiling stops it.
                if (s < 10 && !verticalCollision) break;
                // Must come before startCircling, which reads skyFinal to raise the final lap 5
                // blocks higher.
                skyFinal = tick >= 530;
                boostRocket(level);
                startCircling(target);
                break;
            }
            default:
                break;
        }
        updateFlightTilt();
        // Hard cap: the hunt ends at tick 850 even if the final smash never happens.
        return tick >= 850;
    }

    private void beginSkyHunt(ServerLevel level, LivingEntity target) {
        skySmashes = 0;
        skyComboLap = false;
        skyFinal = false;
        skyLastSmashTick = -100;
        skyAim = null;
        skyOrbitDir = random.nextBoolean() ? 1 : -1;
        ItemStack mace = new ItemStack(Items.MACE);
        mace.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        setItemSlot(EquipmentSlot.MAINHAND, mace);
        setDropChance(EquipmentSlot.MAINHAND, 0.0F);
        setNoGravity(true);
        setFlightLook((byte) 1);
        anim("glide");
        skyCruiseY = cruiseY(level, target, 16.0);
        setSkyStage(SkyStage.ASCEND);
        setDeltaMovement(0.0, 0.9, 0.0);
        boostRocket(level);
        level.playSound(null, blockPosition(), SoundEvents.ARMOR_EQUIP_ELYTRA.value(), SoundSource.HOSTILE,
                2.0F, 0.8F);
        skyGust(level);
        for (ServerPlayer player : getBossBarPlayers()) {
            player.sendSystemMessage(Component.translatable("message.legendarybosses.herobrine.sky_hunt")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        }
    }

    private void endSkyHunt() {
        skyStage = null;
        setFlightLook((byte) 0);
        entityData.set(DATA_FLIGHT_TILT, 0.0F);
        applyPhaseLook(getPhase());
        // Meteor rain stays on cooldown for at least 300 ticks after a sky hunt.
        moveCooldowns.put(Move.METEOR_RAIN, Math.max(cooldown(Move.METEOR_RAIN), 300));
    }

    private void startCircling(LivingEntity target) {
        if (level() instanceof ServerLevel level) {
            skyCruiseY = cruiseY(level, target, 16.0 + (skyFinal ? 5.0 : 0.0));
        }
        // The orbit starts at the boss's current bearing from the target, so the lap begins
        // without a jump.
        skyOrbitAngle = Math.atan2(getZ() - target.getZ(), getX() - target.getX());
        skyComboLap = false;
        setFlightLook((byte) 1);
        anim("glide");
        setSkyStage(SkyStage.CIRCLE);
    }

    private Vec3 predictLanding(ServerLevel level, LivingEntity target, int leadTicks) {
        double x = target.getX() + targetVelocity.x * leadTicks;
        double z = target.getZ() + targetVelocity.z * leadTicks;
        return new Vec3(x, groundY(level, x, z, target.getY()), z);
    }

    private void setSkyStage(SkyStage stage) {
        skyStage = stage;
        skyStageTick = 0;
    }

    private void setFlightLook(byte look) {
        entityData.set(DATA_FLIGHT, look);
    }

    private void boostRocket(ServerLevel level) {
        skyRocketTimer = 22;
        level.addFreshEntity(new FireworkRocketEntity(level, new ItemStack(Items.FIREWORK_ROCKET), this));
        HerobrineFx.sparks(level, position().add(0, 0.6, 0), getPhase().ordinal(), 10, 0.2F, 0.25F);
    }

    private void skyTrail(ServerLevel level, float size, int lifetime) {
        skyTrailPoints.add(position().add(0, 1.0, 0));
        // Keeps three points and draws a streak between the two oldest, so the trail lags about
        // three ticks behind the boss.
        if (skyTrailPoints.size() > 3) {
            HerobrineFx.streak(level, skyTrailPoints.poll(), skyTrailPoints.peek(), getPhase().ordinal(), size, lifetime);
        }
    }

    private void skyGust(ServerLevel level) {
        HerobrineFx.sweep(level, position(), getPhase().ordinal(), 0.8F, 5.0F);
        HerobrineFx.dust(level, position(), 8, 0.8F, 0.5F);
        // Clearing the points keeps a streak from being drawn across the takeoff.
        skyTrailPoints.clear();
    }

    private void drawSmashTell(ServerLevel level) {
        // Drawn on every other stage tick. The final smash shows a wider zone.
        if (skyAim == null || skyStageTick % 2 != 0) return;
        double radius = skyFinal ? 5.5 : 3.5;
        HerobrineFx.trackedZone(level, this, skyAim, getPhase().ordinal(), (float) radius, 6, 0.5F);
    }

    private double cruiseY(ServerLevel level, LivingEntity target, double maxAbove) {
        BlockPos base = target.blockPosition();
        int rise = 0;
        // Scans upward from the target's block and records the last clear height before the first
        // solid block, checking at most maxAbove + 3 blocks.
        for (int y = 1; y <= (int) maxAbove + 3; y++) {
            BlockPos up = base.above(y);
            if (!level.getBlockState(up).getCollisionShape(level, up).isEmpty()) break;
            rise = y;
        }
        // Three blocks of headroom are kept below any ceiling, but the result never drops below 3.
        // With maxAbove 16 in open sky it gives +16. A ceiling 8 blocks up gives +4.
        return target.getY() + Mth.clamp(rise - 3, 3, maxAbove);
    }

    private void steer(Vec3 desired, double blend) {
        Vec3 next = getDeltaMovement().lerp(desired, blend);
        setDeltaMovement(next);
        hasImpulse = true;
        // Turns only when horizontal speed exceeds 0.05 per tick, so pure climbs and drops keep
        // the current facing.
        if (next.horizontalDistanceSqr() > 0.0025) {
            // Converts the motion direction to Minecraft yaw, where 0 faces +Z.
            float yaw = (float) (Math.toDegrees(Math.atan2(next.z, next.x)) - 90.0);
            setYRot(yaw);
            yBodyRot = yaw;
            yHeadRot = yaw;
        }
    }

    private static Vec3 capLength(Vec3 v, double max) {
        double len = v.length();
        return len > max ? v.scale(max / len) : v;
    }

    /**
     * Tilts the renderer to match flight: while soaring with the Elytra pose,
     * derive the pitch from the actual velocity so he banks through dives and
     * climbs instead of gliding level.
     */
    private void updateFlightTilt() {
        float tilt = 0.0F;
        if (getFlightLook() == 1) {
            Vec3 motion = getDeltaMovement();
            double climb = Math.toDegrees(Math.atan2(motion.y, Math.sqrt(motion.horizontalDistanceSqr())));
            // Level flight gives -90 and a 45-degree climb gives -45. Straight up clamps to -15
            // and straight down clamps to -150. Any pose other than gliding resets the tilt to 0.
            tilt = (float) Mth.clamp(-90.0 + climb, -150.0, -15.0);
        }
        entityData.set(DATA_FLIGHT_TILT, tilt);
    }
}
