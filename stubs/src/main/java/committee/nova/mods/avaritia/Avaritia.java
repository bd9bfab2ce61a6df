// Stand-in for Avaritia (mod id "avaritia"), the other mod whose Infinity gear the mod counters (J40:
// util/AvaritiaCompat, event/AvaritiaCounterHandler, event/LegendArmorCap). It registers the items that
// AvaritiaCompat looks up by name under the avaritia namespace, and plays that mod's immunity: an entity
// wearing all four Infinity armor pieces, or a player wearing any of them, takes no damage and does not
// die, and a projectile does not hit a player holding the Infinity shield. The start loads
// it only when a run asks for it (Start.boot(gameDir, dist, "avaritia")), before it constructs the mod.
package committee.nova.mods.avaritia;

import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class Avaritia {
    public static final String MOD_ID = "avaritia";
    private static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET };

    /** Registers the Infinity items, and the armor's and the shield's immunity on the game bus. */
    public static void load() {
        SwordItem netherite = (SwordItem) Items.NETHERITE_SWORD;
        register("infinity_sword", new SwordItem(netherite.getTier(),
                new Item.Properties().attributes(SwordItem.createAttributes(netherite.getTier(), 1000, -2.4F))));
        Holder<ArmorMaterial> material = ((ArmorItem) Items.NETHERITE_HELMET).getMaterial();
        Set<Item> armor = Set.of(
                register("infinity_helmet", new ArmorItem(material, ArmorItem.Type.HELMET, new Item.Properties())),
                register("infinity_chestplate", new ArmorItem(material, ArmorItem.Type.CHESTPLATE, new Item.Properties())),
                register("infinity_pants", new ArmorItem(material, ArmorItem.Type.LEGGINGS, new Item.Properties())),
                register("infinity_boots", new ArmorItem(material, ArmorItem.Type.BOOTS, new Item.Properties())));
        Item shield = register("infinity_shield", new ShieldItem(new Item.Properties()));
        NeoForge.EVENT_BUS.addListener((LivingIncomingDamageEvent event) -> {
            LivingEntity entity = event.getEntity();
            long worn = worn(entity, armor);
            if (worn == ARMOR_SLOTS.length || worn > 0 && entity instanceof Player) event.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent event) -> {
            if (event.getEntity() instanceof Player player && worn(player, armor) > 0) event.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener((ProjectileImpactEvent event) -> {
            if (event.getRayTraceResult() instanceof EntityHitResult hit && hit.getEntity() instanceof Player player
                    && (player.getMainHandItem().is(shield) || player.getOffhandItem().is(shield))) {
                event.setCanceled(true);
            }
        });
    }

    /** How many of the armor pieces the entity wears. */
    private static long worn(LivingEntity entity, Set<Item> armor) {
        return Stream.of(ARMOR_SLOTS).filter(slot -> armor.contains(entity.getItemBySlot(slot).getItem())).count();
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath(MOD_ID, name), item);
    }

    private Avaritia() {
    }
}
