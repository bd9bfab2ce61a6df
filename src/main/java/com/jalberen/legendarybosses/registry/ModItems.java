/*
 * Declares every item of the mod on one deferred item register and adds a chosen subset of them to
 * vanilla creative tabs. Each field holds a DeferredItem whose supplier builds the item only when
 * the register fires during item registration, so a field can be read at class load but its item
 * is usable only afterwards. Armor, materials and charms go through small helper methods that fix
 * shared properties such as epic rarity and fire resistance. Each armor piece is tied to one of
 * the six ranked materials as its repair ingredient. The nested handler runs on the mod event bus
 * each time a creative tab is built, and it appends items to the matching tab in the listed order.
 */
package com.jalberen.legendarybosses.registry;

import com.jalberen.legendarybosses.item.CreationPickaxeItem;
import com.jalberen.legendarybosses.item.DreadBladeItem;
import com.jalberen.legendarybosses.item.Entity303HoodItem;
import com.jalberen.legendarybosses.item.Entity303ScytheItem;
import com.jalberen.legendarybosses.item.HerobrineGreatswordItem;
import com.jalberen.legendarybosses.item.LegendArmorItem;
import com.jalberen.legendarybosses.item.LegendCharmItem;
import com.jalberen.legendarybosses.item.LegendCodexItem;
import com.jalberen.legendarybosses.item.LegendMaterialItem;
import com.jalberen.legendarybosses.item.MinersPickaxeItem;
import com.jalberen.legendarybosses.item.MoltenGreatswordItem;
import com.jalberen.legendarybosses.item.ShowcaseAmuletItem;
import com.jalberen.legendarybosses.item.ShowcaseGuideItem;
import com.jalberen.legendarybosses.item.ShowcaseWandItem;
import com.jalberen.legendarybosses.item.VenomStrikeItem;
import com.jalberen.legendarybosses.item.VoidHaloItem;
import com.jalberen.legendarybosses.util.CreatorKit;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * All items of the mod, plus their placement in the vanilla creative tabs.
 */
public final class ModItems {
  /**
   * The namespace prefixes every name registered below, so "null_halo" becomes
   * legendarybosses:null_halo. None of the suppliers run until this register is attached to the
   * mod event bus and item registration fires.
   */
  public static final DeferredRegister.Items ITEMS =
      DeferredRegister.createItems("legendarybosses");

  private ModItems() {}

  // Spawn eggs
  public static final DeferredItem<Item> HEROBRINE_SPAWN_EGG = ITEMS.register("herobrine_spawn_egg",
      () -> new DeferredSpawnEggItem(ModEntityTypes.HEROBRINE, 0xFFFFFF, 0x2B2B2B, new Item.Properties()));

  /**
   * Each egg takes the entity type holder rather than a resolved type, so the type is looked up
   * lazily. The two ints are the egg's base color and its spot color, in that order.
   */
  public static final DeferredItem<Item> ENTITY_303_SPAWN_EGG = ITEMS.register("entity_303_spawn_egg",
      () -> new DeferredSpawnEggItem(ModEntityTypes.ENTITY_303, 0x1A1A1A, 0xB00000, new Item.Properties()));

  public static final DeferredItem<Item> NULL_SPAWN_EGG = ITEMS.register("null_spawn_egg",
      () -> new DeferredSpawnEggItem(ModEntityTypes.NULL, 0x000000, 0xFFFFFF, new Item.Properties()));

  public static final DeferredItem<Item> NOTCH_SPAWN_EGG = ITEMS.register("notch_spawn_egg",
      () -> new DeferredSpawnEggItem(ModEntityTypes.NOTCH, 0x34805C, 0xF5C842, new Item.Properties()));

  public static final DeferredItem<Item> NAEUS_SPAWN_EGG = ITEMS.register("naeus_spawn_egg",
      () -> new DeferredSpawnEggItem(ModEntityTypes.NAEUS, 0x2E1F49, 0xD6D1C0, new Item.Properties()));

  public static final DeferredItem<Item> BLACKBONE_SPAWN_EGG = ITEMS.register("blackbone_spawn_egg",
      () -> new DeferredSpawnEggItem(ModEntityTypes.BLACKBONE, 0x1A1616, 0xE0501A, new Item.Properties()));

  // Weapons
  public static final DeferredItem<Item> HEROBRINE_VOID_BLADE = ITEMS.register("herobrine_void_blade",
      () -> new Item(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));

