package com.jalberen.legendarybosses.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Per-player UI preferences. */
public final class LBClientConfig {

    /**
     * The subfolder matches LBConfig.FILE_NAME, so both files sit together.
     */
    public static final String FILE_NAME = "Legendary Bosses/legendarybosses-client.toml";

    public static final ModConfigSpec SPEC;

    /**
     * Shown once per launch before the title screen. Both the "Join the Discord" button and
     * "Don't show again" latch this to false.
     */
    public static final ModConfigSpec.BooleanValue SHOW_DISCORD_PROMPT;

    /** Null's last form turns everything past ~20 blocks pitch black. Off removes it. */
    public static final ModConfigSpec.BooleanValue NULL_VOID_DARKNESS;

    static {
        // Every value must be defined before build() below. The define keys are the names in the
        // file, so renaming one sends a player's saved setting back to its default.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // The default of true means a fresh install shows the prompt once per launch until one of
        // the two buttons sets it to false.
        SHOW_DISCORD_PROMPT = b.comment(
                        "Show the \"Join our Discord\" screen once per launch, before the title screen.",
                        "\"Join the Discord\" and \"Don't show again\" on that screen set this to false.",
                        "Default: true")
                .define("showDiscordPrompt", true);

        NULL_VOID_DARKNESS = b.comment(
                        "Null's last form (∅) turns everything past ~20 blocks pitch black: black fog and no sky.",
                        "Set to false to remove that dark area completely (the rest of his fight is unchanged).",
                        "Default: true")
                .define("nullVoidDarkness", true);

        SPEC = b.build();
    }

    private LBClientConfig() {
    }
}
