/*
 * Drives each boss ritual in one shared dedicated-server game the way a player would start it. The
 * altar helpers set the blocks directly, and the tests then post the NeoForge right-click or place
 * event, or drop an item. After that, summoned ticks the game until the boss shows up, and
 * facesAndTargets checks where it stands, whom it targets and which way it faces. The level and
 * player are static and shared across tests, so mark records the chat and action-bar counts before
 * each test and clear discards every non-player entity nearby afterwards. chat() and refused()
 * only read messages past those counts.
 */
package com.jalberen.legendarybosses.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.jalberen.legendarybosses.config.LBConfig;
import com.jalberen.legendarybosses.entity.boss.BlackBoneEntity;
import com.jalberen.legendarybosses.entity.boss.Entity303Entity;
import com.jalberen.legendarybosses.entity.boss.HerobrineEntity;
import com.jalberen.legendarybosses.entity.boss.NaeusEntity;
import com.jalberen.legendarybosses.entity.boss.NotchEntity;
import com.jalberen.legendarybosses.entity.boss.NullEntity;
import com.jalberen.legendarybosses.registry.ModBlocks;
import com.jalberen.legendarybosses.registry.ModEntityTypes;
import com.jalberen.legendarybosses.registry.ModItems;
import host.Start;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WritableBookContent;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J5–J10: each ritual built block by block and started as the player starts it, and the refusals; J11 eggs; J12 totem. */
class SummoningTest {
    /** The layer on the flat ground, where the altars stand. */
    static final int Y = Start.GROUND_TOP + 1;
    /**
     * JUnit fills this static directory before the BeforeAll method runs, so boot can hand it to
     * Start.boot as the game's folder.
     */
    @TempDir static Path dir;
    static Start game;
    static ServerLevel level;
    static ServerPlayer player;
    /**
     * Message counts taken before each test. refused also moves barSeen forward after each check,
     * so a second refusal in the same test has to add exactly one more action-bar line.
     */
    int chatSeen, barSeen;

