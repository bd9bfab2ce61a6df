package com.jalberen.legendarybosses.entity.boss;

/**
 * A showcase move: its id, the translation key of its name, and the first phase it may be used in.
 */
public record ShowcaseMove(String id, String nameKey, int minPhase) {
}