  /**
   * These are plain Item instances whose only settings are a stack size of 1 and epic rarity.
   * CreativeTabHandler does not add them to any tab.
   */
  public static final DeferredItem<Item> HEROBRINE_RUNE_GREATSWORD = ITEMS.register("herobrine_rune_greatsword",
      () -> new Item(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));

  public static final DeferredItem<Item> HEROBRINE_CRIMSON_GREATSWORD = ITEMS.register("herobrine_crimson_greatsword",
      () -> new Item(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));

  /**
   * Custom weapon classes get only rarity and fire resistance here, and fireResistant keeps a
   * dropped stack from burning in fire or lava. No stack size is set at this point.
   */
  public static final DeferredItem<Item> HEROBRINE_GREATSWORD =
      ITEMS.register("herobrine_greatsword",
          () -> new HerobrineGreatswordItem(
              new Item.Properties().rarity(Rarity.EPIC).fireResistant()));

  public static final DeferredItem<Item> ENTITY_303_SCYTHE =
      ITEMS.register("entity_303_scythe",
          () -> new Entity303ScytheItem(
              new Item.Properties().rarity(Rarity.EPIC).fireResistant()));

  /**
   * Unlike ENTITY_303_SCYTHE, the inferno variant has no class of its own and is a plain Item.
   */
  public static final DeferredItem<Item> ENTITY_303_INFERNO_SCYTHE = ITEMS.register("entity_303_inferno_scythe",
      () -> new Item(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant()));

  public static final DeferredItem<Item> ENTITY_303_HOOD =
      ITEMS.register("entity_303_hood",
          () -> new Entity303HoodItem(
              new Item.Properties().rarity(Rarity.EPIC).fireResistant()));

  public static final DeferredItem<Item> NULL_HALO =
      ITEMS.register("null_halo",
          () -> new VoidHaloItem(
              new Item.Properties().rarity(Rarity.EPIC).fireResistant()));

  public static final DeferredItem<Item> CREATION_PICKAXE =
      ITEMS.register("creation_pickaxe",
          () -> new CreationPickaxeItem(
              new Item.Properties().rarity(Rarity.EPIC).fireResistant()));

  public static final DeferredItem<Item> MOLTEN_GREATSWORD =
      ITEMS.register("molten_greatsword",
          () -> new MoltenGreatswordItem(
              new Item.Properties().rarity(Rarity.EPIC).fireResistant()));

  public static final DeferredItem<Item> DREAD_BLADE =
      ITEMS.register("dread_blade",
          () -> new DreadBladeItem(
              new Item.Properties().rarity(Rarity.EPIC).fireResistant()));

  // Armor pieces, each repaired with one of the materials below.
  public static final DeferredItem<Item> ENTITY_303_CLOAK =
      armor("entity_303_cloak", "entity_303_robe", ArmorItem.Type.CHESTPLATE, 1500, 9, 3.5F, 0.10F,
          20, SoundEvents.ARMOR_EQUIP_LEATHER, () -> ModItems.CORRUPTED_CODE, ChatFormatting.RED);
  /**
   * The arguments after the type are, in order: durability, defense, toughness, knockback,
   * enchantability, equip sound, repair item supplier and ChatFormatting color. For example,
   * NULL_GREAVES gets 1450 durability, defense 7 and toughness 4.0, and it repairs with
   * VOID_FRAGMENT (rank 2).
   */
  public static final DeferredItem<Item> NULL_GREAVES =
      armor("null_greaves", "null_greaves", ArmorItem.Type.LEGGINGS, 1450, 7, 4.0F, 0.10F,
          15, SoundEvents.ARMOR_EQUIP_NETHERITE, () -> ModItems.VOID_FRAGMENT, ChatFormatting.WHITE);
  /**
   * ENTITY_303_CLOAK is the only piece whose material name differs from its item name
   * ("entity_303_robe"); the other five use the item name for both.
   */
  public static final DeferredItem<Item> NETHER_CROWN =
      armor("nether_crown", "nether_crown", ArmorItem.Type.HELMET, 1300, 4, 3.5F, 0.10F,
          25, SoundEvents.ARMOR_EQUIP_GOLD, () -> ModItems.DREAD_SOUL, ChatFormatting.LIGHT_PURPLE);
  public static final DeferredItem<Item> BLACKBONE_PLATE =
      armor("blackbone_plate", "blackbone_plate", ArmorItem.Type.CHESTPLATE, 1600, 9, 4.0F, 0.20F,
          15, SoundEvents.ARMOR_EQUIP_NETHERITE, () -> ModItems.MOLTEN_CORE, ChatFormatting.GOLD);
  public static final DeferredItem<Item> HEROBRINE_SCARF =
      armor("herobrine_scarf", "herobrine_scarf", ArmorItem.Type.HELMET, 1500, 4, 4.0F, 0.10F,
          20, SoundEvents.ARMOR_EQUIP_LEATHER, () -> ModItems.WHITE_EMBER, ChatFormatting.AQUA);
  /**
   * Repair materials rise with the pieces: cloak rank 1, greaves 2, crown 3, plate 4, scarf 5 and
   * cape 6. The cape also has the highest durability (1800) and defense (10).
   */
  public static final DeferredItem<Item> CREATOR_CAPE =
      armor("creator_cape", "creator_cape", ArmorItem.Type.CHESTPLATE, 1800, 10, 5.0F, 0.20F,
          25, SoundEvents.ARMOR_EQUIP_GOLD, () -> ModItems.CREATION_SHARD, ChatFormatting.YELLOW);

