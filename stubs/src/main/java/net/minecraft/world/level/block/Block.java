// Stand-in for Minecraft's block: properties, state definition and default state, state ids and block tags.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;
    private static final List<BlockState> STATE_IDS = new ArrayList<>();
    private static final Map<BlockState, Integer> IDS_BY_STATE = new IdentityHashMap<>();
    private static final Map<TagKey<Block>, Set<Block>> TAGS = new HashMap<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        registerDefaultState(stateDefinition.any());
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}

    protected final void registerDefaultState(BlockState state) { this.defaultBlockState = state; }

    public final BlockState defaultBlockState() { return defaultBlockState; }

    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    public boolean hasCollision() { return hasCollision; }

    public RenderShape renderShapeOf(BlockState state) { return getRenderShape(state); }

    /**
     * State ids are handed out here on first request, in the order states are asked for, so a
     * state's id depends on call order within the run. Minecraft instead fixes every state id when
     * the blocks are registered.
     */
    public static int getId(BlockState state) {
        if (state == null) return 0;
        synchronized (STATE_IDS) {
            Integer id = IDS_BY_STATE.get(state);
            if (id == null) {
                id = STATE_IDS.size();
                STATE_IDS.add(state);
                IDS_BY_STATE.put(state, id);
            }
            return id;
        }
    }

    public static BlockState stateById(int id) {
        synchronized (STATE_IDS) {
            return id >= 0 && id < STATE_IDS.size() ? STATE_IDS.get(id) : Blocks.AIR.defaultBlockState();
        }
    }

    /** Adds blocks to a block tag (the stand-in keeps block tag membership here). */
    public static void tag(TagKey<Block> tag, Block... blocks) {
        synchronized (TAGS) {
            TAGS.computeIfAbsent(tag, t -> new HashSet<>()).addAll(List.of(blocks));
        }
    }

    /**
     * Membership here comes only from Block.tag calls; the Blocks.AIR touch below makes the Blocks
     * static block run first. Minecraft loads block tags from data packs instead.
     */
    public boolean isTagged(TagKey<Block> tag) {
        Blocks.AIR.getClass();
        synchronized (TAGS) {
            Set<Block> members = TAGS.get(tag);
            return members != null && members.contains(this);
        }
    }

    @Override
    public Item asItem() { return Item.byBlock(this); }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
