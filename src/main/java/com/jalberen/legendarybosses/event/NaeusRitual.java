/*
 * Turns a right-click with a Totem of Undying on a prepared grave into a timed boss summoning. The
 * click handler checks the structure, config, night and nearby bosses, consumes the totem and
 * queues a Ritual in the shared ACTIVE list. The server tick handler then advances every queued
 * Ritual once per tick and drops those whose tick returns true. Each Ritual plays a timeline keyed
 * on its age: structure checks until the strike, particles and sounds, messages at 45 and 85,
 * lightning at 110, the summon at 118, then up to 30 ticks for effects to finish. Server shutdown
 * clears every ritual's effects and empties the list.
 */
package com.jalberen.legendarybosses.event;

import com.jalberen.legendarybosses.config.LBConfig;
import com.jalberen.legendarybosses.entity.boss.NaeusEntity;
import com.jalberen.legendarybosses.entity.fx.DisplayFx;
import com.jalberen.legendarybosses.entity.fx.NaeusFx;
import com.jalberen.legendarybosses.registry.ModEntityTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Summoning ritual for Naeus: a Totem of Undying used on a Skeleton Skull that sits over a
 * 3x3 soul soil base with a lit soul campfire at each corner, at night. The ritual plays out
 * over several seconds, strikes the grave with visual lightning and then summons the boss
 * facing its summoner.
 */
@EventBusSubscriber(modid = "legendarybosses")
public final class NaeusRitual {

    /** Tick of the lightning strike. */
    private static final int STRIKE_TICK = 110;
    /**
     * Eight ticks after the strike, so the boss appears once the lightning has landed.
     */
    private static final int SUMMON_TICK = 118;
    /**
     * Upper bound on ticks kept after the summon for effects to finish; it is also reused as the
     * bone-hand threshold, where age must exceed 40.
     */
    private static final int CLEANUP_TICKS = 30;
    /** Ritual messages reach players within this distance. */
    private static final double MESSAGE_RADIUS = 48;
    /** No new ritual while a Naeus is within this distance. */
    private static final double EXISTING_BOSS_RADIUS = 96;

    /** The four corner campfire offsets around the skull. */
    private static final int[][] CORNERS = {
            {-1, -1}, {-1, 1}, {1, -1}, {1, 1}};

    /**
     * Rituals in progress, added only by the click handler on the server and removed by the tick
     * and stopping handlers; duplicates are prevented by matching level and skull position.
     */
    private static final List<Ritual> ACTIVE = new ArrayList<>();

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Level level = event.getLevel();
        BlockPos skull = event.getPos();
        ItemStack stack = event.getItemStack();
        // Any other item, or a skull whose structure is incomplete or has an unlit campfire,
        // leaves the event untouched for normal handling.
        if (!stack.is(Items.TOTEM_OF_UNDYING) || !isGrave(level, skull)) return;

        // Claim the interaction even mid-ritual.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // The client returns here after cancelling, so the totem is consumed and a ritual queued
        // only on the server.
        if (!(level instanceof ServerLevel serverLevel)
                || !(event.getEntity() instanceof ServerPlayer player)) return;
        // A second totem used on a grave whose ritual is already running is swallowed without
        // being consumed and without any message.
        if (ACTIVE.stream().anyMatch(r -> r.level == serverLevel && r.skull.equals(skull))) return;

