/*
 * Runs a block-and-book ritual that spawns an Entity 303 boss. A right-click with a writable or
 * written book on a valid terminal queues a Ritual in the shared ACTIVE list. Each server tick
 * advances every queued ritual once, and removeIf drops those that report they are finished. A
 * ritual's age drives a fixed timeline: start effects at 0, structure checks every 10 ticks, the
 * terminal burnt out at CONSUME_TICK, the boss spawned at SUMMON_TICK, then a short cleanup.
 * Server shutdown clears every ritual's effects and empties the list.
 */
package com.jalberen.legendarybosses.event;

import com.jalberen.legendarybosses.config.LBConfig;
import com.jalberen.legendarybosses.entity.boss.Entity303Entity;
import com.jalberen.legendarybosses.entity.fx.DisplayFx;
import com.jalberen.legendarybosses.entity.fx.Entity303Fx;
import com.jalberen.legendarybosses.entity.fx.Entity303Fx.Palette;
import com.jalberen.legendarybosses.registry.ModEntityTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WritableBookContent;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The 303 ritual: a redstone block on a 3x3 obsidian platform, with soul
 * torches at its four corners. Right-clicking the core with a book that
 * mentions "303" starts a charge-up that burns out the terminal and summons
 * Entity 303.
 *
 * <p>Running rituals live only in memory and are dropped when the server stops.
 */
@EventBusSubscriber(modid = "legendarybosses")
public final class Entity303Ritual {
    /** Tick at which the terminal is consumed. */
    private static final int CONSUME_TICK = 110;
    /**
     * Tick at which the boss spawns, ten ticks after the terminal is consumed.
     */
    private static final int SUMMON_TICK = 120;
    /**
     * Upper bound on cleanup ticks after the summon or an interruption; a ritual whose effects
     * empty sooner is dropped sooner.
     */
    private static final int CLEANUP_TICKS = 30;
    /** Radius within which ritual messages are broadcast. */
    private static final double MESSAGE_RADIUS = 48.0;
    /** An existing Entity 303 within this radius of the core blocks a new ritual. */
    private static final double EXISTING_BOSS_RADIUS = 96.0;

    /** Soul torch corner offsets (xz) around the core. */
    private static final int[][] CORNERS = {{-1, -1}, {-1, 1}, {1, -1}, {1, 1}};

    /**
     * Shared by the click, tick and shutdown handlers; entries are added only for server levels
     * and removed when their tick returns true or on shutdown.
     */
    private static final List<Ritual> ACTIVE = new ArrayList<>();

    // === Activation ===

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // The cheap item check runs before the block checks, so ordinary clicks leave the event
        // untouched.
        Level level = event.getLevel();
        BlockPos core = event.getPos();
        ItemStack stack = event.getItemStack();
        if (!stack.is(Items.WRITABLE_BOOK) && !stack.is(Items.WRITTEN_BOOK)) return;
        if (!isTerminal(level, core)) return;

        // The terminal consumes the click so the book is not opened.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // Cancellation happens on both logical sides before this check, so the client also keeps
        // the book closed; only the server continues.
        if (!(level instanceof ServerLevel serverLevel) || !(event.getEntity() instanceof ServerPlayer player)) return;

