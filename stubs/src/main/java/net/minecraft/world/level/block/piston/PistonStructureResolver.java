// Stand-in for Minecraft's piston structure resolver: the straight line of blocks a piston moves.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

public class PistonStructureResolver {
    public static final int MAX_PUSH_DEPTH = 12;
    private final Level level;
    private final BlockPos pistonPos;
    private final boolean extending;
    private final BlockPos startPos;
    private final Direction pushDirection;
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction facing, boolean extending) {
        this.level = level;
        this.pistonPos = pistonPos;
        this.extending = extending;
        this.pushDirection = extending ? facing : facing.getOpposite();
        this.startPos = extending ? pistonPos.relative(facing) : pistonPos.relative(facing, 2);
    }

    /** Walks the line in the push direction; false when it is blocked or too long. */
    public boolean resolve() {
        toPush.clear();
        toDestroy.clear();
        BlockPos pos = startPos;
        // Only one straight line is walked; unlike the game's resolver, slime and honey blocks
        // drag no side branches along.
        for (int n = 0; ; n++) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || pos.equals(pistonPos)) return true;
            PushReaction reaction = state.getPistonPushReaction();
            if (reaction == PushReaction.DESTROY) {
                toDestroy.add(pos);
                return true;
            }
            if (reaction == PushReaction.BLOCK || state.getDestroySpeed(level, pos) < 0 || state.hasBlockEntity()) {
                return !extending && n == 0;
            }
            // When retracting, only the single block in front is pulled.
            if (!extending) {
                toPush.add(pos);
                return true;
            }
            if (n >= MAX_PUSH_DEPTH) return false;
            toPush.add(pos);
            pos = pos.relative(pushDirection);
            if (level.isOutsideBuildHeight(pos)) return false;
        }
    }

    public List<BlockPos> getToPush() { return toPush; }

    public List<BlockPos> getToDestroy() { return toDestroy; }
}
