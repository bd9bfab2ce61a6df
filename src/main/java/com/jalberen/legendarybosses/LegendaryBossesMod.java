/*
 * Serves as the mod's entry point, which the loader builds with the mod event bus and container.
 * The constructor hands each deferred register to that bus, sets up legacy id aliases and runs
 * config migration, then registers a common and a client config file. On the client only, it adds
 * a config button. It ends by subscribing the network setup and attribute creation, which run
 * later when the bus fires those events.
 */
package com.jalberen.legendarybosses;

import com.jalberen.legendarybosses.client.DifficultyScreen;
import com.jalberen.legendarybosses.config.LBClientConfig;
import com.jalberen.legendarybosses.config.LBConfig;
import com.jalberen.legendarybosses.entity.BlackboneGuardEntity;
import com.jalberen.legendarybosses.entity.DreadSkeletonEntity;
import com.jalberen.legendarybosses.entity.Entity303MinionEntity;
import com.jalberen.legendarybosses.entity.NaeusGraspEntity;
import com.jalberen.legendarybosses.entity.boss.BlackBoneEntity;
import com.jalberen.legendarybosses.entity.boss.Entity303Entity;
import com.jalberen.legendarybosses.entity.boss.HerobrineEntity;
import com.jalberen.legendarybosses.entity.boss.NaeusEntity;
import com.jalberen.legendarybosses.entity.boss.NotchEntity;
import com.jalberen.legendarybosses.entity.boss.NullEntity;
import com.jalberen.legendarybosses.event.LegacyNames;
import com.jalberen.legendarybosses.item.Entity303HoodItem;
import com.jalberen.legendarybosses.item.LegendArmorItem;
import com.jalberen.legendarybosses.item.VoidHaloItem;
import com.jalberen.legendarybosses.network.ModNetwork;
import com.jalberen.legendarybosses.registry.ModBlocks;
import com.jalberen.legendarybosses.registry.ModCreativeTabs;
import com.jalberen.legendarybosses.registry.ModEffects;
import com.jalberen.legendarybosses.registry.ModEntityTypes;
import com.jalberen.legendarybosses.registry.ModItems;
import com.jalberen.legendarybosses.registry.ModParticles;
import com.jalberen.legendarybosses.registry.ModRecipes;
import com.jalberen.legendarybosses.registry.ModStructures;

import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;

/** Mod entry point: registers content, config, screens, and entity attributes. */
@Mod(LegendaryBossesMod.MOD_ID)
public class LegendaryBossesMod {

    /**
     * Must match the id in the mod metadata, since the loader uses it to find this class.
     */
    public static final String MOD_ID = "legendarybosses";

    public LegendaryBossesMod(IEventBus modBus, ModContainer container) {
        // ---- Content registration (deferred registers, registered in bulk) ----
        ModBlocks.BLOCKS.register(modBus);
        // Entity types are registered here so that their holders can be resolved once attribute
        // creation runs.
        ModEntityTypes.ENTITY_TYPES.register(modBus);
        Entity303HoodItem.ARMOR_MATERIALS.register(modBus);
        VoidHaloItem.ARMOR_MATERIALS.register(modBus);
        ModItems.ITEMS.register(modBus);
        LegendArmorItem.ARMOR_MATERIALS.register(modBus);
        ModRecipes.SERIALIZERS.register(modBus);
        ModCreativeTabs.TABS.register(modBus);
        ModEffects.MOB_EFFECTS.register(modBus);
        ModParticles.PARTICLE_TYPES.register(modBus);

        // Structure types and structure pieces are separate registers, so each one is attached on
        // its own.
        ModStructures.STRUCTURE_TYPES.register(modBus);
        ModStructures.STRUCTURE_PIECES.register(modBus);

        // Legacy id aliases and config migration (see LegacyNames).
        LegacyNames.registerAliases();
        // This runs before the config files below are registered.
        LegacyNames.migrateConfig();

        // The path is relative to the game's config folder, so both files share a "Legend
        // Bosses"-style subfolder named by the string.
        container.registerConfig(ModConfig.Type.COMMON, LBConfig.SPEC,
                "Legendary Bosses/legendarybosses.toml");
        container.registerConfig(ModConfig.Type.CLIENT, LBClientConfig.SPEC,
                "Legendary Bosses/legendarybosses-client.toml");
        // The dist check means DifficultyScreen is only touched on a physical client, never on a
        // dedicated server.
        if (FMLEnvironment.dist.isClient()) DifficultyScreen.registerConfigButton(container);

        // Both are method references, so nothing runs until the mod bus posts the matching event.
        modBus.addListener(ModNetwork::register);
        modBus.addListener(this::registerAttributes);
    }

    /**
     * Fires after registries are filled, so each get() returns a registered type; every custom
     * living type must get a map here before it can be spawned.
     */
    private void registerAttributes(EntityAttributeCreationEvent event) {
        event.put(ModEntityTypes.HEROBRINE.get(),     HerobrineEntity.createAttributes().build());
        event.put(ModEntityTypes.ENTITY_303.get(),    Entity303Entity.createAttributes().build());
        // One minion class supplies two types, each with its own attribute set.
        event.put(ModEntityTypes.ENTITY_303_CLONE.get(), Entity303MinionEntity.createCloneAttributes().build());
        event.put(ModEntityTypes.ENTITY_303_MINI.get(),  Entity303MinionEntity.createMiniAttributes().build());
        event.put(ModEntityTypes.NULL.get(),          NullEntity.createAttributes().build());
        event.put(ModEntityTypes.NOTCH.get(),         NotchEntity.createAttributes().build());
        event.put(ModEntityTypes.NAEUS.get(),         NaeusEntity.createAttributes().build());
        event.put(ModEntityTypes.DREAD_SKELETON.get(),  DreadSkeletonEntity.createAttributes().build());
        event.put(ModEntityTypes.BLACKBONE_GUARD.get(), BlackboneGuardEntity.createAttributes().build());
        event.put(ModEntityTypes.NAEUS_GRASP.get(),   NaeusGraspEntity.createAttributes().build());
        event.put(ModEntityTypes.BLACKBONE.get(),     BlackBoneEntity.createAttributes().build());
    }
}