        // Each rejection below returns before the totem is shrunk, so a refused attempt costs
        // nothing.
        if (!LBConfig.NAEUS.enabled.get()) {
            player.displayClientMessage(
                    Component.translatable("message.legendarybosses.boss_disabled")
                            .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        if (level.isDay()) {
            player.displayClientMessage(
                    Component.translatable("message.legendarybosses.dread_ritual.need_night")
                            .withStyle(ChatFormatting.DARK_GRAY), true);
            return;
        }
        // The search box is the skull's block inflated by 96 on every axis, a cube about 193
        // blocks wide centred on the skull.
        if (!serverLevel.getEntitiesOfClass(NaeusEntity.class,
                new AABB(skull).inflate(EXISTING_BOSS_RADIUS)).isEmpty()) {
            player.displayClientMessage(
                    Component.translatable("message.legendarybosses.dread_ritual.already")
                            .withStyle(ChatFormatting.GRAY), true);
            return;
        }

        // Creative players keep their totem.
        if (!player.getAbilities().instabuild) stack.shrink(1);
        serverLevel.broadcastEntityEvent(player, (byte) 35);
        ACTIVE.add(new Ritual(serverLevel, skull, player.getUUID()));
    }

    /** A Skeleton Skull over the full soul soil base with all four corner campfires lit. */
    private static boolean isGrave(Level level, BlockPos skull) {
        // Checks only the skull block, the base and the four campfires; other blocks around the
        // grave are ignored.
        return level.getBlockState(skull).is(Blocks.SKELETON_SKULL)
                && hasBase(level, skull)
                && hasCampfires(level, skull, true);
    }

    /**
     * Nine soul soil blocks in a 3x3 square one level below the skull, centred under it.
     */
    private static boolean hasBase(Level level, BlockPos skull) {
        BlockPos base = skull.below();
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                if (!level.getBlockState(base.offset(dx, 0, dz)).is(Blocks.SOUL_SOIL)) return false;
        return true;
    }

    /** All four corner campfires in position; optionally all burning. */
    private static boolean hasCampfires(Level level, BlockPos skull, boolean lit) {
        // Corners sit diagonally at the skull's own height; the ritual passes lit as false so
        // fires going out mid-ritual do not interrupt it.
        for (int[] c : CORNERS) {
            BlockState fire = level.getBlockState(skull.offset(c[0], 0, c[1]));
            if (!fire.is(Blocks.SOUL_CAMPFIRE)
                    || (lit && !fire.getValue(CampfireBlock.LIT))) return false;
        }
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty()) return;
        // removeIf calls tick on each ritual exactly once per server tick and drops it when tick
        // reports completion.
        ACTIVE.removeIf(Ritual::tick);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Clears each ritual's display effects before the list is dropped, so none are left in the
        // world.
        for (Ritual r : ACTIVE) r.fx.clear();
        ACTIVE.clear();
    }

    /** One in-flight ritual, ticked until Naeus is summoned and its effects have cleared. */
    private static final class Ritual {
        private final ServerLevel level;
        private final BlockPos skull;
        private final UUID summoner;
        /**
         * Bottom centre of the skull block, used as the origin for effects, messages and the boss
         * spawn.
         */
        private final Vec3 center;
        private final DisplayFx fx;
        private final NaeusFx vfx;
        /**
         * Ticks since the ritual started; the main path increments it at the end of tick, the
         * cleanup branch inside its own test.
         */
        private int age;

        Ritual(ServerLevel level, BlockPos skull, UUID summoner) {
            this.level = level;
            this.skull = skull;
            this.summoner = summoner;
            this.center = Vec3.atBottomCenterOf(skull);
            this.fx = new DisplayFx(level);
            this.vfx = new NaeusFx(fx, level.random);
        }

