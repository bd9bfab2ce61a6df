/*
 * Builds one NeoForge ModConfigSpec in a single static initializer, pushing and popping a TOML
 * section for each group and keeping each resulting value handle in a public static final field.
 * Profile and Boss push their own named subsection, define their entries inside it and pop back,
 * so the order of constructor calls within the enclosing push decides where their keys land.
 * activeProfile picks one of three Profile instances from MODE and looks at the installed mod list
 * only for AUTO. BossScaling reads the chosen profile, a Boss entry and the multiplayer values
 * when it scales a boss. LBConfigMigration replaces strongModList with STRONG_MODS_DEFAULT when
 * the list still equals the earlier default.
 */
package com.jalberen.legendarybosses.config;

import java.util.List;

import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Difficulty, opt-out toggles and per-boss settings, written to
 * config/Legendary Bosses/legendarybosses.toml.
 *
 * The multipliers below are applied on top of each boss's base attributes when it is summoned.
 */
public final class LBConfig {

    /**
     * A relative path with a subfolder, so the file sits inside a Legendary Bosses folder rather
     * than loose in the config directory.
     */
    public static final String FILE_NAME = "Legendary Bosses/legendarybosses.toml";

    /**
     * Assigned only at the end of the static block, after every section has been defined and
     * closed, so the built spec holds all of them.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Selects a Profile through activeProfile; only AUTO needs the mod list, the others map
     * straight to their profile.
     */
    public enum Mode {
        AUTO, VANILLA, MODDED, CUSTOM
    }

    /**
     * Serves both as the default for strongModList and as the list LBConfigMigration writes over
     * the older default, so editing it changes both.
     */
    public static final List<String> STRONG_MODS_DEFAULT = List.of(
            "avaritia", "draconicevolution", "mekanism", "apotheosis", "tconstruct", "projecte");

    // ---- Difficulty ----
    public static final ModConfigSpec.EnumValue<Mode> MODE;
    /**
     * Entries are trimmed before lookup, so " mekanism " still matches; an empty list is allowed
     * and makes AUTO always resolve to VANILLA.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> STRONG_MODS;

    /**
     * Each Profile is built with its own section name, so the three keep separate values even
     * where their defaults match.
     */
    public static final Profile VANILLA;
    /**
     * With multipliers of 1.0 and overrides of -1, BossScaling removes its modifiers and adds
     * none, leaving the boss's base stats untouched.
     */
    public static final Profile MODDED;
    /**
     * Starts with the same numbers as MODDED but lives in its own section, so tuning it never
     * touches the MODDED profile.
     */
    public static final Profile CUSTOM;

    // ---- Multiplayer ----
    /** Extra max health per additional survival player near the boss at spawn. 0 = off. */
    public static final ModConfigSpec.DoubleValue HEALTH_PER_EXTRA_PLAYER;
    /** How far the boss looks for players when scaling its health. */
    public static final ModConfigSpec.DoubleValue PLAYER_SCAN_RADIUS;

    // ---- Per-boss ----
    public static final Boss HEROBRINE;
    public static final Boss ENTITY_303;
    public static final Boss NULL;
    public static final Boss NOTCH;
    public static final Boss NAEUS;
    public static final Boss BLACKBONE;

    /** Naeus's raised dead, read when each skeleton rises. */
    public static final ModConfigSpec.DoubleValue NAEUS_MINION_HEALTH;
    /**
     * Bounded to 0-30 by its define call; the chestplate's armor is not part of this value.
     */
    public static final ModConfigSpec.DoubleValue NAEUS_MINION_ARMOR;
    public static final ModConfigSpec.DoubleValue NAEUS_MINION_TOUGHNESS;
    public static final ModConfigSpec.DoubleValue NAEUS_MINION_KNOCKBACK_RESIST;
    /** Archers and swordsmen rise wearing a chainmail chestplate (never dropped). */
    public static final ModConfigSpec.BooleanValue NAEUS_MINION_CHAINMAIL;
    /** Swordsmen's base attack damage (their iron sword adds +5 on top). */
    public static final ModConfigSpec.DoubleValue NAEUS_SWORDSMAN_DAMAGE;
    /** Swordsmen's movement speed. */
    public static final ModConfigSpec.DoubleValue NAEUS_SWORDSMAN_SPEED;
    /** A swordsman's hit applies a level of Soul Burn to players. */
    public static final ModConfigSpec.BooleanValue NAEUS_SWORDSMAN_SOUL_BURN;
    /** Extra damage on every arrow an archer looses (vanilla arrows deal ~2-5). */
    public static final ModConfigSpec.DoubleValue NAEUS_ARCHER_ARROW_BONUS;

