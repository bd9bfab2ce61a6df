// Stand-in for NeoForge's piston events; Pre is posted before a piston moves (cancellable).
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block events plus direction, move type and resolver.
 */
public abstract class PistonEvent extends BlockEvent {
    private final Direction direction;
    private final PistonMoveType moveType;
    private final PistonStructureResolver structureHelper;

    protected PistonEvent(LevelAccessor level, BlockPos pos, BlockState state, Direction direction,
            PistonMoveType moveType, PistonStructureResolver structureHelper) {
        super(level, pos, state);
        this.direction = direction;
        this.moveType = moveType;
        this.structureHelper = structureHelper;
    }

    public Direction getDirection() {
        return direction;
    }

    public PistonMoveType getPistonMoveType() {
        return moveType;
    }

    /** The resolver of what the move pushes and destroys (null when the host has none). */
    public PistonStructureResolver getStructureHelper() {
        // Returns the resolver passed in, where NeoForge builds a new one from level, position,
        // direction and move type.
        return structureHelper;
    }

    public static class Pre extends PistonEvent implements net.neoforged.bus.api.ICancellableEvent {
        public Pre(LevelAccessor level, BlockPos pos, BlockState state, Direction direction, PistonMoveType moveType,
                PistonStructureResolver structureHelper) {
            super(level, pos, state, direction, moveType, structureHelper);
        }
    }

    public enum PistonMoveType {
        EXTEND(true), RETRACT(false);

        public final boolean isExtend;

        PistonMoveType(boolean isExtend) {
            this.isExtend = isExtend;
        }
    }
}