  public static final DeferredItem<Item> VENOM_STRIKE =
      ITEMS.register("venom_strike",
          () -> new VenomStrikeItem(
              new Item.Properties().rarity(Rarity.EPIC).fireResistant()));

  // Tools
  public static final DeferredItem<Item> MINERS_PICKAXE =
      ITEMS.register("miners_pickaxe",
          () -> new MinersPickaxeItem(
              new Item.Properties().rarity(Rarity.EPIC).fireResistant()));

  // Materials (ranks 1-6).
  public static final DeferredItem<Item> CORRUPTED_CODE = material("corrupted_code", 1);
  /**
   * Each call yields an epic, fire-resistant LegendMaterialItem carrying the given rank. The six
   * ranks run 1 through 6 in declaration order.
   */
  public static final DeferredItem<Item> VOID_FRAGMENT = material("void_fragment", 2);
  public static final DeferredItem<Item> DREAD_SOUL = material("dread_soul", 3);
  public static final DeferredItem<Item> MOLTEN_CORE = material("molten_core", 4);
  public static final DeferredItem<Item> WHITE_EMBER = material("white_ember", 5);
  public static final DeferredItem<Item> CREATION_SHARD = material("creation_shard", 6);

  // Charms
  public static final DeferredItem<Item> DREAD_SIGIL = charm("dread_sigil",
      LegendCharmItem.Kind.DREAD_SIGIL);
  /**
   * The charms are all LegendCharmItem and differ only by their Kind constant, whose name matches
   * the field name.
   */
  public static final DeferredItem<Item> MOLTEN_HEART = charm("molten_heart",
      LegendCharmItem.Kind.MOLTEN_HEART);
  public static final DeferredItem<Item> HEROBRINE_EYE = charm("herobrine_eye",
      LegendCharmItem.Kind.HEROBRINE_EYE);

  // Mob heads -- placeable via ModBlocks.
  public static final DeferredItem<Item> HEROBRINE_HEAD =
      ITEMS.register("herobrine_head",
          () -> new BlockItem(ModBlocks.HEROBRINE_HEAD.get(),
              new Item.Properties().rarity(Rarity.EPIC).fireResistant()));