    // ---- Mechanics ----
    public static final ModConfigSpec.BooleanValue ANTI_INFINITY;
    /** Seconds of no-healing a legend's hit leaves. 0 = off. */
    public static final ModConfigSpec.IntValue DEEP_WOUND_SECONDS;
    /** Null deletes the held item or a piece of armor for a few seconds. */
    public static final ModConfigSpec.BooleanValue NULL_DELETES_ITEMS;
    /** Naeus knocks the weapon out of your hand (it comes back after a few seconds). */
    public static final ModConfigSpec.BooleanValue NAEUS_DISARMS;
    /**
     * Key flightLock under mechanics; defaults to true.
     */
    public static final ModConfigSpec.BooleanValue FLIGHT_LOCK;

    // ---- Griefing (every block is restored afterwards) ----
    public static final ModConfigSpec.BooleanValue NULL_ERASES_BLOCKS;
    /**
     * Key notchCreationBlocks under griefing; defaults to true.
     */
    public static final ModConfigSpec.BooleanValue NOTCH_CREATION_BLOCKS;

    // ---- Display ----
    /** Action-bar callout of each boss move's name when it's used. */
    public static final ModConfigSpec.BooleanValue SHOW_MOVE_NAMES;

    // ---- Codex ----
    /** Give every player a Legend Codex on first join (it can also be crafted). */
    public static final ModConfigSpec.BooleanValue GIVE_CODEX;

    // ---- Defeat ----
    /** Show a short scene (camera turns to the legend, it speaks) before the death screen. */
    public static final ModConfigSpec.BooleanValue DEFEAT_SCENE;
    /** Once every survival player in the fight has fallen, the legend leaves the scene. */
    public static final ModConfigSpec.BooleanValue LEGEND_LEAVES_AFTER_WIN;

    // ---- Ranks (the drop chain: each legend is tuned for gear one rank below him) ----
    public static final ModConfigSpec.BooleanValue RANKS_ENABLED;
    /**
     * Bounded to 0-1 by its define call, so this factor can only lower the damage a player deals.
     */
    public static final ModConfigSpec.DoubleValue RANK_NEAR_DEALT;
    /**
     * Bounded to 1-10, so this factor can only raise the damage a player takes.
     */
    public static final ModConfigSpec.DoubleValue RANK_NEAR_TAKEN;
    public static final ModConfigSpec.DoubleValue RANK_FAR_DEALT;
    public static final ModConfigSpec.DoubleValue RANK_FAR_TAKEN;
    /**
     * At the defaults, 0.2 per rank reaches the 1.0 cap of RANK_ABOVE_DEALT_MAX after five ranks.
     */
    public static final ModConfigSpec.DoubleValue RANK_ABOVE_DEALT_STEP;
    public static final ModConfigSpec.DoubleValue RANK_ABOVE_DEALT_MAX;
    /**
     * At the defaults, 0.2 per rank reaches the 0.8 cap of RANK_ABOVE_TAKEN_MAX after four ranks.
     */
    public static final ModConfigSpec.DoubleValue RANK_ABOVE_TAKEN_STEP;
    public static final ModConfigSpec.DoubleValue RANK_ABOVE_TAKEN_MAX;

