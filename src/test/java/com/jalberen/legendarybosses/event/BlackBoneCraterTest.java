package com.jalberen.legendarybosses.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalberen.legendarybosses.entity.boss.BlackBoneEntity;
import com.jalberen.legendarybosses.entity.boss.LegendFight;
import com.jalberen.legendarybosses.registry.ModBlocks;
import com.jalberen.legendarybosses.registry.ModEffects;
import com.jalberen.legendarybosses.registry.ModEntityTypes;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J21: BlackBone's entrance raises the crater arena round him; once he is gone it falls back and the ground is as it was. */
class BlackBoneCraterTest {
    @Test
    void risesWithHisEntranceAndFallsBackAfterHim(@TempDir Path dir) {
        LegendFight fight = new LegendFight(dir).sturdyPlayer();
        BlackBoneEntity boss = fight.spawn(ModEntityTypes.BLACKBONE.get(), 6);
        UUID id = boss.getUUID();
        BlockPos at = boss.blockPosition();
        Map<BlockPos, BlockState> before = columns(fight, at);

        // His entrance raises the arena, ring by ring, until the ridge stands.
        fight.game.tick(1);
        assertTrue(BlackBoneCrater.exists(fight.level, id));
        Vec3 center = BlackBoneCrater.center(fight.level, id);
        assertNotNull(center);
        int cx = (int) Math.floor(center.x), cz = (int) Math.floor(center.z), floorY = (int) center.y;
        assertTrue(fight.tickUntil(() -> fight.level.getHeight(Heightmap.Types.WORLD_SURFACE, cx + 62, cz) > floorY, 200));
        fight.game.tick(40);
        int moltenFloor = 0;
        for (int dx = -47; dx <= 47; dx++) for (int dz = -47; dz <= 47; dz++) {
            if (fight.level.getBlockState(new BlockPos(cx + dx, floorY - 1, cz + dz)).is(ModBlocks.MOLTEN_FLOOR.get())) moltenFloor++;
        }
        assertTrue(moltenFloor > 0, "molten floor seams");
        assertNotEquals(before, columns(fight, at));

        // A player who crossed the floor and lingers on the ridge is warned, then scorched.
        fight.player.teleportTo(cx + 10.5, floorY, cz + 0.5);
        fight.game.tick(1);
        int ridgeTop = fight.level.getHeight(Heightmap.Types.WORLD_SURFACE, cx + 60, cz);
        fight.player.teleportTo(cx + 60.5, ridgeTop, cz + 0.5);
        int hitsBefore = fight.playerHurtBy.size();
        assertTrue(fight.tickUntil(() -> fight.player.hasEffect(ModEffects.SCORCH), 40));
        assertTrue(fight.playerHurtBy.size() > hitsBefore);

        // He is killed: the arena falls back and every block is given back.
        boss.kill();
        assertTrue(fight.tickUntil(() -> !BlackBoneCrater.exists(fight.level, id), 400));
        assertEquals(before, columns(fight, at));
        fight.game.stop();
    }

    /** Blocks of a few columns: the center, the floor, the ridge and the rim. */
    private static Map<BlockPos, BlockState> columns(LegendFight fight, BlockPos at) {
        Map<BlockPos, BlockState> out = new HashMap<>();
        for (int dx : new int[] {0, 20, 60, -57}) {
            for (int y = at.getY() - 8; y < at.getY() + 32; y++) {
                BlockPos p = at.offset(dx, y - at.getY(), dx / 2);
                out.put(p, fight.level.getBlockState(p));
            }
        }
        return out;
    }
}