        // Only a book mentioning "303" starts the ritual.
        if (!mentions303(stack)) {
            // The true flag shows the hint on the action bar rather than in chat.
            player.displayClientMessage(
                    Component.translatable("message.legendarybosses.ritual303.need_input").withStyle(ChatFormatting.DARK_GRAY), true);
            return;
        }
        // One ritual per core — repeated clicks while a ritual runs must not start a second one.
        if (ACTIVE.stream().anyMatch(r -> r.level == serverLevel && r.core.equals(core))) return;
        // The duplicate-core check comes first, so clicks on a running ritual stay silent even
        // when the boss is disabled.
        if (!LBConfig.ENTITY_303.enabled.get()) {
            player.displayClientMessage(
                    Component.translatable("message.legendarybosses.boss_disabled").withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // AABB(core) is one block, so inflating by 96 gives a 193-block cube around the core, not
        // a sphere.
        if (!serverLevel.getEntitiesOfClass(Entity303Entity.class, new AABB(core).inflate(EXISTING_BOSS_RADIUS)).isEmpty()) {
            player.displayClientMessage(
                    Component.translatable("message.legendarybosses.ritual303.already").withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // The player's book is replaced with the entity's reply.
        player.setItemInHand(event.getHand(), rewrittenBook());
        // A new ritual starts at age 0; its first tick plays the start effects.
        ACTIVE.add(new Ritual(serverLevel, core, player.getUUID()));
    }

    /** True when {@code core} is a complete 303 terminal. */
    private static boolean isTerminal(Level level, BlockPos core) {
        // The && chain stops at the first missing part, so the block reads stop as soon as one
        // fails.
        return level.getBlockState(core).is(Blocks.REDSTONE_BLOCK)
                && hasBase(level, core)
                && hasTorches(level, core);
    }

    private static boolean hasBase(Level level, BlockPos core) {
        // The base is the 3x3 layer one block below the core, including the block directly beneath
        // it.
        BlockPos base = core.below();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (!level.getBlockState(base.offset(dx, 0, dz)).is(Blocks.OBSIDIAN)) return false;
            }
        }
        return true;
    }

    private static boolean hasTorches(Level level, BlockPos core) {
        for (int[] c : CORNERS) {
            // Torches sit on the core's own level at the four diagonal neighbours.
            if (!level.getBlockState(core.offset(c[0], 0, c[1])).is(Blocks.SOUL_TORCH)) return false;
        }
        return true;
    }

    private static boolean mentions303(ItemStack stack) {
        WritableBookContent writable = stack.get(DataComponents.WRITABLE_BOOK_CONTENT);
        // Raw (unfiltered) pages are searched; any substring counts, so "1303" also matches.
        if (writable != null && writable.getPages(false).anyMatch(page -> page.contains("303"))) return true;
        WrittenBookContent written = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
        // Written pages are components, so their plain string is searched instead.
        return written != null && written.getPages(false).stream().anyMatch(page -> page.getString().contains("303"));
    }

    /** The reply book that replaces the player's book. */
    private static ItemStack rewrittenBook() {
        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        List<Filterable<Component>> pages = new ArrayList<>();
        // Pages come from keys book.0, book.1 and book.2.
        for (int i = 0; i < 3; i++) {
            pages.add(Filterable.passThrough(Component.translatable("message.legendarybosses.ritual303.book." + i)));
        }
        book.set(DataComponents.WRITTEN_BOOK_CONTENT,
                new WrittenBookContent(Filterable.passThrough("ERROR"), "Entity 303", 0, pages, false));
        return book;
    }

    // === Ticking ===

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty()) return;
        // removeIf calls tick on each ritual and removes those that return true.
        ACTIVE.removeIf(Ritual::tick);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Each ritual's effects are cleared before the list is emptied, since no further ticks
        // will run.
        for (Ritual ritual : ACTIVE) ritual.fx.clear();
        ACTIVE.clear();
    }

    private static final class Ritual {
        private final ServerLevel level;
        private final BlockPos core;
        private final UUID summoner;
        /**
         * Bottom centre of the core block; anchors effects, messages, the message radius and the
         * boss spawn.
         */
        private final Vec3 center;
        private final DisplayFx fx;
        private final Entity303Fx vfx;
        /**
         * Null until the age-0 tick creates it; cleared with kill on interruption.
         */
        private DisplayFx.Handle hologram;
        /**
         * Ticks since the ritual started; set past SUMMON_TICK on interruption
         * so that only the cleanup runs.
         */
        private int age;

        Ritual(ServerLevel level, BlockPos core, UUID summoner) {
            this.level = level;
            this.core = core;
            this.summoner = summoner;
            this.center = Vec3.atBottomCenterOf(core);
            this.fx = new DisplayFx(level);
            this.vfx = new Entity303Fx(fx, level.random);
        }

        /** @return true when the ritual is finished and should be dropped. */
        boolean tick() {
            // Effects advance on every call, including the interrupted and cleanup phases.
            fx.tick();
            // An unloaded core ends the ritual at once, with no cleanup phase.
            if (!level.isLoaded(core)) {
                fx.clear();
                return true;
            }
            // Age passes SUMMON_TICK either after the summon (age ends at 121) or when an
            // interruption sets 121. Cleanup then runs until ++age exceeds 150, at most 30 calls.
            if (age > SUMMON_TICK) {
                // Finished: a few cleanup ticks, then out.
                if (++age > SUMMON_TICK + CLEANUP_TICKS || fx.isEmpty()) {
                    fx.clear();
                    return true;
                }
                return false;
            }
            // The structure is rechecked on ages 0, 10, …, 100. After consumption the blocks are
            // gone by design, so no check runs.
            if (age < CONSUME_TICK && age % 10 == 0 && !isTerminal(level, core)) {
                broadcast(Component.translatable("message.legendarybosses.ritual303.interrupted")
                        .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
                level.playSound(null, core, SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 1.5f, 0.6f);
                vfx.errorStorm(center, 6, 2.0, Palette.RED);
                if (hologram != null) hologram.kill();
                // Jumping to 121 skips every later stage, including the burn-out and the summon,
                // and goes straight to cleanup.
                age = SUMMON_TICK + 1;
                return false;
            }

            // Lifts ground effects 0.02 above the block top.
            Vec3 ground = center.add(0, 0.02, 0);
            if (age == 0) {
                level.playSound(null, core, SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2.0f, 0.5f);
                level.playSound(null, core, SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.HOSTILE, 2.0f, 0.5f);
                vfx.sigil(Palette.RED, ground, new Vec3(0, 1, 0), 2.6f, CONSUME_TICK);
                // The hologram lives 130 ticks, outlasting the burn-out so its "connected" text
                // stays visible.
                hologram = vfx.hologram(center.add(0, 2.4, 0), progressText(0), 1.2f, 0xCC000000, CONSUME_TICK + 20);
                broadcast(Component.translatable("message.legendarybosses.ritual303.start")
                        .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            }

            // Charge-up feed.
            if (age % 10 == 0 && hologram != null && age < CONSUME_TICK) {
                // Percent is age*100/110, capped at 99; for example, age 50 gives 45, which draws
                // 4 filled cells. The last update, at age 100, shows 90.
                hologram.setText(progressText(Math.min(99, age * 100 / CONSUME_TICK)));
            }
            if (age % 4 == 0) {
                for (int[] c : CORNERS) {
                    Vec3 torch = Vec3.atCenterOf(core.offset(c[0], 0, c[1]));
                    level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, torch.x, torch.y + 0.4, torch.z, 2, 0.05, 0.1, 0.05, 0.01);
                }
                // The spark count grows with age: 2 at age 0, 7 at age 100.
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, center.x, center.y + 0.5, center.z, 2 + age / 20, 0.4, 0.4, 0.4, 0.05);
            }
            // Glyphs appear on ages 6, 18, 30, …, each at a random spot within 1.5 blocks
            // horizontally of the centre.
            if (age % 12 == 6) {
                vfx.glyph(center.add((level.random.nextDouble() - 0.5) * 3, 0.6, (level.random.nextDouble() - 0.5) * 3),
                        level.random.nextBoolean() ? "303" : "0x303", 0xFF2020, 2.0, 1, 18);
            }
            // Three messages with rising pitch.
            if (age == 25 || age == 55 || age == 85) {
                int line = (age - 25) / 30;
                broadcast(Component.translatable("message.legendarybosses.ritual303.server." + line)
                        .withStyle(ChatFormatting.RED));
                level.playSound(null, core, SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.HOSTILE, 1.5f, 0.6f + line * 0.3f);
                vfx.pixels(center, 12, 2.5f, Palette.RED);
            }
            if (age == 70) {
                vfx.errorStorm(center, 8, 3.0, Palette.RED);
                level.playSound(null, core, SoundEvents.WITHER_AMBIENT, SoundSource.HOSTILE, 2.0f, 0.6f);
            }

            // Both stages run inside this tick before the increment. After the summon tick, age
            // becomes 121, which is past SUMMON_TICK, so cleanup begins next call.
            if (age == CONSUME_TICK) burnOutTerminal(ground);
            if (age == SUMMON_TICK) summon();
            age++;
            return false;
        }

        private MutableComponent progressText(int percent) {
            // One filled cell per 10%; for example, 45 gives 4 filled and 6 empty cells.
            int filled = percent / 10;
            return Component.translatable("message.legendarybosses.ritual303.connecting")
                    .withStyle(ChatFormatting.RED, ChatFormatting.BOLD)
                    .append(Component.literal("\n"))
                    .append(Component.literal("█".repeat(filled)).withStyle(ChatFormatting.DARK_RED))
                    .append(Component.literal("░".repeat(10 - filled)).withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.literal(" " + percent + "%").withStyle(ChatFormatting.WHITE));
        }

        private void burnOutTerminal(Vec3 ground) {
            strikeVisual(center);
            BlockPos base = core.below();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos pos = base.offset(dx, 0, dz);
                    // Only blocks that are still obsidian are converted; anything swapped since
                    // the last check is left alone.
                    if (level.getBlockState(pos).is(Blocks.OBSIDIAN)) {
                        level.setBlockAndUpdate(pos, Blocks.CRYING_OBSIDIAN.defaultBlockState());
                    }
                }
            }
            for (int[] c : CORNERS) {
                BlockPos torch = core.offset(c[0], 0, c[1]);
                if (level.getBlockState(torch).is(Blocks.SOUL_TORCH)) {
                    level.setBlockAndUpdate(torch, Blocks.AIR.defaultBlockState());
                }
            }
            // The terminal is consumed.
            if (level.getBlockState(core).is(Blocks.REDSTONE_BLOCK)) {
                level.setBlockAndUpdate(core, Blocks.AIR.defaultBlockState());
            }
            if (hologram != null) {
                hologram.setText(Component.translatable("message.legendarybosses.ritual303.connected")
                        .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
            }
            // The height function returns ground.y for every point, keeping the starburst flat.
            vfx.starburst(Palette.RED, ground, 8, 2.0, 4.0, 30, (x, z) -> ground.y);
            vfx.shockRing(Palette.RED, ground, 0.5f, 8.0f, 10);
            vfx.pixels(center, 30, 4.0f, Palette.RED);
            level.playSound(null, core, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.5f, 0.6f);
        }

        private void summon() {
            Entity303Entity boss = ModEntityTypes.ENTITY_303.get().create(level);
            // A failed create leaves no boss, but the ritual still goes on to cleanup.
            if (boss == null) return;
            // The summoner is looked up by UUID; if they are offline, the boss faces yaw 0.
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(summoner);
            float yaw = 0;
            if (player != null) {
                // atan2 gives the angle to the player from +x; subtracting 90 converts to entity
                // yaw. For example, a player due +z gives 90 - 90 = 0, facing +z.
                yaw = (float) (Math.toDegrees(Math.atan2(player.getZ() - center.z, player.getX() - center.x)) - 90.0);
            }
            boss.moveTo(center.x, center.y, center.z, yaw, 0);
            // EVENT spawn type with no group data.
            boss.finalizeSpawn(level, level.getCurrentDifficultyAt(core), MobSpawnType.EVENT, null);
            level.addFreshEntity(boss);
            // The boss targets the summoner only if they are alive, not in creative or spectator
            // mode, and in this same level.
            if (player != null && player.isAlive() && !player.isCreative() && !player.isSpectator() && player.level() == level) {
                boss.setTarget(player);
            }
        }

        private void strikeVisual(Vec3 at) {
            LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
            if (bolt != null) {
                bolt.moveTo(at.x, at.y, at.z);
                // A visual-only bolt is shown without lighting fires or dealing damage.
                bolt.setVisualOnly(true);
                level.addFreshEntity(bolt);
            }
        }

        private void broadcast(Component message) {
            for (Player player : level.players()) {
                // Comparing squared distances avoids a square root: 48 squared is 2304. Only
                // players in this ritual's level are checked.
                if (player.distanceToSqr(center) <= MESSAGE_RADIUS * MESSAGE_RADIUS) {
                    player.sendSystemMessage(message);
                }
            }
        }
    }

    /**
     * Private constructor; the class holds only static handlers and state.
     */
    private Entity303Ritual() {}
}
