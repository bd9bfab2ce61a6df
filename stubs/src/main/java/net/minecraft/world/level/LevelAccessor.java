// Stand-in for Minecraft's level accessor: read and write blocks, add entities, basic level facts.
package net.minecraft.world.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelAccessor extends BlockGetter {
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    boolean removeBlock(BlockPos pos, boolean isMoving);

    default boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null); }

    boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker);

    boolean addFreshEntity(Entity entity);

    boolean isClientSide();

    RandomSource getRandom();

    MinecraftServer getServer();

    List<? extends Player> players();

    int getHeight(Heightmap.Types type, int x, int z);

    int getSeaLevel();

    long getGameTime();

    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }
}