  // Only registered when CreatorKit is enabled; null otherwise.
  public static final DeferredItem<Item> SHOWCASE_GUIDE = CreatorKit.ENABLED
      ? ITEMS.register("showcase_guide",
          () -> new ShowcaseGuideItem(
              new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)))
      : null;
  /**
   * When CreatorKit.ENABLED is false, this field is null and no registry entry exists, so callers
   * must check the field or the flag before calling get().
   */
  public static final DeferredItem<Item> SHOWCASE_AMULET = CreatorKit.ENABLED
      ? ITEMS.register("showcase_amulet",
          () -> new ShowcaseAmuletItem(
              new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant()))
      : null;
  /**
   * CreativeTabHandler adds none of the three showcase items to a creative tab.
   */
  public static final DeferredItem<Item> SHOWCASE_WAND = CreatorKit.ENABLED
      ? ITEMS.register("showcase_wand",
          () -> new ShowcaseWandItem(
              new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant()))
      : null;

  // Progression
  public static final DeferredItem<Item> LEGEND_CODEX = ITEMS.register("legend_codex",
      () -> new LegendCodexItem(
          new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));

  /**
   * Registers one armor piece with its own material, repaired with the item
   * supplied by {@code repair}.
   */
  private static DeferredItem<Item> armor(String name, String material, ArmorItem.Type type,
      int durability, int defense, float toughness, float knockback, int enchantability,
      Holder<SoundEvent> sound, Supplier<DeferredItem<Item>> repair,
      ChatFormatting color) {
    // The repair supplier is read only inside the Ingredient supplier, never here. The material
    // fields are declared below the armor fields, so during static initialization
    // ModItems.CORRUPTED_CODE and the others are still null, and turning them into an item also
    // needs the item registry to be filled. LegendArmorItem.material is called once per armor
    // piece.
    Holder<ArmorMaterial> mat = LegendArmorItem.material(
        material, defense, toughness, knockback, enchantability, sound,
        () -> Ingredient.of(repair.get()));
    // durability() on Item.Properties also limits the stack to one and starts damage at zero. The
    // name, the constant 2 and the color are passed straight to LegendArmorItem.
    return ITEMS.register(name,
        () -> new LegendArmorItem(mat, type,
            new Item.Properties().rarity(Rarity.EPIC).fireResistant().durability(durability),
            name, 2, color));
  }

  private static DeferredItem<Item> material(String name, int rank) {
    return ITEMS.register(name,
        () -> new LegendMaterialItem(
            rank, new Item.Properties().rarity(Rarity.EPIC).fireResistant()));
  }

  /**
   * Charms stack to 1, unlike materials, which keep the default stack size of 64.
   */
  private static DeferredItem<Item> charm(String name,
      LegendCharmItem.Kind kind) {
    return ITEMS.register(name,
        () -> new LegendCharmItem(
            kind, new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant()));
  }

  /**
   * The annotation subscribes this class to the mod event bus, so it needs no manual listener
   * registration. The event fires once per creative tab. Each branch compares the tab's
   * ResourceKey by reference, which works because ResourceKey instances are interned.
   */
  @EventBusSubscriber(modid = "legendarybosses", bus = EventBusSubscriber.Bus.MOD)
  public static final class CreativeTabHandler {
    @SubscribeEvent
    public static void buildContents(BuildCreativeModeTabContentsEvent event) {
      if (event.getTabKey() == CreativeModeTabs.COMBAT) {
        // accept appends to the end of the tab, so the order of these calls is the order in which
        // the items appear.
        event.accept(HEROBRINE_GREATSWORD);
        event.accept(ENTITY_303_SCYTHE);
        event.accept(ENTITY_303_HOOD);
        event.accept(NULL_HALO);
        event.accept(CREATION_PICKAXE);
        event.accept(DREAD_BLADE);
        event.accept(MOLTEN_GREATSWORD);
        event.accept(VENOM_STRIKE);
        event.accept(MINERS_PICKAXE);
        event.accept(ENTITY_303_CLOAK);
        event.accept(NULL_GREAVES);
        event.accept(NETHER_CROWN);
        event.accept(BLACKBONE_PLATE);
        event.accept(HEROBRINE_SCARF);
        event.accept(CREATOR_CAPE);
        event.accept(DREAD_SIGIL);
        event.accept(MOLTEN_HEART);
        event.accept(HEROBRINE_EYE);
      }
      if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
        // Only the codex goes to tools and utilities. MINERS_PICKAXE is declared under Tools but
        // is listed in the combat tab above.
        event.accept(LEGEND_CODEX);
      }
      if (event.getTabKey() == CreativeModeTabs.INGREDIENTS) {
        // Materials are listed in rank order, 1 through 6.
        event.accept(CORRUPTED_CODE);
        event.accept(VOID_FRAGMENT);
        event.accept(DREAD_SOUL);
        event.accept(MOLTEN_CORE);
        event.accept(WHITE_EMBER);
        event.accept(CREATION_SHARD);
      }
      if (event.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS) {
        // The head's item wraps ModBlocks.HEROBRINE_HEAD. Its get() sits inside the item supplier,
        // so the block is looked up only during item registration, after blocks have been
        // registered.
        event.accept(HEROBRINE_HEAD);
      }
      if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
        // Eggs for all six entity types appear here. Items that no branch accepts, such as the
        // three plain-Item swords and the inferno scythe, do not appear in any vanilla tab.
        event.accept(HEROBRINE_SPAWN_EGG);
        event.accept(ENTITY_303_SPAWN_EGG);
        event.accept(NULL_SPAWN_EGG);
        event.accept(NOTCH_SPAWN_EGG);
        event.accept(NAEUS_SPAWN_EGG);
        event.accept(BLACKBONE_SPAWN_EGG);
      }
    }
  }
}
