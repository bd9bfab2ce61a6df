package com.jalberen.legendarybosses.event;

import com.jalberen.legendarybosses.config.LBConfig;
import com.jalberen.legendarybosses.entity.boss.NotchEntity;
import com.jalberen.legendarybosses.entity.fx.DisplayFx;
import com.jalberen.legendarybosses.entity.fx.NotchFx;
import com.jalberen.legendarybosses.registry.ModEntityTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Right-clicking a grass block ringed by gold blocks with an Enchanted Golden Apple starts Notch's ritual: the
 * ring's gold blocks are highlighted one by one, particles swirl up, and the apple is lifted into the air before
 * it vanishes and Notch spawns on top of the altar's core.
 */
@EventBusSubscriber(modid = "legendarybosses")
public final class NotchRitual {

    /** Tick at which Notch spawns. */
    private static final int SUMMON_TICK = 90;
    /** After Notch spawns, the ritual lingers this many ticks before its effects are cleared. */
    private static final int CLEANUP_TICKS = 10;
    /** Players within this many blocks receive the ritual's messages. */
    private static final double MESSAGE_RADIUS = 48.0;
    /** A ritual won't start if a Notch already stands within this many blocks of the altar. */
    private static final double EXISTING_BOSS_RADIUS = 96.0;

    /** The 8 perimeter blocks of the 3×3 altar ring (the centre is the grass core). */
    private static final int[][] RING = {
            {-1, -1}, {0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}
    };

    /**
     * Rituals in progress, each ticked once per server tick and dropped when its tick returns
     * true. It is only touched after the server-side checks, so the client's copy of a click never
     * reaches it.
     */
    private static final List<Ritual> ACTIVE = new ArrayList<>();

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Level level = event.getLevel();
        BlockPos core = event.getPos();
        ItemStack stack = event.getItemStack();
        if (!stack.is(Items.ENCHANTED_GOLDEN_APPLE) || !isAltar(level, core)) {
            return;
        }

