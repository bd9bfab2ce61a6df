package com.jalberen.legendarybosses.client;

import net.minecraft.client.Minecraft;

/**
 * Client-side state of the Legend Codex: kill counts per rank, synced from the server, and
 * which ranks the codex shows as known.
 */
public final class CodexClient {
    /**
     * Index rank - 1. Ranks run from 1 to 6.
     */
    private static int[] kills = new int[6];

    private CodexClient() {}

    /** Stores a copy of the synced counts, so the caller's array can't change them later. */
    public static void setKills(int[] counts) {
        int[] copy = new int[6];
        // A shorter array leaves the remaining ranks at 0. Entries past the sixth are ignored.
        System.arraycopy(counts, 0, copy, 0, Math.min(counts.length, copy.length));
        kills = copy;
    }

    public static int kills(int rank) {
        // Ranks outside 1..6 read as 0 instead of throwing.
        return rank < 1 || rank > 6 ? 0 : kills[rank - 1];
    }

    /** A rank is known once it or the rank before it has been killed; the first rank always is. */
    public static boolean known(int rank) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.isCreative()) return true; // creative sees the shelf whole
        // For example, rank 3 is known after a rank 2 or a rank 3 kill.
        return rank <= 1 || kills(rank) > 0 || kills(rank - 1) > 0;
    }

    public static void open() {
        Minecraft.getInstance().setScreen(new LegendCodexScreen());
    }
}
