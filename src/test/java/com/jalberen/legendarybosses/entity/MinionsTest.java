/*
 * Fights four bosses in turn in one BossFight booted for the class with an empty config, checking
 * that the minions and projectiles their moves create hurt the player and disappear afterwards.
 * Tests run by their @Order values 1 to 4, not in source order, so BlackBone runs last. Each test
 * spawns a boss, forces moves through directorMove or the showcase methods, waits with
 * fight.until, then removes the boss and waits for cleanup. The world and fight.playerHurtBy are
 * shared and keep growing, so hurtBy can also match hits from earlier tests; its predicates
 * therefore test for a specific minion type.
 */
package com.jalberen.legendarybosses.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalberen.legendarybosses.entity.boss.BlackBoneEntity;
import com.jalberen.legendarybosses.entity.boss.BossFight;
import com.jalberen.legendarybosses.entity.boss.Entity303Entity;
import com.jalberen.legendarybosses.entity.boss.HerobrineEntity;
import com.jalberen.legendarybosses.entity.boss.NaeusEntity;
import com.jalberen.legendarybosses.registry.ModEntityTypes;
import host.Start;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J19: the minions and projectiles the bosses' moves create act on the player and are cleaned up. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MinionsTest {
    @TempDir
    static Path dir;
    static BossFight fight;

    @BeforeAll
    static void boot() throws Exception {
        // An empty string writes an empty config file, so every value keeps its default.
        fight = new BossFight(dir, "");
    }

    /** Each case starts with the player back on the ground where the game put them: a case before may have left them pulled into it. */
    @BeforeEach
    void standUp() {
        fight.game.player.moveTo(0.5, Start.GROUND_TOP + 1, 0.5);
    }

    /**
     * Searches a box from -200 to 200 on x and z and -100 to 400 on y, keeping only living
     * entities, so an empty result means every match is gone.
     */
    static <T extends Entity> List<T> all(Class<T> type) {
        return fight.game.level.getEntitiesOfClass(type, new AABB(-200, -100, -200, 200, 400, 200), Entity::isAlive);
    }

    /**
     * Matches either the causing or the direct entity of any recorded hit; && binds tighter than
     * ||, and the null checks keep the predicate from ever seeing null.
     */
    static boolean hurtBy(Predicate<Entity> attacker) {
        return fight.playerHurtBy.stream().anyMatch(s -> s.getEntity() != null && attacker.test(s.getEntity())
                || s.getDirectEntity() != null && attacker.test(s.getDirectEntity()));
    }

    @Test
    @Order(1)
    void entity303ClonesMinisAndScythe() {
        Entity303Entity boss = fight.spawn(ModEntityTypes.ENTITY_303.get());
        fight.until("303 targets the player", 100, () -> boss.getTarget() == fight.game.player);

        boss.directorMove("CLONE_SWARM");
        fight.until("clones", 20, () -> !all(Entity303MinionEntity.class).isEmpty());
        // Every minion from the swarm must be a clone; no minis exist yet because this test runs
        // first.
        assertTrue(all(Entity303MinionEntity.class).stream().allMatch(Entity303MinionEntity::isClone));
        fight.until("a clone's scythe swing", 300, () -> hurtBy(e -> e instanceof Entity303MinionEntity m && m.isClone()));
        Entity303MinionEntity clone = all(Entity303MinionEntity.class).get(0);
        // One point of player damage is enough for the clone to be removed at once.
        clone.hurt(fight.game.level.damageSources().playerAttack(fight.game.player), 1);
        assertTrue(clone.isRemoved(), "a struck clone vanishes");

        boss.directorMove("MINI_303");
        // Minis are the minions whose isClone is false; leftover clones do not satisfy this.
        fight.until("minis", 20, () -> all(Entity303MinionEntity.class).stream().anyMatch(m -> !m.isClone()));
        fight.until("a mini's dash", 300, () -> hurtBy(e -> e instanceof Entity303MinionEntity m && !m.isClone()));

        boss.directorMove("SCYTHE_THROW");
        // The throw shows as an empty main hand, and the catch as the hand filling again within
        // 140 ticks.
        fight.until("the scythe thrown", 20, () -> boss.getItemBySlot(EquipmentSlot.MAINHAND).isEmpty());
        fight.until("the scythe caught", 140, () -> !boss.getItemBySlot(EquipmentSlot.MAINHAND).isEmpty());

        // Gone with their master.
        boss.discard();
        // After discard, the minions must be gone within three ticks.
        fight.until("the minions vanish", 3, () -> all(Entity303MinionEntity.class).isEmpty());
    }

    @Test
    @Order(2)
    void herobrineBedrockSkulls() {
        HerobrineEntity boss = fight.spawn(ModEntityTypes.HEROBRINE.get());
        fight.until("Herobrine targets the player", 100, () -> boss.getTarget() == fight.game.player);
        // Phase 1 opens with the bedrock barrage.
        boss.showcaseNextPhase(fight.game.player);
        fight.until("bedrock skulls", 300, () -> !all(BedrockSkull.class).isEmpty());
        fight.until("a skull hits", 200, () -> hurtBy(e -> e instanceof BedrockSkull));
        // The blast must be an explosion whose direct entity is a skull and whose causing entity
        // is the boss, so it counts as his hit.
        fight.until("a skull's blast, counted as his hit", 200, () -> fight.playerHurtBy.stream()
                .anyMatch(s -> s.getDirectEntity() instanceof BedrockSkull && s.is(DamageTypeTags.IS_EXPLOSION) && s.getEntity() == boss));
        boss.discard();
        // The boss is already gone here, so the skulls left over burst or fly off on their own.
        fight.until("the skulls burst or fly off", 200, () -> all(BedrockSkull.class).isEmpty());
    }

    /** Last: BlackBone raises his crater round the arena. */
    @Test
    @Order(4)
    void blackBoneGuards() {
        BlackBoneEntity boss = fight.spawn(ModEntityTypes.BLACKBONE.get());
        fight.until("guards rise", 100, () -> !all(BlackboneGuardEntity.class).isEmpty());
        fight.until("a guard strikes", 400, () -> hurtBy(e -> e instanceof BlackboneGuardEntity));
        boss.discard();
        // The guards must be gone within 40 ticks of BlackBone being discarded.
        fight.until("the guards crumble", 40, () -> all(BlackboneGuardEntity.class).isEmpty());
    }

    @Test
    @Order(3)
    void naeusDeadAndGrasp() {
        NaeusEntity boss = fight.spawn(ModEntityTypes.NAEUS.get());
        fight.until("Naeus targets the player", 200, () -> boss.getTarget() == fight.game.player);
        boss.directorMove("RAISE_DEAD");
        fight.until("the dead rise", 100, () -> !all(DreadSkeletonEntity.class).isEmpty());
        fight.until("a dread skeleton strikes", 400, () -> hurtBy(e -> e instanceof DreadSkeletonEntity));

        // His death throes reach out of the ground for the fighters.
        boss.showcaseDefeat(fight.game.player);
        // At least one grasp must hold the player as its victim.
        fight.until("a grasp holds the player", 200,
                () -> all(NaeusGraspEntity.class).stream().anyMatch(g -> g.victimEntity() == fight.game.player));
        fight.until("Naeus gone", 400, boss::isRemoved);
        // Both the grasps and the raised dead must be gone within 40 ticks of Naeus being removed.
        fight.until("grasps and dead cleaned up", 40,
                () -> all(NaeusGraspEntity.class).isEmpty() && all(DreadSkeletonEntity.class).isEmpty());
        // The player lives because BossFight sets their health to 1000 and refills it on every
        // tick.
        assertFalse(fight.game.player.isDeadOrDying());
    }
}