        // Always consume the apple click (so it can't also eat/place) once it's on a real altar.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // The cancel above runs before this side check, so the client's copy of the click is
        // consumed too. Only the server goes on to start a ritual.
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!LBConfig.NOTCH.enabled.get()) {
            player.displayClientMessage(Component.translatable("message.legendarybosses.boss_disabled")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }

        // A Notch is already nearby, or a ritual is already running on this altar.
        if (!serverLevel.getEntitiesOfClass(NotchEntity.class, new AABB(core).inflate(EXISTING_BOSS_RADIUS)).isEmpty()
                || ACTIVE.stream().anyMatch(r -> r.level == serverLevel && r.core.equals(core))) {
            // The Notch search covers a cube reaching 96 blocks out from the core on every side,
            // not a sphere. A repeat click on the same core while its ritual runs also lands here.
            player.displayClientMessage(Component.translatable("message.legendarybosses.notch_ritual.already")
                    .withStyle(ChatFormatting.GOLD), true);
            return;
        }

        // Survival players pay with the apple (creative keeps theirs).
        boolean refund = !player.getAbilities().instabuild;
        if (refund) {
            stack.shrink(1);
        }
        // The stored position is the key for the same-altar check. immutable() keeps it from
        // changing if the event's position is a mutable one.
        ACTIVE.add(new Ritual(serverLevel, core.immutable(), player.getUUID(), refund));
    }

    /** A grass core at the centre with a gold block on every ring position around it. */
    private static boolean isAltar(Level level, BlockPos core) {
        // Only the core's own layer is checked, so the ring blocks must sit at the same y as the
        // grass.
        if (!level.getBlockState(core).is(Blocks.GRASS_BLOCK)) {
            return false;
        }
        for (int[] o : RING) {
            if (!level.getBlockState(core.offset(o[0], 0, o[1])).is(Blocks.GOLD_BLOCK)) {
                return false;
            }
        }
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        ACTIVE.removeIf(Ritual::tick);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Display effects are removed before shutdown and the list is emptied. Rituals in progress
        // neither summon nor refund.
        for (Ritual ritual : ACTIVE) {
            ritual.fx.clear();
        }
        ACTIVE.clear();
    }

    private static final class Ritual {
        private final ServerLevel level;
        private final BlockPos core;
        private final UUID summoner;
        private final boolean refund;
        private final DisplayFx fx;
        private final NotchFx nfx;
        private int age;

        Ritual(ServerLevel level, BlockPos core, UUID summoner, boolean refund) {
            this.level = level;
            this.core = core;
            this.summoner = summoner;
            this.refund = refund;
            this.fx = new DisplayFx(level);
            this.nfx = new NotchFx(fx, level.random);
        }

        boolean tick() {
            // Effects are advanced even on the tick that ends the ritual.
            fx.tick();
            Vec3 top = Vec3.atBottomCenterOf(core.above());

            // An unloaded core ends the ritual at once, with no message, no summon and no refund.
            if (!level.isLoaded(core)) {
                fx.clear();
                return true;
            }

            // Notch has spawned: linger for a few ticks, then clear the effects and stop.
            if (age > SUMMON_TICK) {
                // The summon leaves age at 91. Ticks at ages 91–100 linger, and the one that lifts
                // age to 101 clears the effects, giving CLEANUP_TICKS (10) ticks.
                if (++age > SUMMON_TICK + CLEANUP_TICKS) {
                    fx.clear();
                    return true;
                }
                return false;
            }

            // Pre-summon: verify the altar is still intact every half-second; if broken, cancel the ritual.
            if (age % 10 == 0 && age > 0 && !isAltar(level, core)) {
                // Checks fall at ages 10, 20 … 90. Age 0 is skipped because the click has just
                // verified the altar. The check at 90 runs before the summon, so a ring broken
                // then still cancels.
                cancel(top);
                return true;
            }
            if (age == 0) {
                // Start: notify, then float the apple up above the core, spinning and growing, until it vanishes.
                broadcast(top, Component.translatable("message.legendarybosses.notch_ritual.start")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
                level.playSound(null, core, SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 1.5f, 1.2f);
                Quaternionf flat = new Quaternionf();
                DisplayFx.Handle apple = fx.item(new ItemStack(Items.ENCHANTED_GOLDEN_APPLE), top,
                        DisplayFx.Pose.at(new Vector3f(0.0f, 0.3f, 0.0f), flat, 0.6f));
                // This loop makes twenty keys, at ticks 1, 5 … 77. Lift reaches 2.5 once t ≥ 50
                // (t=48 gives 2.41). The spin is t×12°, so 960° at t=80, and the scale grows from
                // 0.625 to 1.1.
                for (int t = 4; t <= 80; t += 4) {
                    float lift = 0.3f + Math.min(1.0f, t / 50.0f) * 2.2f;
                    apple.key(t - 3, DisplayFx.Pose.at(new Vector3f(0.0f, lift, 0.0f),
                            new Quaternionf().rotateY((float) Math.toRadians(t * 12.0f)), 0.6f + t / 160.0f), 4);
                }
                // The last key shrinks the apple to scale 0 at height 2.5, the same point where
                // the sparks burst at age 84.
                apple.key(84, DisplayFx.Pose.at(new Vector3f(0.0f, 2.5f, 0.0f), flat, 0.0f), 4).life(SUMMON_TICK);
            }

            // Highlight the ring's gold blocks one at a time, twice as fast in the second half.
            int every = age < 40 ? 8 : 4;
            // The ring index is (age / every) % 8, so ages 0–32 light positions 0–4. From age 40
            // it restarts at 10 % 8 = 2 and steps every 4 ticks. Each highlight lasts every + 4
            // ticks, overlapping the next by 4, and the chime pitch climbs from 0.5 to 1.45 at age
            // 76.
            if (age % every == 0 && age < 80) {
                int[] o = RING[(age / every) % RING.length];
                BlockPos gold = core.offset(o[0], 0, o[1]);
                nfx.selectBlock(gold, every + 4);
                level.playSound(null, gold, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.HOSTILE,
                        1.5f, 0.5f + (age / 80.0f));
            }
            // Wax particles spiral upward around the altar; end rods sparkle where the apple hovers.
            if (age % 3 == 0) {
                // The angle advances 0.4 rad per tick on a 1.6-block radius. The height rises
                // age/40, about 2.25 blocks by age 90.
                double a = age * 0.4;
                level.sendParticles(ParticleTypes.WAX_ON, top.x + Math.cos(a) * 1.6, top.y + age / 40.0,
                        top.z + Math.sin(a) * 1.6, 2, 0.05, 0.05, 0.05, 0.0);
                level.sendParticles(ParticleTypes.END_ROD, top.x, top.y + 2.5, top.z, 1, 0.3, 0.3, 0.3, 0.01);
            }
            if (age == 40) {
                broadcast(top, Component.translatable("message.legendarybosses.notch_ritual.building")
                        .withStyle(ChatFormatting.YELLOW, ChatFormatting.ITALIC));
                level.playSound(null, core, SoundEvents.UI_TOAST_IN, SoundSource.HOSTILE, 2.0f, 0.6f);
            }

            // The apple vanishes: sparks scatter out with a flash.
            if (age == 84) {
                nfx.sparks(top.add(0.0, 2.5, 0.0), 24, 3.0, 10);
                level.sendParticles(ParticleTypes.FLASH, top.x, top.y + 2.5, top.z, 1, 0, 0, 0, 0);
                level.playSound(null, core, SoundEvents.PLAYER_LEVELUP, SoundSource.HOSTILE, 2.0f, 0.5f);
            }

            if (age == SUMMON_TICK) {
                summon(top);
            }
            // After the summon this takes age to 91, so the next tick enters the linger branch.
            age++;
            return false;
        }

        private void summon(Vec3 feet) {
            // Spawn Notch facing the summoner, and target them if they can fight.
            NotchEntity boss = ModEntityTypes.NOTCH.get().create(level);
            if (boss == null) {
                return;
            }
            // The summoner may be offline, in which case Notch keeps yaw 0. Yaw is the bearing to
            // the player minus 90°: a player due +X gives atan2(0, dx) = 0, so yaw is −90, which
            // faces +X.
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(summoner);
            float yaw = 0.0f;
            if (player != null) {
                yaw = (float) (Math.toDegrees(Math.atan2(player.getZ() - feet.z, player.getX() - feet.x)) - 90.0);
            }
            boss.moveTo(feet.x, feet.y, feet.z, yaw, 0.0f);
            boss.finalizeSpawn(level, level.getCurrentDifficultyAt(boss.blockPosition()), MobSpawnType.EVENT, null);
            level.addFreshEntity(boss);
            // During the 90 ticks the summoner may have died, switched game mode or left this
            // level.
            if (player != null && player.isAlive() && !player.isCreative() && !player.isSpectator()
                    && player.level() == level) {
                boss.setTarget(player);
            }
        }

        private void cancel(Vec3 top) {
            fx.clear();
            level.playSound(null, core, SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 1.5f, 1.0f);
            broadcast(top, Component.translatable("message.legendarybosses.notch_ritual.broken")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(summoner);
            // Only players who paid get an apple back. A full inventory drops it at the player
            // instead, and an offline summoner gets nothing.
            if (refund && player != null && !player.getInventory().add(new ItemStack(Items.ENCHANTED_GOLDEN_APPLE))) {
                player.drop(new ItemStack(Items.ENCHANTED_GOLDEN_APPLE), false);
            }
        }

        private void broadcast(Vec3 at, Component message) {
            for (Player player : level.players()) {
                // The distance is compared squared to avoid a square root: 48² = 2304.
                if (player.distanceToSqr(at) <= MESSAGE_RADIUS * MESSAGE_RADIUS) {
                    player.sendSystemMessage(message);
                }
            }
        }
    }

    private NotchRitual() {}
}