        /** @return true once the ritual is finished and can be removed. */
        boolean tick() {
            // Effects advance first on every call, including the one that ends the ritual.
            fx.tick();
            if (!level.isLoaded(skull)) {  // skull's chunk is no longer loaded
                fx.clear();
                return true;
            }

            // Past the summon, the final increment below is no longer reached, so age is advanced
            // here; removal comes when age passes 148 or the effects have already emptied.
            if (age > SUMMON_TICK) {
                if (++age > SUMMON_TICK + CLEANUP_TICKS || fx.isEmpty()) {
                    fx.clear();
                    return true;
                }
                return false;
            }

            // Skull, base or a corner campfire gone = interrupted.
            if (age < STRIKE_TICK && age % 10 == 0
                    && (!level.getBlockState(skull).is(Blocks.SKELETON_SKULL)
                    || !hasBase(level, skull) || !hasCampfires(level, skull, false))) {
                // Interruption is checked only at ages 0, 10, ... 100; from 110 on the strike
                // itself removes the skull and douses the fires, so the check must stop.
                broadcast(Component.translatable("message.legendarybosses.dread_ritual.interrupted")
                        .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
                level.playSound(null, skull, SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE,
                        1.5f, 1.4f);
                fx.clear();
                return true;
            }

            // Opening cues; the static ring lasts 110 ticks, up to the strike.
            if (age == 0) {
                level.playSound(null, skull, SoundEvents.TOTEM_USE, SoundSource.HOSTILE, 1.0f, 0.6f);
                level.playSound(null, skull, SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 2.0f, 0.5f);
                vfx.staticRing(center, 1.8f, STRIKE_TICK, NaeusFx.VIOLET, .08f);
                broadcast(Component.translatable("message.legendarybosses.dread_ritual.start")
                        .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
            }

            // Each corner fire sends a thread of soul flame toward the skull.
            if (age % 3 == 0 && age < STRIKE_TICK) {
                // With a particle count of 0, sendParticles treats the offsets as a velocity, so
                // each flame travels 8% of the way from its fire to a point 0.4 above the skull
                // per tick.
                for (int[] c : CORNERS) {
                    Vec3 from = Vec3.atCenterOf(skull.offset(c[0], 0, c[1])).add(0, .3, 0);
                    Vec3 v = center.add(0, .4, 0).subtract(from).scale(0.08);
                    level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, from.x, from.y, from.z,
                            0, v.x, v.y, v.z, 1.0);
                }
                // The soul count grows with age: 1 at age 0, 2 from age 40, 3 from age 80.
                level.sendParticles(ParticleTypes.SOUL, center.x, center.y + .4, center.z,
                        1 + age / 40, .3, .2, .3, .02);
            }

            // Ground bursts open around the grave; bone hands rise once the ritual is under way.
            if (age % 8 == 4 && age < STRIKE_TICK) {
                // A random angle and a radius of 2 to 5 blocks; this branch fires at ages 4, 12,
                // ... 108.
                double t = level.random.nextDouble() * Math.PI * 2;
                double r = 2 + level.random.nextDouble() * 3;
                Vec3 hand = center.add(Math.cos(t) * r, -1.0, Math.sin(t) * r);
                // The ground block is taken 1.5 below the skull's base and rise sits on its top
                // face; block-break particles appear only if that block is not air.
                BlockPos ground = BlockPos.containing(hand.x, center.y - 1.5, hand.z);
                Vec3 rise = new Vec3(hand.x, ground.getY() + 1.0, hand.z);
                BlockState st = level.getBlockState(ground);
                if (!st.isAir()) {
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, st),
                            rise.x, rise.y + .1, rise.z, 8, .3, .05, .3, .1);
                }
                // Hands start at age 44, the first branch age above 40.
                if (age > CLEANUP_TICKS + 10) {
                    vfx.boneHand(rise, (float) Math.toDegrees(t), 0, 22);
                }
                level.playSound(null, BlockPos.containing(rise), SoundEvents.ROOTED_DIRT_BREAK,
                        SoundSource.HOSTILE, 1.0f, 0.6f);
            }

            // The heartbeat quickens as the ritual goes on.
            int beat = Math.max(6, 24 - age / 6);
            // beat = max(6, 24 - age/6): 24 at age 0, 14 at age 60, and the minimum of 6 from age
            // 108, so the heartbeat plays on ages divisible by the current beat.
            if (age % beat == 0) level.playSound(null, skull,
                    SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 2.0f, 0.5f);

