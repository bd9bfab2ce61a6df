/*
 * Declares every entity type the mod adds: six bosses, the 303 minion in two sizes, the blackbone
 * guard, the dread skeleton and three miscellaneous-category entities. Each supplier pairs a
 * constructor reference with a hitbox size, fire immunity and network settings, and it runs only
 * when the register fires. Tracking ranges are counted in chunks, and update intervals in ticks
 * between position syncs.
 */
package com.jalberen.legendarybosses.registry;

import com.jalberen.legendarybosses.entity.BedrockSkull;
import com.jalberen.legendarybosses.entity.BlackboneGuardEntity;
import com.jalberen.legendarybosses.entity.DreadSkeletonEntity;
import com.jalberen.legendarybosses.entity.Entity303MinionEntity;
import com.jalberen.legendarybosses.entity.MonumentStatueEntity;
import com.jalberen.legendarybosses.entity.NaeusGraspEntity;
import com.jalberen.legendarybosses.entity.boss.BlackBoneEntity;
import com.jalberen.legendarybosses.entity.boss.Entity303Entity;
import com.jalberen.legendarybosses.entity.boss.HerobrineEntity;
import com.jalberen.legendarybosses.entity.boss.NaeusEntity;
import com.jalberen.legendarybosses.entity.boss.NotchEntity;
import com.jalberen.legendarybosses.entity.boss.NullEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEntityTypes {
    private ModEntityTypes() {}

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "legendarybosses");

    /**
     * Player-sized hitbox, 0.6 wide and 1.95 tall, and immune to fire and lava damage. A tracking
     * range of 64 chunks, eight times the guards', keeps the boss sent to clients far across an
     * arena.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HerobrineEntity>> HEROBRINE =
            ENTITY_TYPES.register("herobrine", () -> EntityType.Builder
                    .of(HerobrineEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F)
                    .fireImmune()
                    .clientTrackingRange(64)
                    .build("herobrine"));

    /**
     * Same hitbox, fire immunity and tracking as Herobrine.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Entity303Entity>> ENTITY_303 =
            ENTITY_TYPES.register("entity_303", () -> EntityType.Builder
                    .of(Entity303Entity::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F)
                    .fireImmune()
                    .clientTrackingRange(64)
                    .build("entity_303"));

    /**
     * Clone and mini share one minion class and constructor. The entity type passed in, and with
     * it the hitbox, is what tells them apart.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Entity303MinionEntity>> ENTITY_303_CLONE =
            ENTITY_TYPES.register("entity_303_clone", () -> EntityType.Builder
                    .of(Entity303MinionEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F)
                    .fireImmune()
                    .clientTrackingRange(64)
                    .build("entity_303_clone"));

    /** Smaller variant of the 303 minion. */
    public static final DeferredHolder<EntityType<?>, EntityType<Entity303MinionEntity>> ENTITY_303_MINI =
            ENTITY_TYPES.register("entity_303_mini", () -> EntityType.Builder
                    .of(Entity303MinionEntity::new, MobCategory.MONSTER)
                    .sized(0.35F, 0.98F)
                    .fireImmune()
                    .clientTrackingRange(64)
                    .build("entity_303_mini"));

    /**
     * Same player-sized footprint and 64-chunk tracking as the other humanoid bosses.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<NullEntity>> NULL =
            ENTITY_TYPES.register("null", () -> EntityType.Builder
                    .of(NullEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F)
                    .fireImmune()
                    .clientTrackingRange(64)
                    .build("null"));

    public static final DeferredHolder<EntityType<?>, EntityType<NotchEntity>> NOTCH =
            ENTITY_TYPES.register("notch", () -> EntityType.Builder
                    .of(NotchEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F)
                    .fireImmune()
                    .clientTrackingRange(64)
                    .build("notch"));

    public static final DeferredHolder<EntityType<?>, EntityType<NaeusEntity>> NAEUS =
            ENTITY_TYPES.register("naeus", () -> EntityType.Builder
                    .of(NaeusEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F)
                    .fireImmune()
                    .clientTrackingRange(64)
                    .build("naeus"));

    /**
     * The largest boss hitbox here, 0.72 wide by 2.25 tall.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BlackBoneEntity>> BLACKBONE =
            ENTITY_TYPES.register("blackbone", () -> EntityType.Builder
                    .of(BlackBoneEntity::new, MobCategory.MONSTER)
                    .sized(0.72F, 2.25F)
                    .fireImmune()
                    .clientTrackingRange(64)
                    .build("blackbone"));

    /**
     * Taller than its boss at 2.4 blocks, but tracked only 8 chunks out, so clients stop receiving
     * it much sooner than a boss.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BlackboneGuardEntity>> BLACKBONE_GUARD =
            ENTITY_TYPES.register("blackbone_guard", () -> EntityType.Builder
                    .of(BlackboneGuardEntity::new, MobCategory.MONSTER)
                    .sized(0.7F, 2.4F)
                    .fireImmune()
                    .clientTrackingRange(8)
                    .build("blackbone_guard"));

    /**
     * The only living type here that is not fire immune, so fire and lava still hurt it. Its 1.99
     * height sits just under two blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DreadSkeletonEntity>> DREAD_SKELETON =
            ENTITY_TYPES.register("dread_skeleton", () -> EntityType.Builder
                    .of(DreadSkeletonEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.99F)
                    .clientTrackingRange(8)
                    .build("dread_skeleton"));

    /**
     * noSummon stops the summon command from creating it, so only code can spawn it.
     * updateInterval(1) sends its position every tick, so clients follow its movement without
     * stepping.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<NaeusGraspEntity>> NAEUS_GRASP =
            ENTITY_TYPES.register("naeus_grasp", () -> EntityType.Builder
                    .of(NaeusGraspEntity::new, MobCategory.MISC)
                    .sized(0.7F, 0.7F)
                    .fireImmune()
                    .noSummon()
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build("naeus_grasp"));

    /**
     * A small cube 0.3125 blocks on each side, tracked only 4 chunks out and synced every 10
     * ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BedrockSkull>> BEDROCK_SKULL =
            ENTITY_TYPES.register("bedrock_skull", () -> EntityType.Builder
                    .of(BedrockSkull::new, MobCategory.MISC)
                    .sized(0.3125F, 0.3125F)
                    .clientTrackingRange(4)
                    .updateInterval(10)
                    .build("bedrock_skull"));

    /**
     * A 2.9-block-tall statue that is fire immune and synced only every 20 ticks, once per second,
     * with a tracking range of 10 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MonumentStatueEntity>> MONUMENT_STATUE =
            ENTITY_TYPES.register("monument_statue", () -> EntityType.Builder
                    .of(MonumentStatueEntity::new, MobCategory.MISC)
                    .sized(0.9F, 2.9F)
                    .fireImmune()
                    .clientTrackingRange(10)
                    .updateInterval(20)
                    .build("monument_statue"));
}
