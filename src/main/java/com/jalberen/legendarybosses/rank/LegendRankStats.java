package com.jalberen.legendarybosses.rank;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ItemAttributeModifierEvent;

/**
 * The visible growth of a rebirth: every rank adds {@value #HEALTH_PER_RANK} max
 * health to a ranked armor piece in its slot, or {@value #ATTACK_PER_RANK} attack
 * damage to a ranked weapon in the main hand. Attached live through the
 * item-attribute event, so nothing is stored per stack.
 */
@EventBusSubscriber(modid = "legendarybosses")
public final class LegendRankStats {

    private LegendRankStats() {}

    /** Attack damage added to a weapon per rank. */
    public static final double ATTACK_PER_RANK = 2.0;
    /** Max health added by an armor piece per rank. */
    public static final double HEALTH_PER_RANK = 2.0;

    private static final ResourceLocation ATTACK_ID =
            ResourceLocation.fromNamespaceAndPath("legendarybosses", "rank_attack");
    /** Re-entrancy guard: our modifier query never feeds back into itself. */
    private static final ThreadLocal<Boolean> BUSY = ThreadLocal.withInitial(() -> false);

    @SubscribeEvent
    public static void onModifiers(ItemAttributeModifierEvent event) {
        // Any event raised on this thread while the guard is set is ignored. This stops a nested
        // call from giving a stack a second set of rank modifiers.
        if (BUSY.get()) return;
        ItemStack stack = event.getItemStack();
        int rank = LegendRank.of(stack);
        if (rank <= 0) return;
        // The guard is set only after the rank check, so unranked stacks never touch it.
        BUSY.set(true);
        try {
            // Armor gets max health in its own slot; weapons get attack damage in the main hand.
            EquipmentSlot armorSlot = LegendRank.armorSlot(stack);
            // Armor is checked first, so a stack that counts as both armor and weapon gets only
            // health.
            if (armorSlot != null) {
                // Each armor slot gets its own id, so worn pieces add up instead of replacing each
                // other on the same attribute. A rank 3 helmet adds 3 × 2.0 = 6 max health.
                event.addModifier(Attributes.MAX_HEALTH,
                        new AttributeModifier(
                                ResourceLocation.fromNamespaceAndPath(
                                        "legendarybosses", "rank_health_" + armorSlot.getName()),
                                rank * HEALTH_PER_RANK,
                                AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.bySlot(armorSlot));
            } else if (LegendRank.isWeapon(stack)) {
                // One fixed id is enough because this applies to the main hand only. A rank 2
                // weapon adds 4 attack damage.
                event.addModifier(Attributes.ATTACK_DAMAGE,
                        new AttributeModifier(
                                ATTACK_ID,
                                rank * ATTACK_PER_RANK,
                                AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND);
            }
        } finally {
            // This always clears, even if addModifier throws. A guard left set would skip every
            // later event on this thread.
            BUSY.set(false);
        }
    }
}