    static {
        // A local builder; every push must be matched by a pop before build, or later sections end
        // up nested inside the wrong parent.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // A comment given just before push is attached to that section header in the TOML file.
        b.comment("How tough the bosses are. Changes apply to bosses summoned afterwards; a boss already",
                        "in a fight keeps the stats it was summoned with.")
                .push("difficulty");

        // Stored as the enum's name in the file; the builder rejects any other name and the
        // default is AUTO.
        MODE = b.comment(
                        "AUTO    - MODDED if any mod in strongModList is installed, otherwise VANILLA",
                        "VANILLA - tuned for full Protection IV netherite and a Sharpness V netherite sword",
                        "MODDED  - the original numbers, made for packs with overpowered gear (Avaritia etc.)",
                        "CUSTOM  - uses the [difficulty.custom] profile below",
                        "Default: AUTO")
                .defineEnum("mode", Mode.AUTO);

        // The validator accepts only String elements, which is why the field is typed List<?
        // extends String>.
        STRONG_MODS = b.comment(
                        "Mod ids that make AUTO pick the MODDED profile.",
                        "Default: [\"avaritia\", \"draconicevolution\", \"mekanism\", \"apotheosis\", \"tconstruct\", \"projecte\"]")
                .defineListAllowEmpty("strongModList", STRONG_MODS_DEFAULT, o -> o instanceof String);

        // VANILLA arguments: health 0.3, damage 0.45, armor 18, toughness 0. With a per-boss
        // multiplier of 1.0 and no extra players, BossScaling adds a -0.7 ADD_MULTIPLIED_TOTAL
        // health modifier, so a boss with 100 max health ends at 30; toughness 0 is not negative,
        // so it forces the value to exactly 0.
        VANILLA = new Profile(b, "vanilla", "Used by VANILLA (and AUTO with no strong mods installed).", 0.3, 0.45, 18.0, 0.0);
        MODDED = new Profile(b, "modded", "Used by MODDED (and AUTO when a strong mod is installed).", 1.0, 1.0, -1.0, -1.0);
        CUSTOM = new Profile(b, "custom", "Used by CUSTOM. Tune freely.", 1.0, 1.0, -1.0, -1.0);
        // Closes difficulty, so the profiles land at difficulty.vanilla, difficulty.modded and
        // difficulty.custom.
        b.pop();

        b.comment("Extra health for fights with more than one player.").push("multiplayer");
        // BossScaling multiplies health by 1 + this value times the extra players; at 0.5 with
        // three players in range, that gives 1 + 0.5 * 2 = 2.0, double the profile-scaled health.
        HEALTH_PER_EXTRA_PLAYER = b.comment(
                        "Extra max health per additional survival player near the boss when it is summoned",
                        "(0.5 = +50% per extra player). 0 turns it off.",
                        "Default: 0.0")
                .defineInRange("healthPerExtraPlayer", 0.0, 0.0, 10.0);
        // BossScaling compares squared distances, so the default 32 is checked as 1024 against
        // distanceToSqr.
        PLAYER_SCAN_RADIUS = b.comment(
                        "How far from the boss (in blocks) players are counted.",
                        "Default: 32.0")
                .defineInRange("playerScanRadius", 32.0, 1.0, 256.0);
        b.pop();

        // BossScaling multiplies these per-boss values by the profile's: a VANILLA damage of 0.45
        // with a boss damage of 2.0 gives 0.9, before the further factor it takes from LegendTier.
        b.comment("Per-boss settings. Multipliers stack on top of the difficulty profile.").push("bosses");
        // Each Boss pushes its name under bosses, giving keys such as bosses.herobrine.enabled,
        // .healthMultiplier and .damageMultiplier.
        HEROBRINE = new Boss(b, "herobrine");
        ENTITY_303 = new Boss(b, "entity303");
        NULL = new Boss(b, "null");
        NOTCH = new Boss(b, "notch");
        NAEUS = new Boss(b, "naeus");
        BLACKBONE = new Boss(b, "blackbone");
        b.pop();

        b.comment(
                        "Naeus's raised dead: the archers and swordsmen he summons (Raise the Dead, Formation, the Monument's graves).",
                        "Read when each skeleton rises. The standard-bearer and the Dread Blade's risen dead are not affected.")
                .push("naeusMinions");
        // The lower bound of 1 keeps a configured minion from rising with zero health.
        NAEUS_MINION_HEALTH = b.comment("Health of each archer and swordsman. Vanilla skeleton: 20. Default: 40")
                .defineInRange("health", 40.0, 1.0, 1024.0);
        NAEUS_MINION_ARMOR = b.comment("Armor points, on top of the chainmail chestplate's 5 when that is on. Default: 6")
                .defineInRange("armor", 6.0, 0.0, 30.0);
        NAEUS_MINION_TOUGHNESS = b.comment("Armor toughness. Default: 2")
                .defineInRange("armorToughness", 2.0, 0.0, 20.0);
        NAEUS_MINION_KNOCKBACK_RESIST = b.comment("Knockback resistance (0 = vanilla, 1 = can't be knocked back). Default: 0.4")
                .defineInRange("knockbackResistance", 0.4, 0.0, 1.0);
        NAEUS_MINION_CHAINMAIL = b.comment("They rise wearing a chainmail chestplate (never dropped). Default: true")
                .define("chainmail", true);
        // The sword's 5 is not part of this value; the default 5 here plus the sword gives the
        // swordsman's total.
        NAEUS_SWORDSMAN_DAMAGE = b.comment("Swordsmen's base attack damage; their iron sword adds 5 on top. Vanilla skeleton: 2. Default: 5")
                .defineInRange("swordsmanDamage", 5.0, 0.0, 100.0);
        NAEUS_SWORDSMAN_SPEED = b.comment("Swordsmen's movement speed. Vanilla skeleton: 0.25. Default: 0.31")
                .defineInRange("swordsmanSpeed", 0.31, 0.05, 1.0);
        NAEUS_SWORDSMAN_SOUL_BURN = b.comment("A swordsman's hit adds a level of Soul Burn to players. Default: true")
                .define("swordsmanSoulBurn", true);
        NAEUS_ARCHER_ARROW_BONUS = b.comment("Extra damage on every arrow an archer looses (vanilla arrows deal about 2-5). Default: 2.5")
                .defineInRange("archerArrowBonus", 2.5, 0.0, 100.0);
        b.pop();

        b.comment("Signature mechanics that can be turned off.").push("mechanics");
        // The TOML key is antiInfinityCounter, not the field name, so edits to the file must use
        // that key.
        ANTI_INFINITY = b.comment(
                        "Bosses counter Re:Avaritia Infinity gear (pierce Infinity armor, resist Infinity weapons).",
                        "Turning this off lets Infinity gear trivialize every fight.",
                        "Default: true")
                .define("antiInfinityCounter", true);

        // An IntValue bounded to 0-60 seconds; the description defines 0 as off.
        DEEP_WOUND_SECONDS = b.comment(
                        "Every hit from a legend leaves a Deep Wound for this many seconds (refreshed on every hit):",
                        "no healing of any kind - natural regen, Regeneration, potions, life steal, overheal, absorption.",
                        "It hits whatever the legend fights, mobs too (a Wither stops regenerating). 0 turns it off. Default: 5")
                .defineInRange("deepWoundSeconds", 5, 0, 60);
        NULL_DELETES_ITEMS = b.comment(
                        "Null deletes the item in your main hand or a piece of your armor for a few seconds.",
                        "Default: true")
                .define("nullDeletesItems", true);
        NAEUS_DISARMS = b.comment(
                        "Naeus knocks the weapon out of your hand (it lands nearby and comes back to you after a few seconds).",
                        "Default: true")
                .define("naeusDisarms", true);
        // The TOML key is flightLock under mechanics.
        FLIGHT_LOCK = b.comment(
                        "Players near a boss in combat cannot fly (elytra, Infinity armor, jetpacks...).",
                        "Default: true")
                .define("flightLock", true);
        b.pop();

        // Both toggles below default to true.
        b.comment("Temporary terrain changes during fights. Every block is restored afterwards.").push("griefing");
        NULL_ERASES_BLOCKS = b.comment(
                        "Null deletes blocks around the arena for a few seconds.",
                        "Default: true")
                .define("nullErasesBlocks", true);
        NOTCH_CREATION_BLOCKS = b.comment(
                        "Notch builds temporary walls, platforms and traps.",
                        "Default: true")
                .define("notchCreationBlocks", true);
        b.pop();

        b.comment("What the fight shows on screen.").push("display");
        // The one boolean in this spec whose default is false.
        SHOW_MOVE_NAMES = b.comment(
                        "Show the name of each boss move on the action bar when it is used.",
                        "Default: false")
                .define("showMoveNames", false);
        b.pop();

        b.comment("The Legend Codex, the book about the legends and the drop chain.").push("codex");
        GIVE_CODEX = b.comment(
                        "Give every player a Legend Codex the first time they join the world. It can also be crafted",
                        "(a book and a gold ingot). Default: true")
                .define("giveCodex", true);
        b.pop();

        // Both values in this section default to true.
        b.comment("When a player falls to a legend (never when two legends fight each other).").push("defeat");
        DEFEAT_SCENE = b.comment(
                        "The fallen player sees a short scene before the death screen: the camera turns to the legend",
                        "and it has a few words for them. Esc skips it.",
                        "Default: true")
                .define("defeatScene", true);
        LEGEND_LEAVES_AFTER_WIN = b.comment(
                        "Once every survival player in the fight has fallen, the legend leaves: it despawns, no drops.",
                        "While anyone is still fighting it only taunts. Off: it stays and taunts every time.",
                        "Default: true")
                .define("legendLeavesAfterWin", true);
        b.pop();

        b.comment(
                        "Legend ranks: the drop chain. Legends rank 1 (Entity 303) to 6 (Notch); weapons and armor rank 0 until a legend's",
                        "material is worked into them at a smithing table (each legend's own drop comes at its rank). Attack rank = the weapon",
                        "in your main hand, defense rank = your lowest armor piece. Every rank also makes the gear itself stronger (+2 attack",
                        "damage on a weapon, +1 heart on each armor piece). Each legend is tuned for gear one rank below him; further",
                        "below, the gap settings here come on top; once your gear outranks a legend, every rank above him is an edge.")
                .push("ranks");
        // Only removes the rank gap; the description keeps the gear's own rank bonus in place.
        RANKS_ENABLED = b.comment(
                        "false: no rank gap (every gear fights every legend at full strength). Ranked gear keeps its own bonus.",
                        "Default: true")
                .define("enabled", true);
        RANK_NEAR_DEALT = b.comment(
                        "Your damage to a legend two ranks above your weapon.",
                        "Default: 0.7")
                .defineInRange("twoRanksDamageDealt", 0.7, 0.0, 1.0);
        RANK_NEAR_TAKEN = b.comment(
                        "A legend's damage to you when it's two ranks above your armor.",
                        "Default: 1.2")
                .defineInRange("twoRanksDamageTaken", 1.2, 1.0, 10.0);
        RANK_FAR_DEALT = b.comment(
                        "Your damage to a legend three or more ranks above your weapon.",
                        "Default: 0.4")
                .defineInRange("threeRanksDamageDealt", 0.4, 0.0, 1.0);
        RANK_FAR_TAKEN = b.comment(
                        "A legend's damage to you when it's three or more ranks above your armor.",
                        "Default: 1.5")
                .defineInRange("threeRanksDamageTaken", 1.5, 1.0, 10.0);
        RANK_ABOVE_DEALT_STEP = b.comment(
                        "Extra damage to a legend for each rank your weapon stands above him (0.2 = +20% a rank).",
                        "Default: 0.2")
                .defineInRange("damageBonusPerRankAbove", 0.2, 0.0, 1.0);
        RANK_ABOVE_DEALT_MAX = b.comment(
                        "Most extra damage that outranking a legend can give (1.0 = +100%).",
                        "Default: 1.0")
                .defineInRange("damageBonusMax", 1.0, 0.0, 10.0);
        RANK_ABOVE_TAKEN_STEP = b.comment(
                        "Less damage from a legend for each rank your armor stands above him (0.2 = -20% a rank).",
                        "Default: 0.2")
                .defineInRange("damageReductionPerRankAbove", 0.2, 0.0, 1.0);
        // Capped at 1.0 by its range, where the description says a player would become immune.
        RANK_ABOVE_TAKEN_MAX = b.comment(
                        "Most damage reduction that outranking a legend can give (0.8 = -80%; 1.0 would make you immune).",
                        "Default: 0.8")
                .defineInRange("damageReductionMax", 0.8, 0.0, 1.0);
        b.pop();

        // Built once every section is closed; values can be read only after the spec has been
        // registered and loaded.
        SPEC = b.build();
    }

