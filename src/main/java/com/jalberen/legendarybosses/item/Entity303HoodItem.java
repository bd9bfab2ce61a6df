/*
 * A helmet on its own registered armor material gives fire resistance while worn and brief
 * invisibility while sneaking. Each server tick, inventoryTick checks that this exact stack sits
 * in the head slot and then calls applyWornEffects. That method refreshes short effects, so they
 * fade soon after the hood comes off or the player stands. MATERIAL is a DeferredHolder, so it
 * resolves only after ARMOR_MATERIALS has been registered.
 */
package com.jalberen.legendarybosses.item;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Entity 303's hood. Worn, it grants fire resistance; sneaking in it grants
 * brief invisibility.
 */
public class Entity303HoodItem extends ArmorItem {
	private static final int DURABILITY = 1200;

	public static final DeferredRegister<ArmorMaterial> ARMOR_MATERIALS =
			DeferredRegister.create(Registries.ARMOR_MATERIAL, "legendarybosses");

	public static final DeferredHolder<ArmorMaterial, ArmorMaterial> MATERIAL =
			ARMOR_MATERIALS.register("entity_303", () -> new ArmorMaterial(
					Util.make(new EnumMap<>(ArmorItem.Type.class), map -> {
						for (ArmorItem.Type type : ArmorItem.Type.values()) {
							// Every ArmorItem.Type gets 4, so the defense is the same whichever
							// type an item built on this material uses.
							map.put(type, 4); // same defense for every piece
						}
					}),
					20, // enchantability
					SoundEvents.ARMOR_EQUIP_LEATHER,
					() -> Ingredient.of(Items.WHITE_WOOL),
					List.of(new ArmorMaterial.Layer(
							ResourceLocation.fromNamespaceAndPath("legendarybosses", "entity_303"))),
					3.5f, // toughness
					0.1f)); // knockback resistance

	public Entity303HoodItem(Item.Properties props) {
		// The explicit durability sets how many uses the helmet has, in place of any default.
		super(MATERIAL, ArmorItem.Type.HELMET, props.durability(DURABILITY));
	}

	@Override
	public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
		// The client returns early, so effects are only ever added on the server.
		if (level.isClientSide || !(entity instanceof Player player)) return;
		// This is a reference check: a second hood carried elsewhere in the inventory also ticks,
		// but it applies nothing.
		if (player.getItemBySlot(EquipmentSlot.HEAD) != stack) return;
		applyWornEffects(player);
	}

	/** Effects granted while the hood is worn. */
	public static void applyWornEffects(Player player) {
		// The 40-tick effect is reapplied every tick while worn, so it never runs out then. After
		// removal it lasts at most 2 seconds. The flags hide its particles but keep its icon.
		player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 40, 0, false, false, true));
		// A few ticks of invisibility while crouched; stand up and be seen again.
		if (player.isShiftKeyDown()) {
			// At 10 ticks the invisibility ends about half a second after the player stops
			// crouching.
			player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 10, 0, false, false, true));
		}
	}

	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		tooltip.add(Component.translatable("tooltip.legendarybosses.entity_303_hood.fire")
				.withStyle(ChatFormatting.GOLD));
		tooltip.add(Component.translatable("tooltip.legendarybosses.entity_303_hood.sneak")
				.withStyle(ChatFormatting.GRAY));
		tooltip.add(Component.translatable("tooltip.legendarybosses.entity_303_hood.counter")
				.withStyle(ChatFormatting.WHITE));
		tooltip.add(Component.translatable("tooltip.legendarybosses.legend_slot")
				.withStyle(ChatFormatting.DARK_AQUA));
		tooltip.add(Component.translatable("tooltip.legendarybosses.entity_303_hood.lore")
				.withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
	}
}
