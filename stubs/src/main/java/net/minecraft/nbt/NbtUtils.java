// Stand-in for Minecraft's NBT helpers: block positions (int arrays) and block states (by block id).
package net.minecraft.nbt;

import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    public static Tag writeBlockPos(BlockPos pos) {
        return new IntArrayTag(new int[] {pos.getX(), pos.getY(), pos.getZ()});
    }

    public static Optional<BlockPos> readBlockPos(CompoundTag tag, String key) {
        int[] a = tag.getIntArray(key);
        return a.length == 3 ? Optional.of(new BlockPos(a[0], a[1], a[2])) : Optional.empty();
    }

    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        if (!state.getValues().isEmpty()) {
            CompoundTag properties = new CompoundTag();
            for (Map.Entry<Property<?>, Comparable<?>> e : state.getValues().entrySet()) {
                properties.putString(e.getKey().getName(), valueName(e.getKey(), e.getValue()));
            }
            tag.put("Properties", properties);
        }
        return tag;
    }

    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        if (!tag.contains("Name", Tag.TAG_STRING)) return Blocks.AIR.defaultBlockState();
        // An unparsable Name gives air here through tryParse, unlike Minecraft, whose
        // readBlockState parses the id with ResourceLocation.parse and throws on an invalid id.
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("Name"));
        if (id == null) return Blocks.AIR.defaultBlockState();
        Optional<? extends Holder<Block>> block = blocks.get(ResourceKey.create(Registries.BLOCK, id));
        if (block.isEmpty()) return Blocks.AIR.defaultBlockState();
        BlockState state = block.get().value().defaultBlockState();
        if (tag.contains("Properties", Tag.TAG_COMPOUND)) {
            CompoundTag properties = tag.getCompound("Properties");
            StateDefinition<Block, BlockState> definition = block.get().value().getStateDefinition();
            for (String name : properties.getAllKeys()) {
                Property<?> property = definition.getProperty(name);
                if (property != null) state = withValue(state, property, properties.getString(name));
            }
        }
        return state;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
        Optional<T> parsed = property.getValue(value);
        return parsed.isPresent() ? state.setValue(property, parsed.get()) : state;
    }

    private NbtUtils() {
    }
}