    /** Resolves AUTO against the mod list. */
    public static Profile activeProfile() {
        // A switch expression over the enum with no default, so adding a Mode constant without a
        // case here fails to compile.
        return switch (MODE.get()) {
            // strongModInstalled runs on every call in AUTO mode, so the list is scanned again
            // each time a profile is needed.
            case AUTO -> strongModInstalled() ? MODDED : VANILLA;
            case VANILLA -> VANILLA;
            case MODDED -> MODDED;
            case CUSTOM -> CUSTOM;
        };
    }

    /**
     * Returns at the first loaded id; an empty list returns false, which makes AUTO choose
     * VANILLA.
     */
    public static boolean strongModInstalled() {
        ModList mods = ModList.get();
        for (String id : STRONG_MODS.get()) {
            // trim lets entries with stray spaces in the TOML list still match a mod id.
            if (mods.isLoaded(id.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Global difficulty multipliers plus optional exact armor and toughness overrides.
     * A negative override value keeps the boss's own value.
     */
    public static final class Profile {
        /**
         * Bounded to 0.01-100, so BossScaling's modifier amount (value - 1) ranges from -0.99 to
         * 99 and never drops health to zero.
         */
        public final ModConfigSpec.DoubleValue healthMultiplier;
        public final ModConfigSpec.DoubleValue damageMultiplier;
        /** Exact armor points, or -1 to keep the boss's own value. */
        public final ModConfigSpec.DoubleValue armorOverride;
        /**
         * 0 is a real override that forces toughness to 0 (VANILLA's default); only a negative
         * value keeps the boss's own.
         */
        public final ModConfigSpec.DoubleValue armorToughnessOverride;

        /**
         * Package-private and called only inside the difficulty section; it nests its keys under
         * the given name in whichever section is currently open.
         */
        Profile(ModConfigSpec.Builder b, String name, String blurb,
                double health, double damage, double armor, double toughness) {
            b.comment(blurb).push(name);
            this.healthMultiplier = b.comment(
                            "Boss max health multiplier.",
                            "Default: " + health)
                    .defineInRange("healthMultiplier", health, 0.01, 100.0);
            this.damageMultiplier = b.comment(
                            "Boss damage multiplier (all attacks).",
                            "Default: " + damage)
                    .defineInRange("damageMultiplier", damage, 0.01, 100.0);
            // BossScaling applies the override only when the value is 0 or more, so anything from
            // -1 up to below 0, such as -0.5, keeps the boss's own armor.
            this.armorOverride = b.comment(
                            "Boss armor value, or -1 to keep each boss's own (60-75; vanilla caps armor at 30",
                            "unless a mod such as AttributeFix raises the cap).",
                            "Default: " + armor)
                    .defineInRange("armorOverride", armor, -1.0, 1024.0);
            this.armorToughnessOverride = b.comment(
                            "Boss armor toughness, or -1 to keep each boss's own.",
                            "Default: " + toughness)
                    .defineInRange("armorToughnessOverride", toughness, -1.0, 1024.0);
            // Returns to the parent section, so the next Profile becomes a sibling rather than a
            // child.
            b.pop();
        }
    }

    /**
     * Per-boss override section. Multipliers apply on top of the active difficulty profile.
     */
    public static final class Boss {
        public final ModConfigSpec.BooleanValue enabled;
        public final ModConfigSpec.DoubleValue healthMultiplier;
        public final ModConfigSpec.DoubleValue damageMultiplier;

        /**
         * Pushes its name without a section comment, unlike Profile, which writes a blurb above
         * its section.
         */
        public Boss(ModConfigSpec.Builder b, String name) {
            b.push(name);
            this.enabled = b.comment(
                            "false: the summoning ritual does nothing.",
                            "Default: true")
                    .define("enabled", true);
            // Bounded like the profile multiplier; the product of the two becomes BossScaling's
            // health factor.
            this.healthMultiplier = b.comment(
                            "Health multiplier for this boss only.",
                            "Default: 1.0")
                    .defineInRange("healthMultiplier", 1.0, 0.01, 100.0);
            this.damageMultiplier = b.comment(
                            "Damage multiplier for this boss only.",
                            "Default: 1.0")
                    .defineInRange("damageMultiplier", 1.0, 0.01, 100.0);
            b.pop();
        }
    }

    /**
     * Holds only static state, so it is never instantiated.
     */
    private LBConfig() {
    }
}