    @BeforeAll
    static void boot() {
        // One game serves the whole class, which is why the per-test mark and clear steps are
        // needed.
        game = Start.boot(dir, Dist.DEDICATED_SERVER);
        level = game.level;
        player = game.player;
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    @BeforeEach
    void mark() {
        chatSeen = player.getChatMessages().size();
        barSeen = player.getActionBarMessages().size();
    }

    /** Each test leaves an empty world round the player: no boss from it lingers into the next. */
    @AfterEach
    void clear() {
        // The box is the player's block grown 64 blocks each way, which covers every altar here,
        // including the decoy bosses placed 20 blocks out. Players are filtered out so the shared
        // player is never discarded.
        for (Entity e : level.getEntitiesOfClass(Entity.class, new AABB(player.blockPosition()).inflate(64), e -> !(e instanceof Player))) {
            e.discard();
        }
    }

    @Test
    void herobrineShrineLitWithFlintAndSteel() {
        // The shrine top stands one above the altar layer, so its gold square lies on layer Y.
        BlockPos top = herobrineShrine(new BlockPos(6, Y + 1, 0));
        // Not cancelled means the flint and steel's own use still goes ahead alongside the ritual.
        assertFalse(click(top, new ItemStack(Items.FLINT_AND_STEEL)).isCanceled(), "the click still lights the fire");

        HerobrineEntity boss = summoned(HerobrineEntity.class, 101);
        assertEquals(List.of("The sky darkens...", "Herobrine has been summoned."), chat());
        assertTrue(level.isThundering(), "the storm");
        for (int dx = -1; dx <= 1; dx++) {
            // The whole 3×3 gold square under the shrine is expected to have turned to obsidian.
            for (int dz = -1; dz <= 1; dz++) assertTrue(level.getBlockState(top.offset(dx, -1, dz)).is(Blocks.OBSIDIAN));
        }
        // The netherrack and its four side torches must all be gone.
        assertAir(top, top.north(), top.south(), top.east(), top.west());
        facesAndTargets(boss, Vec3.atBottomCenterOf(top));
    }

    @Test
    void entity303TerminalReadsTheBook() {
        BlockPos core = terminal(new BlockPos(0, Y + 1, 6));
        // A cancelled event means the book does not open. The handler instead puts a written reply
        // in the hand, and getPages index 2 is its third page.
        assertTrue(click(core, book("hello 303")).isCanceled(), "the book is not opened");
        WrittenBookContent reply = player.getMainHandItem().get(DataComponents.WRITTEN_BOOK_CONTENT);
        assertEquals("Entity 303", reply.author());
        assertEquals("I am coming.", reply.getPages(false).get(2).getString());

        Entity303Entity boss = summoned(Entity303Entity.class, 121);
        assertEquals(List.of("The terminal reads the book...", "[Server] Unknown user connecting...",
                "[Server] Access granted to 303.", "[Server] 303 joined the game."), chat());
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) assertTrue(level.getBlockState(core.offset(dx, -1, dz)).is(Blocks.CRYING_OBSIDIAN));
        }
        // The core and the four diagonal soul torches are expected to be cleared.
        assertAir(core, core.offset(-1, 0, -1), core.offset(-1, 0, 1), core.offset(1, 0, -1), core.offset(1, 0, 1));
        facesAndTargets(boss, Vec3.atBottomCenterOf(core));
    }

    @Test
    void nullTagThrownByThePlayer() {
        // The returned entity must record the player as owner and be found by a level lookup. The
        // later checks depend on both.
        ItemEntity tag = player.drop(nullTag(), false, true);
        assertSame(player, tag.getOwner());
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, tag.getBoundingBox()).contains(tag), "the tag joined the level");

        // Thirteen ticks is enough for deletion, while the companion test shows twelve is not.
        game.tick(13);
        assertTrue(tag.isRemoved(), "the tag is deleted");
        // The position is read after removal, because the boss is expected where the tag last lay.
        Vec3 feet = tag.position();
        NullEntity boss = summoned(NullEntity.class, 100);
        assertEquals(List.of("The name tag was deleted.", "Something is growing where it lay..."), chat());
        assertTrue(player.hasEffect(MobEffects.DARKNESS));
        facesAndTargets(boss, feet);
    }

    @Test
    void nullTagGoneJustBeforeItsDeletionSummonsNothing() {
        ItemEntity tag = player.drop(nullTag(), false, true);
        game.tick(12);
        // The tag is destroyed on the last tick before the ritual would delete it.
        tag.discard();
        // One hundred ticks matches the wait in the test above, long enough for a boss to appear
        // if the ritual had gone on.
        game.tick(100);
        assertFalse(chat().contains("The name tag was deleted."));
        assertTrue(level.getEntitiesOfClass(NullEntity.class, new AABB(player.blockPosition()).inflate(64)).isEmpty());
    }

    @Test
    void notchAltarTakesTheApple() {
        // Unlike the other altars, this one has its core on layer Y itself, so it is one block
        // lower.
        BlockPos core = notchAltar(new BlockPos(-6, Y, 0));
        // Holding two apples shows that exactly one is taken: the count drops from 2 to 1.
        assertTrue(click(core, new ItemStack(Items.ENCHANTED_GOLDEN_APPLE, 2)).isCanceled(), "the apple is not eaten");
        assertEquals(1, player.getMainHandItem().getCount());

        NotchEntity boss = summoned(NotchEntity.class, 91);
        assertEquals(List.of("The apple rises...", "Something is being built."), chat());
        assertTrue(level.getBlockState(core).is(Blocks.GRASS_BLOCK) && level.getBlockState(core.north()).is(Blocks.GOLD_BLOCK),
                "the altar stays");
        // Notch appears on top of the grass block, not in it.
        facesAndTargets(boss, Vec3.atBottomCenterOf(core.above()));
    }

    @Test
    void naeusGraveAnswersTheTotemAtNight() {
        // 18000 is midnight in the vanilla day cycle, which the grave needs.
        level.setDayTime(18000);
        BlockPos skull = grave(new BlockPos(0, Y + 1, -6));
        assertTrue(click(skull, new ItemStack(Items.TOTEM_OF_UNDYING)).isCanceled());
        assertTrue(player.getMainHandItem().isEmpty(), "the totem is spent");

        NaeusEntity boss = summoned(NaeusEntity.class, 119);
        assertEquals(List.of("The totem sinks into the grave...", "The ground stirs.", "Something answers from below."), chat());
        assertAir(skull);
        // Each diagonal stays a soul campfire but with LIT false.
        for (int[] c : CORNERS) {
            BlockState fire = level.getBlockState(skull.offset(c[0], 0, c[1]));
            assertTrue(fire.is(Blocks.SOUL_CAMPFIRE) && !fire.getValue(CampfireBlock.LIT), "the campfires go out");
        }
        facesAndTargets(boss, Vec3.atBottomCenterOf(skull));
    }

    @Test
    void blackBoneAltarTakesTheIngot() {
        BlockPos skull = blackBoneAltar(new BlockPos(6, Y + 1, 6));
        assertTrue(click(skull, new ItemStack(Items.NETHERITE_INGOT)).isCanceled());
        assertTrue(player.getMainHandItem().isEmpty(), "the ingot is spent");

        // This ritual has the shortest wait: 25 ticks.
        BlackBoneEntity boss = summoned(BlackBoneEntity.class, 25);
        assertEquals(List.of("The skull drinks the netherite..."), chat());
        assertAir(skull, skull.offset(-1, 0, -1), skull.offset(-1, 0, 1), skull.offset(1, 0, -1), skull.offset(1, 0, 1));
        // The skull and fences go, but the brick floor underneath stays.
        assertTrue(level.getBlockState(skull.below()).is(Blocks.NETHER_BRICKS), "the bricks stay");
        facesAndTargets(boss, Vec3.atBottomCenterOf(skull));
    }

    /** Each ritual's own checks: the boss disabled, the boss already near; a 303 book without 303; Naeus by day. */
    @Test
    void refusalsAnswerAndSummonNothing() {
        // Setting night first means the Naeus round below is refused only for the reasons under
        // test.
        level.setDayTime(18000);
        // Every altar is rebuilt at this one spot. The Notch altar goes one block lower so its
        // core sits on the same layer as the others' bases.
        BlockPos at = new BlockPos(6, Y + 1, -6);
        // Holds one row per ritual: its config switch, its boss type, how to start it, its first
        // chat line, and its "already here" refusal.
        record Ritual(ModConfigSpec.BooleanValue enabled, Supplier<? extends EntityType<?>> boss, Runnable start, String starts,
                String already) {}
        List<Ritual> rituals = List.of(
                new Ritual(LBConfig.HEROBRINE.enabled, ModEntityTypes.HEROBRINE,
                        () -> click(herobrineShrine(at), new ItemStack(Items.FLINT_AND_STEEL)), "The sky darkens...",
                        "Herobrine is already here."),
                new Ritual(LBConfig.ENTITY_303.enabled, ModEntityTypes.ENTITY_303,
                        () -> click(terminal(at), book("303")), "The terminal reads the book...",
                        "Entity 303 is already connected."),
                new Ritual(LBConfig.NULL.enabled, ModEntityTypes.NULL,
                        () -> player.drop(nullTag(), false, true), "The name tag was deleted.",
                        "Null is already here."),
                new Ritual(LBConfig.NOTCH.enabled, ModEntityTypes.NOTCH,
                        () -> click(notchAltar(at.below()), new ItemStack(Items.ENCHANTED_GOLDEN_APPLE)), "The apple rises...",
                        "Notch is already here."),
                new Ritual(LBConfig.NAEUS.enabled, ModEntityTypes.NAEUS,
                        () -> click(grave(at), new ItemStack(Items.TOTEM_OF_UNDYING)),
                        "The totem sinks into the grave...", "Naeus already walks here."),
                new Ritual(LBConfig.BLACKBONE.enabled, ModEntityTypes.BLACKBONE,
                        () -> click(blackBoneAltar(at), new ItemStack(Items.NETHERITE_INGOT)),
                        "The skull drinks the netherite...", "Blackbone is already here."));

        for (Ritual r : rituals) {
            // The switch is turned back on before refused asserts, so the config is restored even
            // if that assertion throws.
            r.enabled().set(false);
            r.start().run();
            r.enabled().set(true);
            refused("This legend is disabled in the config.", r.starts());

            // A decoy boss of the same type stands 20.5 blocks east of the altar, so the second
            // start has to report it is already present.
            Entity near = r.boss().get().create(level);
            near.moveTo(at.getX() + 20.5, Y, at.getZ() + 0.5, 0, 0);
            level.addFreshEntity(near);
            r.start().run();
            refused(r.already(), r.starts());
            // The decoy is removed so the next ritual's first start sees no boss.
            near.discard();
        }

        // "hello" does not mention 303, so the terminal refuses it.
        click(terminal(at), book("hello"));
        refused("The terminal waits for a book that mentions 303.", "The terminal reads the book...");
        // The hand still holds the writable book, not a written reply.
        assertTrue(player.getMainHandItem().is(Items.WRITABLE_BOOK), "the book is kept");

        // This sets noon with clear weather and rain and thunder levels at zero. The Herobrine
        // test leaves the shared level thundering, so this rules out storm state.
        level.setDayTime(6000);
        level.setWeatherParameters(6000, 0, false, false);
        level.setRainLevel(0);
        level.setThunderLevel(0);
        click(grave(at), new ItemStack(Items.TOTEM_OF_UNDYING));
        refused("The dead only answer at night.", "The totem sinks into the grave...");
        // The single totem handed over is still there.
        assertEquals(1, player.getMainHandItem().getCount(), "the totem is kept");
    }

    /** J11: each of the six spawn eggs, used on the ground, brings its boss into the block above and is spent. */
    @Test
    void spawnEggsSpawnTheirBoss() {
        // eggs and bosses are parallel lists, matched by index.
        List<DeferredItem<Item>> eggs = List.of(ModItems.HEROBRINE_SPAWN_EGG, ModItems.ENTITY_303_SPAWN_EGG, ModItems.NULL_SPAWN_EGG,
                ModItems.NOTCH_SPAWN_EGG, ModItems.NAEUS_SPAWN_EGG, ModItems.BLACKBONE_SPAWN_EGG);
        List<EntityType<?>> bosses = List.of(ModEntityTypes.HEROBRINE.get(), ModEntityTypes.ENTITY_303.get(), ModEntityTypes.NULL.get(),
                ModEntityTypes.NOTCH.get(), ModEntityTypes.NAEUS.get(), ModEntityTypes.BLACKBONE.get());
        for (int i = 0; i < eggs.size(); i++) {
            // The eggs go at x = -12, -7, -2, 3, 8, 13 on the top ground layer at z 12. Five
            // blocks apart, no box above one spot reaches another egg's boss.
            BlockPos ground = new BlockPos(-12 + 5 * i, Start.GROUND_TOP, 12);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(eggs.get(i).get()));
            ItemStack egg = player.getMainHandItem();
            // useOn is called directly with a hit on the top face of the ground block, the same as
            // clicking the ground.
            assertTrue(egg.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false))).consumesAction());
            // The box is the single block above the ground, so only this egg's boss can be
            // counted.
            List<Mob> spawned = level.getEntitiesOfClass(Mob.class, new AABB(ground.above()));
            assertEquals(1, spawned.size(), eggs.get(i).getId().toString());
            assertSame(bosses.get(i), spawned.get(0).getType());
            assertEquals(Vec3.atBottomCenterOf(ground.above()), spawned.get(0).position());
            // egg is the very stack in the hand, so it reads empty once the use shrinks it.
            assertTrue(egg.isEmpty(), "the egg is spent");
        }
        game.tick(1);
        // clear empties the area between tests, so exactly the six egg bosses should be left.
        assertEquals(6, level.getEntitiesOfClass(Mob.class, new AABB(player.blockPosition()).inflate(64)).size(), "all six stand after a tick");
    }

    /**
     * J12: the Herobrine head set on soul sand in the Wither's shape, two wither skulls beside it, whispers to the
     * players within 32 blocks; the frame can be completed by its last skull too; an incomplete frame says nothing.
     */
    @Test
    void herobrineTotemWhispers() {
        String whisper = "Something stirs in the head...";
        // The head sits two above the altar layer, with the soul sand column on Y and Y+1 and the
        // arms on Y+1.
        BlockPos head = new BlockPos(3, Y + 2, 10);
        BlockState sand = Blocks.SOUL_SAND.defaultBlockState(), skull = Blocks.WITHER_SKELETON_SKULL.defaultBlockState();
        set(head.below(2), sand);
        set(head.below(), sand);
        set(head.below().west(), sand);
        set(head.below().east(), sand);
        // place both sets the block and posts the place event. set alone would never reach the
        // mod's listener.
        place(head.west(), skull);
        place(head, ModBlocks.HEROBRINE_HEAD.get().defaultBlockState());
        // Only the west skull is in place, so the frame is not complete and there is no whisper.
        assertEquals(List.of(), chat(), "one skull short of the frame");
        place(head.east(), skull);
        assertEquals(List.of(whisper), chat(), "the last skull completes the totem");

        // Placing the head again on the finished frame whispers a second time.
        place(head, ModBlocks.HEROBRINE_HEAD.get().defaultBlockState());
        assertEquals(List.of(whisper, whisper), chat(), "the head placed on the frame");

        // Standing 33.5 blocks south of the head puts the player beyond the 32-block range.
        player.teleportTo(head.getX() + 0.5, head.getY() + 0.5, head.getZ() + 33.5);
        place(head, ModBlocks.HEROBRINE_HEAD.get().defaultBlockState());
        // The player is moved back before reading chat, so later tests find them at the start
        // spot.
        player.teleportTo(0.5, Y, 0.5);
        // The count stays at the two earlier whispers.
        assertEquals(2, chat().size(), "no whisper beyond 32 blocks");
    }

    // --- the player's actions and what comes back ------------------------------------------------

    /** The player places the block: it is set in the level, then the game posts the event. */
    static void place(BlockPos pos, BlockState state) {
        set(pos, state);
        // The event is given the block below as the one placed against.
        NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, state, level.getBlockState(pos.below()), player));
    }

    /** The player right-clicks the block with the stack in the main hand: the game posts this event. */
    static PlayerInteractEvent.RightClickBlock click(BlockPos pos, ItemStack stack) {
        // The stack goes in the main hand so the handler sees it, and so tests can read what it
        // leaves there.
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // post returns the event itself, which lets callers check isCanceled.
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
    }

    static ItemStack book(String page) {
        ItemStack book = new ItemStack(Items.WRITABLE_BOOK);
        // The book gets one page holding the given text, with no filtered variant.
        book.set(DataComponents.WRITABLE_BOOK_CONTENT, new WritableBookContent(List.of(Filterable.passThrough(page))));
        return book;
    }

    static ItemStack nullTag() {
        ItemStack tag = new ItemStack(Items.NAME_TAG);
        // The ritual looks for a name tag with the custom name "null".
        tag.set(DataComponents.CUSTOM_NAME, Component.literal("null"));
        return tag;
    }

    List<String> chat() {
        List<Component> all = player.getChatMessages();
        // Only messages that arrived after mark ran, or after the last chatSeen, are returned as
        // plain strings.
        return all.subList(chatSeen, all.size()).stream().map(Component::getString).toList();
    }

    /** The refusal is told on the action bar, and the ritual does not start (its first message never comes). */
    void refused(String message, String starts) {
        List<Component> bar = player.getActionBarMessages();
        // The newest action-bar line must be the refusal, and exactly one line may be new since
        // barSeen.
        assertEquals(message, bar.get(bar.size() - 1).getString());
        assertEquals(barSeen + 1, bar.size(), message);
        barSeen = bar.size();
        // Thirteen ticks is when the null ritual deletes its tag, so a start delayed by that much
        // would still show its first line here.
        game.tick(13);
        assertFalse(chat().contains(starts), message);
    }

    /** Ticks until a boss of the type stands in the level (at most n ticks), and returns it. */
    static <T extends Mob> T summoned(Class<T> type, int n) {
        for (int i = 0; i < n; i++) {
            game.tick(1);
            // The search box is the player's block grown 48 blocks each way.
            List<T> found = level.getEntitiesOfClass(type, new AABB(player.blockPosition()).inflate(48));
            if (!found.isEmpty()) {
                // Finding two bosses of the type fails the test, so one ritual cannot be hiding a
                // duplicate spawn.
                assertEquals(1, found.size());
                return found.get(0);
            }
        }
        // fail is generic in its return type, which lets the failure path compile as a return of
        // T.
        return fail("no " + type.getSimpleName() + " after " + n + " ticks");
    }

    /** The boss stands where its ritual summons it, turned towards the summoner and set on them. */
    static void facesAndTargets(Mob boss, Vec3 at) {
        // The boss must be within 1e-6 of the expected point, which is in practice an exact match.
        assertTrue(boss.position().distanceTo(at) < 1e-6, boss.position() + " instead of " + at);
        assertSame(player, boss.getTarget());
        assertTrue(boss.isAlive() && level.getEntity(boss.getUUID()) == boss, "it is in the level");
        // This is the yaw pointing from the summon point towards the player. For a player due
        // south (dz > 0, dx = 0), atan2 gives 90°, and subtracting 90 leaves 0, which is
        // south-facing yaw.
        float bearing = (float) Math.toDegrees(Math.atan2(player.getZ() - at.z, player.getX() - at.x)) - 90;
        // wrapDegrees folds the difference into -180..180, so yaws of 350 and -10 compare as
        // equal.
        assertEquals(0, Mth.wrapDegrees(boss.getYRot() - bearing), 0.01, "faces the summoner");
    }

    static void assertAir(BlockPos... positions) {
        // The failure message names the position and the block actually found there.
        for (BlockPos p : positions) assertTrue(level.getBlockState(p).isAir(), p + " is " + level.getBlockState(p));
    }

    // --- the altars, block by block as each ritual checks them ---------------------------------

    static final int[][] CORNERS = {{-1, -1}, {-1, 1}, {1, -1}, {1, 1}};

    static void set(BlockPos p, BlockState state) {
        // Flag 3 both updates neighbours and sends the change to clients.
        level.setBlock(p, state, 3);
    }

    /**
     * Fills the 3×3 square centred on the given position at its height.
     */
    static void square(BlockPos center, Block block) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) set(center.offset(dx, 0, dz), block.defaultBlockState());
        }
    }

    static void corners(BlockPos center, BlockState state) {
        for (int[] c : CORNERS) set(center.offset(c[0], 0, c[1]), state);
    }

    /** Netherrack on 3×3 gold, a redstone torch on each side of it. */
    static BlockPos herobrineShrine(BlockPos top) {
        // The gold square goes one layer under the netherrack, with a torch on each horizontal
        // side of it.
        square(top.below(), Blocks.GOLD_BLOCK);
        set(top, Blocks.NETHERRACK.defaultBlockState());
        for (Direction side : Direction.Plane.HORIZONTAL) set(top.relative(side), Blocks.REDSTONE_TORCH.defaultBlockState());
        return top;
    }

    /** A redstone block on 3×3 obsidian, soul torches on its diagonals. */
    static BlockPos terminal(BlockPos core) {
        // The obsidian goes under the core, and soul torches fill the core layer's diagonals.
        square(core.below(), Blocks.OBSIDIAN);
        set(core, Blocks.REDSTONE_BLOCK.defaultBlockState());
        corners(core, Blocks.SOUL_TORCH.defaultBlockState());
        return core;
    }

    /** A grass block ringed by eight gold blocks. */
    static BlockPos notchAltar(BlockPos core) {
        // The whole 3×3 is filled with gold first and the centre is then overwritten with grass,
        // leaving a ring of eight gold blocks.
        square(core, Blocks.GOLD_BLOCK);
        set(core, Blocks.GRASS_BLOCK.defaultBlockState());
        return core;
    }

    /** A skeleton skull on 3×3 soul soil, lit soul campfires on its diagonals. */
    static BlockPos grave(BlockPos skull) {
        // Campfires are placed with LIT true, so the Naeus test can see the ritual put them out.
        square(skull.below(), Blocks.SOUL_SOIL);
        set(skull, Blocks.SKELETON_SKULL.defaultBlockState());
        corners(skull, Blocks.SOUL_CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, true));
        return skull;
    }

    /** A wither skeleton skull on 3×3 nether bricks, nether brick fences on its diagonals. */
    static BlockPos blackBoneAltar(BlockPos skull) {
        // Only the diagonals get fences, leaving the four side positions beside the skull empty.
        square(skull.below(), Blocks.NETHER_BRICKS);
        set(skull, Blocks.WITHER_SKELETON_SKULL.defaultBlockState());
        corners(skull, Blocks.NETHER_BRICK_FENCE.defaultBlockState());
        return skull;
    }
}