            if (age == 45) {
                broadcast(Component.translatable("message.legendarybosses.dread_ritual.stir")
                        .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
                level.playSound(null, skull, SoundEvents.SKELETON_AMBIENT, SoundSource.HOSTILE,
                        2f, 0.4f);
            }
            if (age == 85) {
                broadcast(Component.translatable("message.legendarybosses.dread_ritual.answer")
                        .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC));
                vfx.cracks(center, 10, 2.0, 5.0, 60);
            }
            // Both events fire on the same tick that age reaches them, before age is incremented.
            if (age == STRIKE_TICK) strike();
            if (age == SUMMON_TICK) summon();
            age++;
            return false;
        }

        /**
         * Visual lightning hits the grave: the skull burns away and the lit corner
         * campfires go out.
         */
        private void strike() {
            // The bolt is visual only, so it causes no damage or fire; if creation fails, the rest
            // of the strike still runs.
            LightningBolt flash = EntityType.LIGHTNING_BOLT.create(level);
            if (flash != null) {
                flash.moveTo(center.x, center.y, center.z);
                flash.setVisualOnly(true);
                level.addFreshEntity(flash);
            }
            // Guarded because a block placed there after the last interruption check (age 100) is
            // left in place.
            if (level.getBlockState(skull).is(Blocks.SKELETON_SKULL)) {
                level.setBlockAndUpdate(skull, Blocks.AIR.defaultBlockState()); // it burns up too
            }
            vfx.boneBurst(center.add(0, 0.3, 0), 18, 1.8, 18);
            for (int[] c : CORNERS) {
                BlockPos f = skull.offset(c[0], 0, c[1]);
                BlockState fire = level.getBlockState(f);
                // Only burning soul campfires are doused, each with a puff of smoke.
                if (fire.is(Blocks.SOUL_CAMPFIRE) && fire.getValue(CampfireBlock.LIT)) {
                    level.setBlockAndUpdate(f, fire.setValue(CampfireBlock.LIT, false));
                    level.sendParticles(ParticleTypes.LARGE_SMOKE, f.getX() + .5,
                            f.getY() + .6, f.getZ() + .5, 6, .2, .2, .2, .02);
                }
            }
            vfx.ring(center, 0.5f, 8f, 10, NaeusFx.VIOLET, 0.4f);
            vfx.soulFlames(center, 10, 3.0, 24);
            level.playSound(null, skull, SoundEvents.SKELETON_DEATH, SoundSource.HOSTILE, 1.5f, 0.4f);
        }

        private void summon() {
            NaeusEntity naeus = ModEntityTypes.NAEUS.get().create(level);
            // If creation fails, nothing spawns, but the ritual still runs its cleanup ticks.
            if (naeus == null) return;
            // Face the summoner.
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(summoner);
            float yaw = 0;
            if (player != null) {
                // atan2 of the offset toward the player, minus 90, gives Minecraft yaw; a player
                // due south (+z) gives atan2(1, 0) = 90, so yaw 0, which faces south.
                yaw = (float) (Math.toDegrees(Math.atan2(
                        player.getZ() - center.z, player.getX() - center.x)) - 90);
            }
            naeus.moveTo(center.x, center.y, center.z, yaw, 0f);
            // Spawn setup runs before the entity is added to the level, with the local difficulty
            // at the skull.
            naeus.finalizeSpawn(level, level.getCurrentDifficultyAt(skull), MobSpawnType.EVENT, null);
            level.addFreshEntity(naeus);
            // Only a living survival or adventure summoner in the same level becomes the target;
            // otherwise the boss spawns without one.
            if (player != null && player.isAlive() && !player.isCreative()
                    && !player.isSpectator() && player.level() == level) {
                naeus.setTarget(player);
            }
        }

        private void broadcast(Component message) {
            for (Player p : level.players()) {
                // Compares squared distances, 48 * 48 = 2304, avoiding a square root per player.
                if (p.distanceToSqr(center) <= MESSAGE_RADIUS * MESSAGE_RADIUS) {
                    p.sendSystemMessage(message);
                }
            }
        }
    }

    private NaeusRitual() {}
}
