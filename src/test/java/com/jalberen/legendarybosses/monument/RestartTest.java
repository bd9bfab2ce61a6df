/*
 * A JUnit test checks that a running monument trial, a player's Legend Slot item and an
 * advancement survive a stop and a second boot on the same game directory. `firstSession` is
 * passed to `Start.callFresh` with the temporary directory. It builds a monument at chunk (0, 0),
 * makes all of Herobrine's offerings, waits until the boss and the netherrack domain appear, then
 * stops with the trial running. The test then boots again on that directory and reads everything
 * back from the save. It checks that the domain is absent at first and returns after one tick.
 * `bosses` and `nullSlayer` are the lookups both sessions share.
 */
package com.jalberen.legendarybosses.monument;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalberen.legendarybosses.entity.MonumentStatueEntity;
import com.jalberen.legendarybosses.entity.boss.AbstractLegendBoss;
import com.jalberen.legendarybosses.inventory.LegendSlot;
import com.jalberen.legendarybosses.monument.domain.Domain;
import com.jalberen.legendarybosses.registry.ModItems;
import host.Start;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J23, J25, J51, J28 across a restart: the game is quit mid-trial and started again on the same game dir. */
class RestartTest {
    /** The first session, in a fresh copy of the game: Herobrine's trial is running when the player quits. */
    static void firstSession(Path dir) {
        // Whatever this session saves into `dir` is what the second boot in the test reads back.
        Start game = Start.boot(dir, Dist.DEDICATED_SERVER);
        ServerLevel level = game.level;
        ServerPlayer player = game.player;
        // Keeps the player alive while the boss and its wave act during the ticks below.
        player.getAbilities().invulnerable = true;
        // The centre comes from the first structure piece, which this cast requires to be a
        // `MonumentPiece`.
        BlockPos center = ((MonumentPiece) MonumentTest.generate(level, new ChunkPos(0, 0)).getPieces().get(0)).center();
        player.moveTo(center.getX() + 4.5, center.getY() + 1, center.getZ() + 0.5);
        MonumentStatueEntity statue = MonumentTest.statue(level, center, Legend.HEROBRINE);
        // Each offering is handed over one item per call, `count()` times, so the statue receives
        // exactly Herobrine's offering list.
        for (Legend.Offering o : Legend.HEROBRINE.offerings()) {
            for (int i = 0; i < o.count(); i++) MonumentTest.offer(player, statue, new ItemStack(o.item()));
        }
        // One full wave length plus 16 ticks, long enough for the boss to be standing when it is
        // counted.
        game.tick(Domain.waveTicks() + 16);
        assertEquals(1, bosses(level, center).size(), "the boss stands");
        // This ring floor position turning to netherrack is the sign that the domain is up; the
        // test checks the same position after the restart.
        assertTrue(level.getBlockState(MonumentLayout.ringFloor(center, 0, 18.5)).is(Blocks.NETHERRACK), "the domain");

        // The slot item and the advancement are set while the trial runs, so they must come
        // through the same save as the trial.
        LegendSlot.set(player, new ItemStack(ModItems.NULL_HALO.get()));
        player.getAdvancements().award(nullSlayer(game), "slay_null");
        game.tick(1);
        game.stop();
    }

    @Test
    void theTrialResumesAndThePlayerKeepsWhatWasTheirs(@TempDir Path dir) throws Exception {
        // The first session runs through `Start.callFresh` on the shared directory; the boot that
        // follows starts from its save alone.
        Start.callFresh(RestartTest.class, "firstSession", dir);
        Start game = Start.boot(dir, Dist.DEDICATED_SERVER);
        ServerLevel level = game.level;

        // The monument's blocks, its statues and the boss are back; the domain went down with the trial at the stop.
        List<MonumentStatueEntity> statues = level.getEntitiesOfClass(MonumentStatueEntity.class,
                new AABB(BlockPos.ZERO).inflate(64), s -> s.legend() == Legend.HEROBRINE);
        assertEquals(1, statues.size(), "Herobrine's statue");
        // The new session knows the centre only through the statue that was restored.
        BlockPos center = statues.get(0).center();
        assertTrue(level.getBlockState(center).is(Blocks.CHISELED_STONE_BRICKS), "the centre stone");
        // `breakAs` returning false means breaking the centre stone was refused.
        assertFalse(MonumentTest.breakAs(game.player, center), "the monument is still guarded");
        assertEquals(1, bosses(level, center).size(), "the boss");
        // Before the first tick the trial has not resumed, so the domain floor is still absent.
        assertFalse(level.getBlockState(MonumentLayout.ringFloor(center, 0, 18.5)).is(Blocks.NETHERRACK));

        // A single tick is enough for the trial to be found again and for the statue to wake.
        game.tick(1);
        assertNotNull(MonumentTrials.at(level, center), "the trial resumes");
        assertTrue(statues.get(0).isAwake());
        assertTrue(level.getBlockState(MonumentLayout.ringFloor(center, 0, 18.5)).is(Blocks.NETHERRACK), "the domain rises again");

        // The player's Legend Slot item and advancements were saved with them.
        assertTrue(LegendSlot.get(game.player).is(ModItems.NULL_HALO.get()), LegendSlot.get(game.player).toString());
        assertTrue(game.player.getAdvancements().getOrStartProgress(nullSlayer(game)).isDone());
        game.stop();
    }

    /**
     * Counts any `AbstractLegendBoss` within 40 blocks of the centre on each side; the filter
     * accepts all of them.
     */
    static List<AbstractLegendBoss> bosses(ServerLevel level, BlockPos center) {
        return level.getEntitiesOfClass(AbstractLegendBoss.class, new AABB(center).inflate(40), e -> true);
    }

    /**
     * Resolves `legendarybosses:null_slayer` from the server's advancements, so the holder awarded
     * before the stop and the one checked after it are looked up by the same id.
     */
    static AdvancementHolder nullSlayer(Start game) {
        return game.server.getAdvancements().get(ResourceLocation.fromNamespaceAndPath("legendarybosses", "null_slayer"));
    }
}
