package com.jalberen.legendarybosses.entity.boss;
import com.jalberen.legendarybosses.entity.DreadSkeletonEntity;
import com.jalberen.legendarybosses.entity.fx.DisplayFx;
import com.jalberen.legendarybosses.entity.fx.NaeusFx;
import com.jalberen.legendarybosses.registry.ModEntityTypes;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.SkeletonHorse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;

/**
 * Every move below runs from tick t = 0 and returns true on the tick the move is over.
 */
public class NaeusEntity extends AbstractLegendBoss implements GeoEntity, CinematicBoss {

    // ========================================================================
    // ATTACKS
    // ========================================================================

    private final EnumMap<Move, Integer> moveCooldowns = new EnumMap<>(Move.class);
    private Move chainNext;
    private Vec3 moveAnchor;
    private float cinemaYaw;
    private LivingEntity chained;
    private final List<DisplayFx.Handle> chainLinks = new ArrayList<>();
    /**
     * Hand position when the chain was cast. The link displays are spawned there and only offset
     * from it, so it must stay fixed while they live.
     */
    private Vec3 chainAnchor;
    private Vec3 targetVelocity = Vec3.ZERO;
    private final List<Effect> effects = new ArrayList<>();
    private NaeusFx dfx;

    // ============ SOUL PEARL ============
    private boolean tickSoulPearl(ServerLevel level, LivingEntity target, int t) {
        if (t == 0) {
            faceTowards(target);
            anim("throw");
        }
        if (t == 6) {
            // Leads the target by 14 ticks of its velocity, matching the 14-tick pearl flight from
            // t = 6 to the teleport at t = 20.
            Vec3 aim = target.position().add(targetVelocity.scale(14));
            moveAnchor = new Vec3(aim.x, groundY(level, aim.x, aim.z, target.getY()), aim.z);
            Vec3 hand = position().add(0, 2.2, 0).add(right().scale(-0.4));
            effects.add(new PearlFlight(hand, moveAnchor.add(0, 0.4, 0), 14));
            dfx().staticRing(moveAnchor, 3.2F, 28, 0, 0.12F);
            level.playSound(null, blockPosition(), SoundEvents.ENDER_PEARL_THROW, SoundSource.HOSTILE, 1.5F, 0.6F);
        }
        if (t == 20) {
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, getX(), getY() + 1, getZ(), 30, 0.3, 0.8, 0.3, 0.1);
            level.playSound(null, blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 1.5F, 0.6F);
            // Lands 3.5 blocks above the mark, then falls at 1 block per tick for t = 21 to 25 to
            // hit the ground by t = 26.
            teleportTo(moveAnchor.x, moveAnchor.y + 3.5, moveAnchor.z);
            faceTowards(target);
            anim("plunge");
            setDeltaMovement(0, -0.4, 0);
            level.sendParticles(ParticleTypes.SOUL, getX(), getY() + 1, getZ(), 16, 0.3, 0.6, 0.3, 0.05);
        }
        if (t > 20 && t < 26) setDeltaMovement(0, -1.0, 0);
        if (t == 26) {
            Vec3 crater = new Vec3(getX(), groundY(level, getX(), getZ(), getY()), getZ());
            pulse(2);
            level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.2F, 0.8F);
            level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 2.0F, 0.5F);
            dfx().ring(crater, 0.5F, 4.5F, 7, 0, 0.4F);
            dfx().cracks(crater, 10, 1.5, 4.0, 30);
            dfx().soulFlames(crater, 8, 3.0, 14);
            groundBurst(level, crater, 20);
            // The box is square, so the distance check trims it to a 3.4-block circle. Victims
            // within 1.6 blocks take 1.8x, the rest 1.3x.
            for (LivingEntity victim : victims(new AABB(crater, crater).inflate(3.4, 2.5, 3.4))) {
                double dist = horizontal(victim.position().subtract(crater)).length();
                if (dist <= 3.4 && strike(victim, dist < 1.6 ? 1.8F : 1.3F)) {
                    Vec3 push = horizontal(victim.position().subtract(crater));
                    // A victim standing exactly on the crater has no push direction, so Naeus's
                    // forward is used instead.
                    knock(victim, push.lengthSqr() < 1.0E-4 ? forward() : push, 0.9, 0.6);
                }
            }
        }
        return t >= 38;
    }

    // ============ SOUL CHAINS ============
    private boolean tickSoulChains(ServerLevel level, LivingEntity target, int t) {
        if (t == 0) {
            faceTowards(target);
            anim("pull");
            level.playSound(null, blockPosition(), SoundEvents.CHAIN_PLACE, SoundSource.HOSTILE, 2.0F, 0.5F);
        }
        if (t < 10) {
            // lock-on rune on the prey
            faceTowards(target);
            double spin = t * 0.9;
            for (int i = 0; i < 3; i++) {
                double a = spin + i * Math.PI * 2 / 3;
                tellParticles(level, ParticleTypes.SOUL_FIRE_FLAME,
                        target.getX() + Math.cos(a) * 0.9, target.getY() + 0.1 + t * 0.08,
                        target.getZ() + Math.sin(a) * 0.9, 1, 0, 0, 0, 0);
            }
        }
        if (t == 10) {
            // Returning true here ends the move with no chain. Before t = 10 chained is still
            // null, so the move keeps running.
            if (!hasLineOfSight(target) || distanceTo(target) > 20) {
                level.playSound(null, blockPosition(), SoundEvents.CHAIN_BREAK, SoundSource.HOSTILE, 1.5F, 0.7F);
                return true;
            }
            chained = target;
            chainAnchor = chainHand();
            // One display entity per chain link, about 0.75 blocks each.
            int links = Mth.clamp((int) (chainAnchor.distanceTo(chainEnd(target)) / 0.75), 2, 28);
            for (int i = 0; i < links; i++) {
                chainLinks.add(vfx().block(Blocks.CHAIN.defaultBlockState(), chainAnchor,
                        DisplayFx.Pose.box(new Vector3f(), new Quaternionf(), new Vector3f())).forever());
            }
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20, 4, false, false));
            level.playSound(null, target.blockPosition(), SoundEvents.CHAIN_HIT, SoundSource.HOSTILE, 2.0F, 0.6F);
            level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 1.5F, 0.6F);
        }
        // When the move ends, chained is null again, because every path that returns true after t
        // = 10 calls releaseChain.
        if (chained == null) return false;
        layChain();
        if (t >= 16) {
            // Reel the prey to a point in front of Naeus.
            Vec3 spot = position().add(forward().scale(1.6));
            Vec3 toSpot = spot.subtract(chained.position());
            // The pull stops when the prey is within 2.4 blocks, when it dies, or at t = 34 at the
            // latest.
            boolean onTop = horizontal(toSpot).length() < 2.4 || t >= 34 || !chained.isAlive();
            if (onTop) {
                chained.setDeltaMovement(Vec3.ZERO);
                // Without this the new velocity is not sent to the client, and a player would not
                // move.
                chained.hurtMarked = true;
                releaseChain();
                // The cooldown is cleared so the queued slash can follow at once.
                moveCooldowns.put(Move.SLASH_COMBO, 0);
                chainNext = Move.SLASH_COMBO; // the pull sets them up for the blades
                return true;
            }
            Vec3 pull = toSpot.normalize().scale(1.05);
            // The minimum upward 0.12 keeps the prey off the ground while it is dragged. Fall
            // distance is reset so the drag causes no fall damage.
            chained.setDeltaMovement(pull.x, Math.max(0.12, pull.y), pull.z);
            chained.hurtMarked = true;
            chained.fallDistance = 0;
            if (t % 3 == 0) level.playSound(null, chained.blockPosition(), SoundEvents.CHAIN_STEP, SoundSource.HOSTILE, 1.5F, 0.6F);
        }
        return false; // still holding them (t in 10..15)
    }

    /** Where the chain starts: Naeus's left hand. */
    private Vec3 chainHand() {
        return position().add(0, 1.5, 0).add(forward().scale(0.6)).add(right().scale(-0.35));
    }

    /** Where the chain ends: a little above the middle of the victim's body. */
    private static Vec3 chainEnd(LivingEntity victim) {
        return victim.position().add(0, victim.getBbHeight() * 0.55, 0);
    }

    /**
     * Stretches the chain links along the line from the hand to the chained
     * victim, each link a CHAIN block scaled along its Y axis.
     */
    private void layChain() {
        // After releaseChain the list is empty, so this returns early.
        if (chained == null || chainLinks.isEmpty() || chainAnchor == null) return;
        Vec3 from = chainHand();
        Vec3 to = chainEnd(chained);
        Vec3 d = to.subtract(from);
        double len = d.length();
        // A zero-length chain cannot be normalized into a direction.
        if (len < 1.0E-3) return;
        Vector3f y = DisplayFx.vec(d.normalize());
        // Orthonormal frame with the chain running along Y.
        Vector3f x = new Vector3f(y).cross(Math.abs(y.y) > 0.95F
                ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0)).normalize();
        Vector3f z = new Vector3f(x).cross(y).normalize();
        Quaternionf rot = DisplayFx.basis(x, y, z);
        // Each link covers an equal share, for example 9 blocks / 12 links = 0.75. The 1.05
        // stretch makes links overlap so no gaps show.
        float link = (float) (len / chainLinks.size());
        for (int i = 0; i < chainLinks.size(); i++) {
            Vec3 point = from.add(d.scale((i + 0.5) / chainLinks.size()));
            // Alternate the roll a quarter turn, so the rod reads as twisted steel.
            Quaternionf twist = new Quaternionf(rot).rotateY(i % 2 == 0 ? 0 : Mth.HALF_PI);
            // Offsets are relative to chainAnchor, where each display was spawned.
            chainLinks.get(i).moveNow(DisplayFx.Pose.box(
                    DisplayFx.vec(point.subtract(chainAnchor)),
                    twist, new Vector3f(1.0F, link * 1.05F, 1.0F)), 1);
        }
    }

    private void releaseChain() {
        // Clearing the list is what marks the chain as gone for layChain.
        for (DisplayFx.Handle link : chainLinks) link.kill();
        chainLinks.clear();
        if (chained != null && level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.SOUL, chained.getX(), chained.getY() + 1, chained.getZ(), 8, 0.3, 0.4, 0.3, 0.03);
        }
        chained = null;
        chainAnchor = null;
    }

    // ============ SOUL CAVALRY CHARGE ============
    /**
     * Warns with two lanes of soul particles, then spawns three skeleton horses
     * abreast, each carrying a dread swordsman, and hands them to a Cavalry effect.
     */
    private boolean tickDeathCharge(ServerLevel level, LivingEntity target, int t) {
        if (t == 0) {
            faceTowards(target);
            anim("command");
            // The lane starts behind Naeus and runs toward the target.
            Vec3 to = horizontal(target.position().subtract(position()));
            Vec3 dir = to.lengthSqr() < 1.0E-4 ? forward() : to.normalize();
            // The lane starts 4 blocks behind Naeus, so the charge passes through his spot toward
            // the target.
            moveAnchor = position().subtract(dir.scale(4.0));
            cinemaYaw = (float) (Math.toDegrees(Math.atan2(dir.z, dir.x)) - 90.0);
            level.playSound(null, blockPosition(), SoundEvents.SKELETON_HORSE_AMBIENT, SoundSource.HOSTILE, 2.0F, 0.5F);
            for (ServerPlayer player : getBossBarPlayers()) {
                player.displayClientMessage(Component.translatable("message.legendarybosses.naeus.charge")
                        .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), true);
            }
        }
        Vec3 dir = facing(cinemaYaw);
        // This is dir turned a quarter turn in the horizontal plane.
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        // Warning lanes on both flanks of the charge.
        if (t < 22 && t % 2 == 0) {
            for (int lane = -1; lane <= 1; lane += 2) {
                // There are 17 motes per lane, every 2 blocks out to 32 blocks, on lanes 3 blocks
                // to each side.
                for (int along = 0; along < 34; along += 2) {
                    Vec3 p = moveAnchor.add(dir.scale(along)).add(side.scale(lane * 3.0));
                    tellParticles(level, ParticleTypes.SOUL, p.x,
                            groundY(level, p.x, p.z, moveAnchor.y) + 0.1, p.z, 1, 0.1, 0, 0.1, 0);
                }
            }
            if (t % 6 == 0) {
                level.playSound(null, BlockPos.containing(moveAnchor), SoundEvents.HORSE_GALLOP, SoundSource.HOSTILE, 2.0F, 0.5F);
            }
        }
        if (t == 22) {
            // Three horses abreast, the outer ones set slightly back.
            List<SkeletonHorse> horses = new ArrayList<>();
            List<DreadSkeletonEntity> riders = new ArrayList<>();
            for (double lane : new double[] { -1.8, 0.0, 1.8 }) {
                // Outer horses sit 1.8 blocks to the side and 0.9 blocks back.
                Vec3 at = moveAnchor.add(side.scale(lane)).subtract(dir.scale(Math.abs(lane) * 0.5));
                SkeletonHorse horse = EntityType.SKELETON_HORSE.create(level);
                DreadSkeletonEntity rider = ModEntityTypes.DREAD_SKELETON.get().create(level);
                // If either entity cannot be created, that lane is skipped, so the Cavalry may get
                // fewer than three pairs.
                if (horse == null || rider == null) continue;
                double y = groundY(level, at.x, at.z, moveAnchor.y);
                horse.moveTo(at.x, y, at.z, cinemaYaw, 0);
                horse.setNoAi(true);
                horse.setInvulnerable(true);
                horse.addTag("legendarybosses.fx");
                level.addFreshEntity(horse);
                rider.moveTo(at.x, y, at.z, cinemaYaw, 0);
                rider.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(at)), MobSpawnType.MOB_SUMMONED, null);
                rider.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
                rider.serve(this, DreadSkeletonEntity.Role.SWORDSMAN);
                rider.setNoAi(true);
                rider.setInvulnerable(true);
                rider.addTag("legendarybosses.fx");
                level.addFreshEntity(rider);
                // Both entities are in the level before the rider mounts. Riding is forced.
                rider.startRiding(horse, true);
                horses.add(horse);
                riders.add(rider);
                level.sendParticles(ParticleTypes.SOUL, at.x, y + 1, at.z, 12, 0.4, 0.6, 0.4, 0.05);
            }
            effects.add(new Cavalry(horses, riders, dir, 40));
            level.playSound(null, BlockPos.containing(moveAnchor), SoundEvents.SKELETON_HORSE_DEATH, SoundSource.HOSTILE, 2.0F, 0.6F);
        }
        return t >= 26;
    }

    // ============ BANNER OF THE DAMNED ============

    private Rally rally;

    private boolean tickRally(ServerLevel level, LivingEntity target, int t) {
        if (t == 0) {
            anim("command");
            // The bearer spawns 3 blocks behind Naeus.
            Vec3 spot = position().subtract(forward().scale(3.0));
            moveAnchor = new Vec3(spot.x, groundY(level, spot.x, spot.z, getY()), spot.z);
            // A bone hand rises where the banner bearer will stand, and the horn sounds.
            dfx().boneHand(moveAnchor, getYRot(), 0, 14);
            level.playSound(null, blockPosition(), SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 2.5F, 0.7F);
        }
        if (t == 10) {
            DreadSkeletonEntity bearer = ModEntityTypes.DREAD_SKELETON.get().create(level);
            // If the bearer cannot be created, the move ends early with no Rally.
            if (bearer == null) return true;
            bearer.moveTo(moveAnchor.x, moveAnchor.y, moveAnchor.z, getYRot(), 0);
            bearer.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(moveAnchor)), MobSpawnType.MOB_SUMMONED, null);
            bearer.setCanPickUpLoot(false);
            bearer.serve(this, DreadSkeletonEntity.Role.BANNER);
            level.addFreshEntity(bearer);
            groundBurst(level, moveAnchor, 14);
            dfx().soulFlames(moveAnchor, 6, 1.5, 16);
            rally = new Rally(bearer, 400);
            effects.add(rally);
            for (ServerPlayer player : getBossBarPlayers()) {
                player.sendSystemMessage(Component.translatable("message.legendarybosses.naeus.rally")
                        .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
            }
        }
        return t >= 18;
    }

    // ============ SOUL SIPHON ============
    private static final DustParticleOptions VIOLET_SMALL = new DustParticleOptions(new Vector3f(0.7F, 0.42F, 1.0F), 0.8F);

    /**
     * Players being drained. Each stays linked only while alive, in the same
     * level, within 18 blocks and in line of sight.
     */
    private final List<ServerPlayer> siphoned = new ArrayList<>();

    private boolean tickSoulSiphon(ServerLevel level, LivingEntity target, int t) {
        if (t == 0) {
            anim("siphon");
            siphoned.clear();
            // Link every visible survival player within 14 blocks.
            for (ServerPlayer player : getBossBarPlayers()) {
                if (player.isCreative() || player.isSpectator()) continue;
                // Links form within 14 blocks but hold out to 18, so a player at the edge does not
                // drop out at once.
                if (player.distanceTo(this) >= 14) continue;
                if (!hasLineOfSight(player)) continue;
                siphoned.add(player);
            }
            level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 2.0F, 0.4F);
            level.playSound(null, blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 1.5F, 0.5F);
            // The move ends at once if no one is linked.
            if (siphoned.isEmpty()) return true; // no one to drain
        }
        Vec3 heart = position().add(0, 1.4, 0);
        Iterator<ServerPlayer> drinkers = siphoned.iterator();
        while (drinkers.hasNext()) {
            ServerPlayer player = drinkers.next();
            boolean held = player.isAlive() && player.level() == level
                    && player.distanceTo(this) <= 18 && hasLineOfSight(player);
            if (!held) {
                // The link breaks.
                level.sendParticles(ParticleTypes.SOUL, player.getX(), player.getY() + 1, player.getZ(), 10, 0.3, 0.4, 0.3, 0.05);
                level.playSound(null, player.blockPosition(), SoundEvents.CHAIN_BREAK, SoundSource.HOSTILE, 1.5F, 1.2F);
                player.displayClientMessage(Component.translatable("message.legendarybosses.naeus.siphon_broken")
                        .withStyle(ChatFormatting.GRAY), true);
                // Removing through the iterator is what lets a link be dropped during the loop.
                drinkers.remove();
                continue;
            }
            Vec3 from = player.position().add(0, 1.1, 0);
            if (t % 2 == 0) {
                // An arcing stream of motes flowing from the player to Naeus.
                Vec3 flow = heart.subtract(from);
                for (int i = 0; i < 12; i++) {
                    // Each mote's fraction f walks the 0..1 path and wraps, so the stream appears
                    // to flow toward Naeus. The sine lifts the middle by up to 0.4 blocks.
                    double f = (i + t * 0.35) % 12 / 12.0;
                    Vec3 point = from.add(flow.scale(f)).add(0, Math.sin(f * Math.PI) * 0.4, 0);
                    level.sendParticles(i % 3 == 0 ? VIOLET_SMALL : ParticleTypes.SOUL_FIRE_FLAME,
                            point.x, point.y, point.z, 1, 0, 0, 0, 0);
                }
            }
            if (t > 0 && t % 10 == 0) {
                // Every 10 ticks the drain hurts the player and heals Naeus.
                if (player.hurt(damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.2F)) {
                    heal(getMaxHealth() * 0.002F);
                    level.sendParticles(ParticleTypes.SOUL, heart.x, heart.y, heart.z, 4, 0.3, 0.3, 0.3, 0.02);
                }
            }
        }
        if (t % 12 == 0) level.playSound(null, blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 1.5F, 0.7F);
        // The t > 4 check cannot fire on t = 0 itself. After that, the move ends once every link
        // has broken.
        return (t > 4 && siphoned.isEmpty()) || t >= 70;
    }

    // ============ GRAVEYARD ============
    /**
     * Tombstones rise around the target, then each grave erupts in a soul
     * geyser in turn, 4 ticks apart, after a warning of glowing soul particles.
     */
    private final List<Vec3> graves = new ArrayList<>();

    private boolean tickGraveyard(ServerLevel level, LivingEntity target, int t) {
        final int tombstones = 8;
        final int warning = 22;
        if (t == 0) {
            anim("raise_dead");
            graves.clear();
            // Scattered around the target's predicted spot, at least 2.3 blocks apart.
            Vec3 center = target.position().add(targetVelocity.scale(10));
            graves.add(center);
            // Graves are placed 2.5 to 9 blocks from the center. There are 60 tries at most, so
            // fewer than 8 graves may be placed.
            for (int tries = 0; graves.size() < tombstones && tries < 60; tries++) {
                double a = random.nextDouble() * Math.PI * 2;
                double d = 2.5 + random.nextDouble() * 6.5;
                Vec3 spot = center.add(Math.cos(a) * d, 0, Math.sin(a) * d);
                if (graves.stream().allMatch(g -> horizontal(g.subtract(spot)).length() > 2.3)) graves.add(spot);
            }
            for (int i = 0; i < graves.size(); i++) {
                Vec3 spot = graves.get(i);
                Vec3 ground = new Vec3(spot.x, groundY(level, spot.x, spot.z, target.getY()), spot.z);
                graves.set(i, ground);
                // Each tombstone lasts until 14 ticks after its geyser.
                dfx().tombstone(ground, random.nextInt(360), i * 2, warning + i * 4 + 14);
            }
            level.playSound(null, target.blockPosition(), SoundEvents.ROOTED_DIRT_BREAK, SoundSource.HOSTILE, 2.0F, 0.5F);
            level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 2.0F, 0.4F);
        }
        // Soul particles over each grave until its geyser fires.
        for (int i = 0; i < graves.size(); i++) {
            Vec3 g = graves.get(i);
            int fire = warning + i * 4;
            // Warning particles start 6 ticks after the tombstone appears.
            if (t < fire && t > i * 2 + 6 && t % 3 == 0) {
                tellParticles(level, ParticleTypes.SOUL, g.x, g.y + 0.2, g.z, 2, 0.6, 0.05, 0.6, 0.01);
            }
            if (t == fire) {
                dfx().geyser(g, 4.0F, 8);
                groundBurst(level, g, 12);
                level.playSound(null, BlockPos.containing(g), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 2.0F, 0.7F);
                level.playSound(null, BlockPos.containing(g), SoundEvents.FIRECHARGE_USE, SoundSource.HOSTILE, 1.2F, 0.5F);
                for (LivingEntity victim : victims(new AABB(g, g).inflate(1.9, 3.0, 1.9))) {
                    if (horizontal(victim.position().subtract(g)).length() <= 1.9 && strike(victim, 1.1F)) {
                        soulBurn(victim);
                        // Launches the victim upward while keeping its horizontal motion.
                        victim.setDeltaMovement(victim.getDeltaMovement().x, 0.9, victim.getDeltaMovement().z);
                        victim.hurtMarked = true;
                    }
                }
                // The pulse sounds once, on the first geyser only.
                if (i == 0) pulse(1);
            }
        }
        // The move ends 6 ticks after the last geyser. With 8 graves that geyser fires at t = 50,
        // and the move ends at t = 60.
        return t >= warning + graves.size() * 4 + 6;
    }
}
