// Stand-in for Minecraft's vanilla item constants the mod uses, registered under minecraft ids.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Registers each listed item under its minecraft id during class initialisation, with tools and
 * armor built from tiers and armor materials declared in place.
 */
public final class Items {
    private Items() {}

    public static final Item AIR = register("air", new Item(new Item.Properties()));

    // Blocks
    public static final Item GRASS_BLOCK = block("grass_block", Blocks.GRASS_BLOCK);
    public static final Item OBSIDIAN = block("obsidian", Blocks.OBSIDIAN);
    public static final Item CRYING_OBSIDIAN = block("crying_obsidian", Blocks.CRYING_OBSIDIAN);
    public static final Item GOLD_BLOCK = block("gold_block", Blocks.GOLD_BLOCK);
    public static final Item REDSTONE_BLOCK = block("redstone_block", Blocks.REDSTONE_BLOCK);
    public static final Item NETHERRACK = block("netherrack", Blocks.NETHERRACK);
    public static final Item NETHER_BRICKS = block("nether_bricks", Blocks.NETHER_BRICKS);
    public static final Item NETHER_BRICK_FENCE = block("nether_brick_fence", Blocks.NETHER_BRICK_FENCE);
    public static final Item SOUL_SOIL = block("soul_soil", Blocks.SOUL_SOIL);
    public static final Item SOUL_TORCH = block("soul_torch", Blocks.SOUL_TORCH);
    public static final Item REDSTONE_TORCH = block("redstone_torch", Blocks.REDSTONE_TORCH);
    public static final Item SOUL_CAMPFIRE = block("soul_campfire", Blocks.SOUL_CAMPFIRE);
    public static final Item ANVIL = block("anvil", Blocks.ANVIL);
    public static final Item SKELETON_SKULL = register("skeleton_skull",
            new BlockItem(Blocks.SKELETON_SKULL, new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item WITHER_SKELETON_SKULL = register("wither_skeleton_skull",
            new BlockItem(Blocks.WITHER_SKELETON_SKULL, new Item.Properties().rarity(Rarity.UNCOMMON)));
    // Blocks the stand-in's level does not model; kept as plain items.
    public static final Item BONE_BLOCK = simple("bone_block");
    public static final Item SMITHING_TABLE = simple("smithing_table");
    public static final Item WHITE_WOOL = simple("white_wool");
    public static final Item WITHER_ROSE = simple("wither_rose");
    public static final Item PURPLE_BANNER = register("purple_banner", new Item(new Item.Properties().stacksTo(16)));

    // Materials and misc
    public static final Item ARROW = simple("arrow");
    public static final Item BONE = simple("bone");
    public static final Item DIAMOND = simple("diamond");
    public static final Item EMERALD = simple("emerald");
    public static final Item ECHO_SHARD = simple("echo_shard");
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item(new Item.Properties().fireResistant()));
    public static final Item NETHERITE_SCRAP = register("netherite_scrap", new Item(new Item.Properties().fireResistant()));
    public static final Item NETHER_BRICK = simple("nether_brick");
    public static final Item NETHER_STAR = register("nether_star",
            new Item(new Item.Properties().rarity(Rarity.UNCOMMON).component(
                    net.minecraft.core.component.DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true)));
    public static final Item FIRE_CHARGE = simple("fire_charge");
    public static final Item FIREWORK_ROCKET = simple("firework_rocket");
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(new Item.Properties().stacksTo(16)));
    public static final Item NAME_TAG = simple("name_tag");
    public static final Item SPYGLASS = register("spyglass", new Item(new Item.Properties().stacksTo(1)));
    /**
     * Neither apple gets the food component the game gives it.
     */
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item(new Item.Properties().rarity(Rarity.RARE)));
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple",
            new Item(new Item.Properties().rarity(Rarity.EPIC).component(
                    net.minecraft.core.component.DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true)));
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying",
            new Item(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
    public static final Item BOOK = register("book", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item WRITABLE_BOOK = register("writable_book", new Item(new Item.Properties().stacksTo(1)));
    public static final Item WRITTEN_BOOK = register("written_book", new Item(new Item.Properties().stacksTo(16)));
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new Item(new Item.Properties().durability(64)));
    public static final Item WATER_BUCKET = register("water_bucket", new BucketItem(new Item.Properties().stacksTo(1)));

    // Weapons and armor
    private static final Tier STONE = tier(131, 4.0F, 1.0F, 5, BlockTags.INCORRECT_FOR_STONE_TOOL);
    private static final Tier IRON = tier(250, 6.0F, 2.0F, 14, BlockTags.INCORRECT_FOR_IRON_TOOL);
    private static final Tier NETHERITE = tier(2031, 9.0F, 4.0F, 15, BlockTags.INCORRECT_FOR_NETHERITE_TOOL);
    public static final Item STONE_SWORD = register("stone_sword",
            new SwordItem(STONE, new Item.Properties().attributes(SwordItem.createAttributes(STONE, 3, -2.4F))));
    public static final Item IRON_SWORD = register("iron_sword",
            new SwordItem(IRON, new Item.Properties().attributes(SwordItem.createAttributes(IRON, 3, -2.4F))));
    public static final Item NETHERITE_SWORD = register("netherite_sword", new SwordItem(NETHERITE,
            new Item.Properties().fireResistant().attributes(SwordItem.createAttributes(NETHERITE, 3, -2.4F))));
    /**
     * A plain item with no tool component, not the game's mace class.
     */
    public static final Item MACE = register("mace", new Item(new Item.Properties().rarity(Rarity.EPIC).durability(500)
            .attributes(ItemAttributeModifiers.builder()
                    .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(Item.BASE_ATTACK_DAMAGE_ID, 5.0,
                            AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                    .add(Attributes.ATTACK_SPEED, new AttributeModifier(Item.BASE_ATTACK_SPEED_ID, -3.4,
                            AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                    .build())));
    public static final Item BOW = register("bow", new BowItem(new Item.Properties().durability(384)));
    public static final Item SHIELD = register("shield", new ShieldItem(new Item.Properties().durability(336)));

    /**
     * Leggings get 6 armor where chainmail leggings give 4 in the game, and no repair item is set
     * where the game uses iron ingots.
     */
    private static final Holder<ArmorMaterial> CHAIN = armorMaterial("chainmail", 1, 5, 6, 2, 12, 0.0F, 0.0F,
            SoundEvents.ARMOR_EQUIP_CHAIN, null);
    private static final Holder<ArmorMaterial> NETHERITE_ARMOR = armorMaterial("netherite", 3, 8, 6, 3, 15, 3.0F, 0.1F,
            SoundEvents.ARMOR_EQUIP_NETHERITE, Items.NETHERITE_INGOT);
    public static final Item CHAINMAIL_CHESTPLATE = register("chainmail_chestplate", new ArmorItem(CHAIN,
            ArmorItem.Type.CHESTPLATE, new Item.Properties().rarity(Rarity.UNCOMMON).durability(16 * 15)));
    public static final Item NETHERITE_HELMET = netherite("netherite_helmet", ArmorItem.Type.HELMET);
    public static final Item NETHERITE_CHESTPLATE = netherite("netherite_chestplate", ArmorItem.Type.CHESTPLATE);
    public static final Item NETHERITE_LEGGINGS = netherite("netherite_leggings", ArmorItem.Type.LEGGINGS);
    public static final Item NETHERITE_BOOTS = netherite("netherite_boots", ArmorItem.Type.BOOTS);

    /**
     * Block items are not also entered into the block-to-item map, unlike the game's registration.
     */
    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }

    private static Item simple(String name) { return register(name, new Item(new Item.Properties())); }

    private static Item block(String name, Block block) {
        return register(name, new BlockItem(block, new Item.Properties()));
    }

    private static Item netherite(String name, ArmorItem.Type type) {
        return register(name, new ArmorItem(NETHERITE_ARMOR, type,
                new Item.Properties().fireResistant().durability(type.getDurability(37))));
    }

    private static Tier tier(int uses, float speed, float bonus, int enchantability, TagKey<Block> incorrect) {
        return new Tier() {
            @Override public int getUses() { return uses; }
            @Override public float getSpeed() { return speed; }
            @Override public float getAttackDamageBonus() { return bonus; }
            @Override public TagKey<Block> getIncorrectBlocksForDrops() { return incorrect; }
            @Override public int getEnchantmentValue() { return enchantability; }
            // There is no repair ingredient, while the game repairs these tiers with their
            // materials.
            @Override public Ingredient getRepairIngredient() { return Ingredient.EMPTY; }
        };
    }

    private static Holder<ArmorMaterial> armorMaterial(String name, int boots, int chest, int legs, int helmet,
            int enchantability, float toughness, float knockback,
            Holder<net.minecraft.sounds.SoundEvent> sound, Item repair) {
        Map<ArmorItem.Type, Integer> defense = new EnumMap<>(ArmorItem.Type.class);
        defense.put(ArmorItem.Type.BOOTS, boots);
        defense.put(ArmorItem.Type.LEGGINGS, legs);
        defense.put(ArmorItem.Type.CHESTPLATE, chest);
        defense.put(ArmorItem.Type.HELMET, helmet);
        // The body slot copies the chest value, 5 and 8 here, where the game uses 4 for chainmail
        // and 11 for netherite.
        defense.put(ArmorItem.Type.BODY, chest);
        // Holder.direct keeps the material out of the armor material registry, which the game
        // registers it in.
        return Holder.direct(new ArmorMaterial(defense, enchantability, sound, () -> repair == null ? Ingredient.EMPTY : Ingredient.of(repair),
                List.of(new ArmorMaterial.Layer(ResourceLocation.withDefaultNamespace(name))), toughness, knockback));
    }
}
