/*
 * Watches for a player lighting a netherrack block that sits on a 3x3 gold base with redstone
 * torches on its four horizontal sides, and records a ritual for that block in a static list.
 * After each server tick every recorded ritual advances one step, and it is dropped once its tick
 * returns true. A ritual rechecks the shrine every 10 ticks before tick 90, plays escalating
 * effects, consumes the shrine at tick 90 and spawns Herobrine at tick 100, aimed at the player
 * who lit it. The list is cleared when the server stops.
 */
package com.jalberen.legendarybosses.event;

import com.jalberen.legendarybosses.config.LBConfig;
import com.jalberen.legendarybosses.entity.boss.HerobrineEntity;
import com.jalberen.legendarybosses.registry.ModEntityTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/** The Herobrine summoning ritual, started by lighting a netherrack shrine. */
@EventBusSubscriber(modid = "legendarybosses")
public final class SummoningRitual {
    /**
     * Ages in server ticks counted from the ritual's first tick; consumption must come before
     * summoning, and at the normal 20 ticks per second these fall 4.5 and 5 seconds in.
     */
    private static final int CONSUME_TICK = 90;
    private static final int SUMMON_TICK = 100;
    /**
     * In blocks; broadcast compares squared distances, so 48 becomes 2304.
     */
    private static final double MESSAGE_RADIUS = 48;
    /**
     * Inflating the one-block box by 96 gives an axis-aligned cube 193 blocks wide, not a sphere.
     */
    private static final double EXISTING_BOSS_RADIUS = 96;
    private static final DustParticleOptions RED_DUST =
            new DustParticleOptions(new Vector3f(0.9f, 0.05f, 0.05f), 1.2f);

