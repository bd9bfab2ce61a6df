// Stand-in for Minecraft's block behaviour base and its Properties builder (stores what is set).
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;
    protected final float explosionResistance;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
        this.explosionResistance = properties.explosionResistance;
    }

    public Properties properties() { return properties; }

    public float getExplosionResistance() { return explosionResistance; }

    /**
     * The game's default returns MODEL, with subclasses overriding it; here it reads the shape set
     * through Properties.
     */
    protected RenderShape getRenderShape(BlockState state) { return properties.renderShape; }

    public interface StateArgumentPredicate<A> {
        boolean test(BlockState state, BlockGetter level, BlockPos pos, A arg);
    }

    public static class Properties {
        MapColor mapColor = MapColor.NONE;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        float destroyTime;
        float explosionResistance;
        boolean hasCollision = true;
        boolean isAir;
        boolean replaceable;
        boolean hasBlockEntity;
        boolean noLootTable;
        boolean canOcclude = true;
        RenderShape renderShape = RenderShape.MODEL;
        SoundType soundType = SoundType.STONE;
        PushReaction pushReaction = PushReaction.NORMAL;
        /**
         * Every state allows spawning by default here, while the game's default needs a sturdy top
         * face and light emission below 14.
         */
        StateArgumentPredicate<EntityType<?>> isValidSpawn = (state, level, pos, type) -> true;

        protected Properties() {}

        public static Properties of() { return new Properties(); }

        public Properties mapColor(MapColor color) { this.mapColor = color; return this; }

        public Properties lightLevel(ToIntFunction<BlockState> f) { this.lightEmission = f; return this; }

        public Properties strength(float destroyTime, float resistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, resistance);
            return this;
        }

        public Properties strength(float both) { return strength(both, both); }

        public Properties noLootTable() { this.noLootTable = true; return this; }

        public Properties noOcclusion() { this.canOcclude = false; return this; }

        public Properties noCollission() { this.hasCollision = false; this.canOcclude = false; return this; }

        public Properties replaceable() { this.replaceable = true; return this; }

        public Properties air() { this.isAir = true; return this; }

        public Properties sound(SoundType sound) { this.soundType = sound; return this; }

        public Properties pushReaction(PushReaction reaction) { this.pushReaction = reaction; return this; }

        public Properties isValidSpawn(StateArgumentPredicate<EntityType<?>> predicate) { this.isValidSpawn = predicate; return this; }

        /** Stand-in only: marks the blocks that keep a block entity (skulls, banners, campfires...). */
        public Properties blockEntity(RenderShape shape) { this.hasBlockEntity = true; this.renderShape = shape; return this; }

        /** Stand-in only: how the block is drawn (air is invisible). */
        public Properties renderShape(RenderShape shape) { this.renderShape = shape; return this; }

        public MapColor getMapColor() { return mapColor; }

        public float getDestroyTime() { return destroyTime; }

        public SoundType getSoundType() { return soundType; }

        public PushReaction getPushReaction() { return pushReaction; }

        public boolean hasLootTable() { return !noLootTable; }

        public boolean canOcclude() { return canOcclude; }

        public boolean isValidSpawn(BlockState state, BlockGetter level, BlockPos pos, EntityType<?> type) {
            return isValidSpawn.test(state, level, pos, type);
        }
    }
}
