package com.jalberen.legendarybosses.client.renderer;

/**
 * The extra parts LegendGearLayer draws on the legend armour: one piece per armour item, named by
 * the item's path and worn in the item's own slot.
 *
 * <p>The geometry is art still to come, so every piece is a blank placeholder: it is declared
 * with no group and no cube, which the layer knows but draws nothing for.
 */
public final class LegendGearModels {

    private LegendGearModels() {
    }

    /**
     * Texture sizes are 64 by 64 and no piece has a glow layer; both are placeholders too.
     */
    static void define(LegendGearLayer.Builder b) {
        b.piece("entity_303_cloak", "chest", 64, 64, false);
        b.piece("null_greaves", "legs", 64, 64, false);
        b.piece("nether_crown", "head", 64, 64, false);
        b.piece("blackbone_plate", "chest", 64, 64, false);
        b.piece("herobrine_scarf", "head", 64, 64, false);
        b.piece("creator_cape", "chest", 64, 64, false);
        // Closes an open group, if any; none is open while the pieces are blank.
        b.end();
    }
}