    /**
     * Each running ritual appears once; onRightClickBlock refuses a second ritual on the same
     * level and position.
     */
    private static final List<Ritual> ACTIVE = new ArrayList<>();

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Client-side levels and non-server players are ignored, so rituals only run on the
        // server.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ItemStack stack = event.getItemStack();
        if (!stack.is(Items.FLINT_AND_STEEL) && !stack.is(Items.FIRE_CHARGE)) {
            return;
        }
        BlockPos top = event.getPos();
        // The level is compared by identity, so the same coordinates in another dimension still
        // count as a separate shrine.
        if (!isShrine(level, top) || ACTIVE.stream().anyMatch(r -> r.level == level && r.top.equals(top))) {
            return; // not a shrine, or a ritual is already running here — let the click fall through
        }
        // Checked after the shrine test, so the disabled message only shows when a real shrine is
        // lit.
        if (!LBConfig.HEROBRINE.enabled.get()) {
            // The boss is disabled: cancel the click so no fire is started.
            player.displayClientMessage(Component.translatable("message.legendarybosses.boss_disabled")
                    .withStyle(ChatFormatting.GRAY), true);
            event.setCanceled(true);
            return;
        }
        // Any Herobrine inside the box blocks a new ritual, whoever summoned it.
        if (!level.getEntitiesOfClass(HerobrineEntity.class, new AABB(top).inflate(EXISTING_BOSS_RADIUS)).isEmpty()) {
            player.displayClientMessage(Component.translatable("message.legendarybosses.ritual.already")
                    .withStyle(ChatFormatting.GRAY), true);
            event.setCanceled(true);
            return;
        }
        // The event is not cancelled, so the item's normal use still goes ahead; the ritual's
        // age-0 step runs on the next server tick.
        ACTIVE.add(new Ritual(level, top, player.getUUID()));
    }

    private static boolean isShrine(ServerLevel level, BlockPos top) {
        if (!level.getBlockState(top).is(Blocks.NETHERRACK)) return false;
        return hasGoldBase(level, top) && hasTorches(level, top);
    }

    /**
     * Tests the nine blocks directly below the netherrack, including the one right under it; the
     * first non-gold block returns false.
     */
    private static boolean hasGoldBase(ServerLevel level, BlockPos top) {
        BlockPos base = top.below();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (!level.getBlockState(base.offset(dx, 0, dz)).is(Blocks.GOLD_BLOCK)) return false;
            }
        }
        return true;
    }

    /**
     * Only the four blocks level with the netherrack are tested; the torches' facing is not
     * checked.
     */
    private static boolean hasTorches(ServerLevel level, BlockPos top) {
        for (Direction side : Direction.Plane.HORIZONTAL) {
            if (!level.getBlockState(top.relative(side)).is(Blocks.REDSTONE_TORCH)) return false;
        }
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty()) return;
        // Calls tick once on each ritual and removes those that report they are finished.
        ACTIVE.removeIf(Ritual::tick);
    }

    /** Don't let rituals (and their levels) outlive the server. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        ACTIVE.clear();
    }

    /**
     * Holds a reference to its level, which is why onServerStopping clears the list.
     */
    private static final class Ritual {
        private final ServerLevel level;
        private final BlockPos top;
        private final UUID summoner;
        /**
         * Bottom centre of the netherrack block, e.g. (10, 64, -3) becomes (10.5, 64.0, -2.5).
         */
        private final Vec3 center;
        /**
         * Starts at 0 and is only incremented when tick returns false.
         */
        private int age;

        Ritual(ServerLevel level, BlockPos top, UUID summoner) {
            this.level = level;
            this.top = top;
            this.summoner = summoner;
            this.center = Vec3.atBottomCenterOf(top);
        }

        /** @return true when the ritual is finished (consumed, interrupted, or its world unloaded) */
        boolean tick() {
            // Returning true drops the ritual silently, with no message or block changes.
            if (!level.isLoaded(top)) return true; // never touch an unloaded world
            // Runs at ages 0, 10, ..., 80; the netherrack itself is not rechecked, and from age 90
            // on the check stops because the shrine is being consumed.
            if (age < CONSUME_TICK && age % 10 == 0
                    && (!hasGoldBase(level, top) || !hasTorches(level, top))) {
                broadcast(Component.translatable("message.legendarybosses.ritual.interrupted")
                        .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
                level.playSound(null, top, SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 1.5f, 0.6f);
                return true;
            }
            if (age == 0) {
                // A thunderstorm lasting 6000 ticks.
                level.setWeatherParameters(0, 6000, true, true);
                level.playSound(null, top, SoundEvents.AMBIENT_CAVE.value(), SoundSource.HOSTILE, 2.0f, 0.6f);
                broadcast(Component.translatable("message.legendarybosses.ritual.start")
                        .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            }
            // "Soul fire spirals upward" — a three-armed spiral, accelerating and tightening as the moment nears.
            double spin = age * (0.2 + age * 0.002);
            for (int arm = 0; arm < 3; arm++) {
                // The arms are 120 degrees apart; each particle's height climbs 0.1 per tick from
                // 0.3 to 2.2 and resets every 20 ticks.
                double angle = spin + arm * Math.PI * 2 / 3;
                double radius = 1.6 - age * 0.01;
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                        center.x + Math.cos(angle) * radius, center.y + 0.3 + (age % 20) * 0.1, center.z + Math.sin(angle) * radius,
                        1, 0.0, 0.0, 0.0, 0.0);
            }
            if (age % 5 == 0) {
                for (Direction side : Direction.Plane.HORIZONTAL) {
                    Vec3 torch = Vec3.atCenterOf(top.relative(side));
                    level.sendParticles(RED_DUST, torch.x, torch.y + 0.3, torch.z, 3, 0.1, 0.2, 0.1, 0.0);
                }
                level.sendParticles(ParticleTypes.LARGE_SMOKE, center.x, center.y + 1.0, center.z, 3, 0.3, 0.4, 0.3, 0.01);
            }
            // Each strike lands 5 to 11 blocks away horizontally at the shrine's height, and the
            // heartbeat pitch rises 0.85, 1.1, 1.35.
            if (age == 25 || age == 50 || age == 75) {
                double angle = level.random.nextDouble() * Math.PI * 2;
                double dist = 5 + level.random.nextDouble() * 6;
                strikeVisual(center.add(Math.cos(angle) * dist, 0, Math.sin(angle) * dist));
                level.playSound(null, top, SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 2.0f, 0.6f + age / 100.0f);
            }
            if (age == 60) {
                level.playSound(null, top, SoundEvents.WITHER_AMBIENT, SoundSource.HOSTILE, 2.0f, 0.5f);
            }
            // Between ages 90 and 100 nothing is rechecked, so the summon can't be interrupted.
            if (age == CONSUME_TICK) consumeShrine();
            if (age == SUMMON_TICK) {
                // Returns before age++ so the ritual is removed right after the spawn.
                summon();
                return true;
            }
            age++;
            return false;
        }

        /**
         * Each block is only replaced if it still has the expected type, so blocks changed since
         * the last check are left alone.
         */
        private void consumeShrine() {
            strikeVisual(center); // its power consumed, the shrine breaks
            BlockPos base = top.below();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos pos = base.offset(dx, 0, dz);
                    if (level.getBlockState(pos).is(Blocks.GOLD_BLOCK)) {
                        level.setBlockAndUpdate(pos, Blocks.OBSIDIAN.defaultBlockState());
                    }
                }
            }
            for (Direction side : Direction.Plane.HORIZONTAL) {
                BlockPos torch = top.relative(side);
                if (level.getBlockState(torch).is(Blocks.REDSTONE_TORCH)) {
                    level.setBlockAndUpdate(torch, Blocks.AIR.defaultBlockState());
                }
            }
            // Clears the fire that lighting the shrine put on top of the netherrack.
            if (level.getBlockState(top.above()).is(Blocks.FIRE)) {
                level.setBlockAndUpdate(top.above(), Blocks.AIR.defaultBlockState());
            }
            if (level.getBlockState(top).is(Blocks.NETHERRACK)) {
                level.setBlockAndUpdate(top, Blocks.AIR.defaultBlockState());
            }
            level.sendParticles(ParticleTypes.SOUL, center.x, center.y + 0.5, center.z, 60, 1.0, 0.5, 1.0, 0.05);
            level.playSound(null, top, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.5f, 0.6f);
        }

        /** Spawns Herobrine facing the summoner and sets it on them. */
        private void summon() {
            // If creation fails the ritual still ends, with the shrine already gone and no summon
            // message.
            HerobrineEntity herobrine = ModEntityTypes.HEROBRINE.get().create(level);
            if (herobrine == null) return;
            // Looked up by UUID at summon time, so this is null if the summoner has logged off.
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(summoner);
            float yaw = 0;
            if (player != null) {
                // atan2 gives the angle from +x toward the player; subtracting 90 converts it to
                // yaw where 0 faces +z, e.g. a player due +z gives atan2(1, 0) = 90 and yaw 0.
                yaw = (float) (Math.toDegrees(Math.atan2(player.getZ() - center.z, player.getX() - center.x)) - 90);
            }
            // The spawn point is the netherrack's position, which consumeShrine cleared at age 90
            // if it was still netherrack.
            herobrine.moveTo(center.x, center.y, center.z, yaw, 0);
            herobrine.finalizeSpawn(level, level.getCurrentDifficultyAt(top), MobSpawnType.EVENT, null);
            level.addFreshEntity(herobrine);
            // Creative or spectator summoners, dead ones and those in another level are not
            // targeted; the boss still spawns.
            if (player != null
                    && player.isAlive()
                    && !player.isCreative()
                    && !player.isSpectator()
                    && player.level() == level) {
                herobrine.setTarget(player);
            }
            broadcast(Component.translatable("message.legendarybosses.ritual.summoned")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        }

        /** Visual-only lightning: no damage, no fire. */
        private void strikeVisual(Vec3 at) {
            // If creation returns null no bolt appears and nothing else changes.
            LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
            if (bolt != null) {
                bolt.moveTo(at.x, at.y, at.z);
                bolt.setVisualOnly(true);
                level.addFreshEntity(bolt);
            }
        }

        private void broadcast(Component message) {
            for (ServerPlayer player : level.players()) {
                // Squared distance avoids a square root; players exactly 48 blocks away still
                // receive the message.
                if (player.distanceToSqr(center) <= MESSAGE_RADIUS * MESSAGE_RADIUS) {
                    player.sendSystemMessage(message);
                }
            }
        }
    }

    /**
     * Only static handlers are used, so instances are never created.
     */
    private SummoningRitual() {}
}
