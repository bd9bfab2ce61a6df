package com.jalberen.legendarybosses.monument;

import com.jalberen.legendarybosses.event.CreationBlocks;
import com.jalberen.legendarybosses.registry.ModStructures;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps the monument intact:
 * <ul>
 *   <li>Blocks tagged in {@link CreationBlocks} with an owner may be broken, unless the owner is the
 *       trial currently running at that monument.</li>
 *   <li>Breaking or placing anything else inside a monument's bounding box (footprint + 8 blocks below)
 *       is cancelled, as is using a bucket there. Creative/spectator players bypass it, and explosions
 *       keep their damage but strip monument blocks from the destruction list.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "legendarybosses")
public final class MonumentGuard {

    private static final int DEPTH = 8; // how far below the structure's bounds the guard reaches

    /** The monument center whose bounds contain {@code pos} (footprint, {@link #DEPTH} down), or null. */
    @Nullable
    public static BlockPos monumentAt(ServerLevel level, BlockPos pos) {
        // If the monument key is not registered this returns null and the guard does nothing;
        // registryOrThrow throws if the structure registry itself is absent.
        var structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(ModStructures.MONUMENT_KEY);
        if (structure == null) return null;
        // Only starts that reference the chunk containing pos are scanned.
        for (StructureStart start : level.structureManager().startsForStructure(new ChunkPos(pos), s -> s == structure)) {
            for (StructurePiece piece : start.getPieces()) {
                BoundingBox bb = piece.getBoundingBox();
                // There is no upper Y bound, so anything above a piece's footprint counts. Below,
                // the guard reaches DEPTH blocks past minY; a minY of 60 is guarded down to 52.
                if (piece instanceof MonumentPiece mp
                        && pos.getX() >= bb.minX() && pos.getX() <= bb.maxX()
                        && pos.getZ() >= bb.minZ() && pos.getZ() <= bb.maxZ()
                        && pos.getY() >= bb.minY() - DEPTH) {
                    return mp.center();
                }
            }
        }
        return null;
    }

    private static boolean exempt(Player player) {
        // instabuild is set in creative mode.
        return player.getAbilities().instabuild || player.isSpectator();
    }

    /**
     * HIGH priority cancels the break before normal-priority listeners see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || exempt(event.getPlayer())) return;
        BlockPos center = monumentAt(level, event.getPos());
        if (center == null) return;

        // Owned blocks may be broken, except those belonging to the trial running here.
        UUID owner = CreationBlocks.owner(level, event.getPos());
        MonumentTrial trial = MonumentTrials.at(level, center);
        // Unowned blocks are always protected. An owned block is protected only while its owner is
        // the trial running at this monument.
        if (owner != null && (trial == null || !owner.equals(trial.id()))) return;
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof Player player)
                || exempt(player)) return;
        // Only placements by players are checked; other entities are not.
        if (monumentAt(level, event.getPos()) != null) event.setCanceled(true);
    }

    /** Buckets place fluids without going through {@link BlockEvent}, so they are checked at the player's position. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBucket(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getItemStack().getItem() instanceof BucketItem)
                || exempt(event.getEntity())) return;
        // The test uses the player's own block position, not the clicked target.
        if (monumentAt(level, event.getEntity().blockPosition()) != null) event.setCanceled(true);
    }

    /** Keep explosions' damage but spare monument blocks from the break list. */
    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level) || event.getAffectedBlocks().isEmpty()) return;
        // This caches the chunk test so hasMonument runs once per chunk per explosion rather than
        // once per block.
        Map<Long, Boolean> byChunk = new HashMap<>();
        event.getAffectedBlocks().removeIf(pos -> {
            boolean inMonumentChunk = byChunk.computeIfAbsent(ChunkPos.asLong(pos), k -> hasMonument(level, pos));
            // A removed position keeps its block standing; the explosion's other effects are
            // untouched.
            return inMonumentChunk && monumentAt(level, pos) != null;
        });
    }

    /** Cheap chunk-level test so we only scan structure pieces where a monument can actually be. */
    private static boolean hasMonument(ServerLevel level, BlockPos pos) {
        var structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(ModStructures.MONUMENT_KEY);
        return structure != null
                && !level.structureManager().startsForStructure(new ChunkPos(pos), s -> s == structure).isEmpty();
    }

    private MonumentGuard() {}
}
