/*
 * JUnit tests share one client-side game across two checks. The first covers what a slain boss
 * gives each player who fought it, and how the kill reaches the client's codex. The second covers
 * rank infusion through the game's smithing recipe lookup. The first test adds a second player,
 * kills an Entity 303 with a player's blow, and checks a targeted Corrupted Code drop and messages
 * for each fighter. It then checks that a boss killed without any player hit gives nothing and
 * counts nothing. The second test chains the rank 1 and rank 2 materials onto a sword, then checks
 * the tooltip line and the attack and health bonuses. `smith` and `said` are the shared lookups.
 */
package com.jalberen.legendarybosses.rank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalberen.legendarybosses.client.CodexClient;
import com.jalberen.legendarybosses.entity.boss.Entity303Entity;
import com.jalberen.legendarybosses.registry.ModEntityTypes;
import com.jalberen.legendarybosses.registry.ModItems;
import com.mojang.authlib.GameProfile;
import host.Start;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmithingRecipeInput;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J27 rank materials and the codex kill; J29 rank infusion at a smithing table, its tooltip and stat bonus. */
class RankTest {
    @TempDir
    static Path dir;
    static Start game;

    @BeforeAll
    static void boot() {
        game = Start.boot(dir, Dist.CLIENT);
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    @Test
    void aFallenBossGivesEachFighterItsMaterialAndCountsTheKill() {
        // A second player is built and placed through the player list, so it counts as a real
        // fighter nine blocks from the boss at x = 5.5.
        ServerPlayer second = new ServerPlayer(game.server, game.level, new GameProfile(UUID.randomUUID(), "Second"));
        second.moveTo(-3.5, Start.GROUND_TOP + 1, 0.5);
        game.server.getPlayerList().placeNewPlayer(second);
        Entity303Entity boss = ModEntityTypes.ENTITY_303.get().create(game.level);
        boss.moveTo(5.5, Start.GROUND_TOP + 1, 0.5);
        game.level.addFreshEntity(boss);
        // Two ticks let the boss register both nearby players as fighters.
        game.tick(2);
        assertTrue(boss.fightPlayers().containsAll(List.of(game.player, second)), "both players are on the boss bar");

        // The player lands the lethal blow; the death cinematic ends in the real death.
        boss.setHealth(2f);
        assertTrue(boss.hurt(game.player.damageSources().playerAttack(game.player), 10f));
        // Ticks one at a time for at most 300 ticks, stopping as soon as the boss is removed, so
        // the death cinematic can play out.
        for (int i = 0; i < 300 && !boss.isRemoved(); i++) game.tick(1);
        assertTrue(boss.isDeadOrDying(), "the boss died");

        // Searches within 64 blocks of the boss so that both fighters' drops fall inside the box.
        List<ItemEntity> drops = game.level.getEntitiesOfClass(ItemEntity.class, boss.getBoundingBox().inflate(64),
                e -> e.getItem().is(ModItems.CORRUPTED_CODE.get()));
        assertEquals(2, drops.size(), "one drop per fighter");
        for (ServerPlayer fighter : List.of(game.player, second)) {
            // Each fighter's drop is found by its target UUID; `orElseThrow` fails the test if
            // either fighter has none.
            ItemEntity drop = drops.stream().filter(d -> fighter.getUUID().equals(d.getTarget())).findFirst().orElseThrow();
            int count = drop.getItem().getCount();
            assertTrue(count == 2 || count == 3, "2-3 pieces, got " + count);
            assertTrue(said(fighter, "message.legendarybosses.rank.material"), "told of the material");
            assertTrue(said(fighter, "message.legendarybosses.codex.updated"), "told the codex was updated");
        }
        // The codex synced the kill to this client.
        assertEquals(1, CodexClient.kills(1));
        assertEquals(0, CodexClient.kills(2));
        // Removes the second player so the rest of this test, and the next one, have only
        // `game.player`.
        game.server.getPlayerList().remove(second);

        // A boss that no player struck (here killed by the /kill command) drops no material.
        Entity303Entity unhit = ModEntityTypes.ENTITY_303.get().create(game.level);
        // Placed at (40.5, 40.5), far enough that the 8-block search below cannot see the first
        // boss's drops.
        unhit.moveTo(40.5, Start.GROUND_TOP + 1, 40.5);
        game.level.addFreshEntity(unhit);
        game.tick(2);
        // `kill()` involves no player attack; 25 ticks then let the death finish.
        unhit.kill();
        game.tick(25);
        assertTrue(unhit.isRemoved(), "the unhit boss died");
        assertTrue(game.level.getEntitiesOfClass(ItemEntity.class, unhit.getBoundingBox().inflate(8),
                e -> e.getItem().is(ModItems.CORRUPTED_CODE.get())).isEmpty());
        // The count from the first kill is unchanged.
        assertEquals(1, CodexClient.kills(1), "and no kill is counted");
    }

    @Test
    void smithingStampsTheNextRankWhichShowsInTheTooltipAndStats() {
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        ItemStack code = new ItemStack(ModItems.CORRUPTED_CODE.get());
        ItemStack fragment = new ItemStack(ModItems.VOID_FRAGMENT.get());
        // Rank 2 material cannot skip rank 1.
        assertTrue(smith(fragment, sword).isEmpty(), "an unranked piece takes only the rank-1 material");
        // Ranks are stamped one at a time: Corrupted Code gives rank 1, then the Void Fragment on
        // that result gives rank 2, and the item stays an iron sword.
        ItemStack rank1 = smith(code, sword);
        assertEquals(1, LegendRank.of(rank1));
        ItemStack rank2 = smith(fragment, rank1);
        assertEquals(Items.IRON_SWORD, rank2.getItem());
        assertEquals(2, LegendRank.of(rank2));
        assertTrue(smith(code, rank2).isEmpty(), "a lower material does not fit a higher piece");
        // The Netherite Ingot is rejected as a base because it is not gear.
        assertTrue(smith(code, new ItemStack(Items.NETHERITE_INGOT)).isEmpty(), "only gear is infusable");

        List<Component> lines = rank2.getTooltipLines(Item.TooltipContext.EMPTY, game.player, TooltipFlag.NORMAL);
        assertEquals(Component.translatable("tooltip.legendarybosses.rank", "II",
                Component.translatable("entity.legendarybosses.null")).getString(), lines.get(1).getString());

        // Attack damage is read with an empty hand, then with a plain iron sword, then with the
        // rank 2 sword. A tick after each swap lets the held item's modifiers apply, so the
        // difference is exactly twice `ATTACK_PER_RANK`.
        double bare = game.player.getAttributeValue(Attributes.ATTACK_DAMAGE);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        game.tick(1);
        double plain = game.player.getAttributeValue(Attributes.ATTACK_DAMAGE);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, rank2);
        game.tick(1);
        assertEquals(plain + 2 * LegendRankStats.ATTACK_PER_RANK, game.player.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-6);
        // Confirms that the plain sword's own damage was applied, so `plain` is a real baseline.
        assertTrue(plain > bare);

        // A rank 1 Netherite Helmet should raise max health by exactly one `HEALTH_PER_RANK`.
        ItemStack helmet = smith(code, new ItemStack(Items.NETHERITE_HELMET));
        float health = game.player.getMaxHealth();
        game.player.setItemSlot(EquipmentSlot.HEAD, helmet);
        game.tick(1);
        assertEquals(health + LegendRankStats.HEALTH_PER_RANK, game.player.getMaxHealth(), 1e-6);
    }

    /** What the smithing table's result slot shows for template and base, as the game looks it up. */
    private static ItemStack smith(ItemStack template, ItemStack base) {
        // The rank material goes in the template slot and the gear in the base slot, with the
        // third slot left empty.
        SmithingRecipeInput input = new SmithingRecipeInput(template, base, ItemStack.EMPTY);
        // The first matching smithing recipe is assembled; an empty stack means no recipe accepted
        // the pair.
        return game.server.getRecipeManager().getRecipeFor(RecipeType.SMITHING, input, game.level)
                .map(r -> r.value().assemble(input, game.level.registryAccess())).orElse(ItemStack.EMPTY);
    }

    private static boolean said(ServerPlayer player, String key) {
        // Matches chat messages by translation key alone, ignoring their arguments.
        return player.getChatMessages().stream().anyMatch(m -> m.getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents t && t.getKey().equals(key));
    }
}
