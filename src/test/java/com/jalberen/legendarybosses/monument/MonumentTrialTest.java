package com.jalberen.legendarybosses.monument;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalberen.legendarybosses.entity.MonumentStatueEntity;
import com.jalberen.legendarybosses.entity.boss.AbstractLegendBoss;
import com.jalberen.legendarybosses.monument.domain.Domain;
import host.Start;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** J25: trials at the monument, one after another on one generated monument; each boss's domain and its weak points. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MonumentTrialTest {
    /** From the completed offering until the boss stands and the fight has begun. */
    private static final int AWAKENING = Domain.waveTicks() + 8 + 6 + 2;
    @TempDir
    static Path dir;
    static Start game;
    static ServerLevel level;
    static ServerPlayer player;
    static BlockPos center;

    @BeforeAll
    static void boot() {
        game = Start.boot(dir, Dist.DEDICATED_SERVER);
        level = game.level;
        player = game.player;
        // The fighter holds out (no boss may end a trial by killing them, unless a case asks for it).
        player.getAbilities().invulnerable = true;
        center = ((MonumentPiece) MonumentTest.generate(level, new ChunkPos(0, 0)).getPieces().get(0)).center();
    }

    /** The player stands in the ring, offers all the statue asks for, and the awakening runs. */
    static AbstractLegendBoss awaken(Legend legend) {
        player.moveTo(center.getX() + 4.5, center.getY() + 1, center.getZ() + 0.5);
        MonumentStatueEntity statue = MonumentTest.statue(level, center, legend);
        for (Legend.Offering o : legend.offerings()) {
            for (int i = 0; i < o.count(); i++) MonumentTest.offer(player, statue, new ItemStack(o.item()));
        }
        assertNotNull(MonumentTrials.at(level, center), legend + "'s trial begins");
        game.tick(AWAKENING);
        assertTrue(statue.isAwake());
        List<AbstractLegendBoss> bosses = level.getEntitiesOfClass(AbstractLegendBoss.class, new AABB(center).inflate(40), e -> true);
        assertEquals(1, bosses.size(), legend + "'s boss");
        assertSame(legend.entityType(), bosses.get(0).getType());
        assertTrue(said("message.legendarybosses.monument.domain." + legend.id()), legend + "'s domain rises");
        return bosses.get(0);
    }

    /** The boss dies; the trial ends once the aftermath is over. */
    static void slay(AbstractLegendBoss boss) {
        boss.kill();
        for (int i = 0; i < 600 && MonumentTrials.at(level, center) != null; i++) game.tick(1);
        assertNull(MonumentTrials.at(level, center));
    }

    static boolean said(String key, Object... args) {
        String text = Component.translatable(key, args).getString();
        return player.getChatMessages().stream().anyMatch(m -> m.getString().equals(text));
    }

    /** The player breaks a weak point: the guard lets it go, and the boss's block gives way to what stood there. */
    static void breakWeakPoint(BlockPos pos) {
        assertFalse(level.getBlockState(pos).isAir());
        MonumentTest.breakAs(player, pos);
        assertTrue(level.getBlockState(pos).isAir(), "weak point " + pos + " broken");
    }

    @Test
    @Order(1)
    void offeringWakesHerobrineWhoseDeathRestoresTheStatue() {
        AbstractLegendBoss herobrine = awaken(Legend.HEROBRINE);
        assertTrue(said("message.legendarybosses.monument.sealed_arena"));
        assertTrue(level.getBlockState(MonumentLayout.ringFloor(center, 0, 18.5)).is(Blocks.NETHERRACK), "the shrine's rim");
        // The seal: a fighter who steps out of the ring is carried back in.
        player.moveTo(center.getX() + 30.5, center.getY() + 1, center.getZ() + 0.5);
        game.tick(1);
        assertTrue(MonumentLayout.horizontalDistance(center, player.position()) < 21.0, player.position().toString());

        // A storm pillar falls when its four torches are knocked off; its netherrack core is held by the guard.
        BlockPos core = MonumentLayout.ringFloor(center, 45, 13).above(2);
        assertFalse(MonumentTest.breakAs(player, core));
        assertTrue(level.getBlockState(core).is(Blocks.NETHERRACK));
        for (Direction side : List.of(Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST)) breakWeakPoint(core.relative(side));
        game.tick(1);
        assertTrue(said("message.legendarybosses.monument.herobrine.pillar", 3));
        assertTrue(level.getBlockState(core).isAir(), "the fallen pillar's core is gone");

        // The arena unloads with Herobrine for longer than 2 seconds; when the fighter returns, it loads a tick before he does.
        CompoundTag saved = new CompoundTag();
        assertTrue(herobrine.save(saved));
        herobrine.remove(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_TO_CHUNK);
        level.setChunkLoaded(new ChunkPos(center), false);
        game.tick(60);
        level.setChunkLoaded(new ChunkPos(center), true);
        game.tick(1);
        assertNotNull(MonumentTrials.at(level, center), "the trial waits for him");
        herobrine = (AbstractLegendBoss) EntityType.create(saved, level).orElseThrow();
        level.addLegacyChunkEntities(java.util.stream.Stream.of(herobrine));
        game.tick(1);

        slay(herobrine);
        assertTrue(said("message.legendarybosses.monument.restored", Legend.HEROBRINE.displayName()));
        assertTrue(MonumentProgress.hasRestored(player, Legend.HEROBRINE));
        assertTrue(said("message.legendarybosses.monument.calm"));
        assertFalse(MonumentTest.statue(level, center, Legend.HEROBRINE).isAwake());
        assertFalse(level.getBlockState(MonumentLayout.ringFloor(center, 0, 18.5)).is(Blocks.NETHERRACK), "the domain is gone");
        assertTrue(level.getBlockState(MonumentLayout.ringFloor(center, 135, 13).above(2)).isAir(), "and its pillars");
    }

    @Test
    @Order(2)
    void nodesGoOfflineAndAFledFighterAbandonsTheTrial() {
        AbstractLegendBoss entity303 = awaken(Legend.ENTITY_303);
        BlockPos node = MonumentLayout.ringFloor(center, 18, 16).above(2);
        assertTrue(level.getBlockState(node).is(Blocks.REDSTONE_BLOCK), "a node's core");
        breakWeakPoint(node);
        game.tick(1);
        assertTrue(said("message.legendarybosses.monument.entity_303.node", 3));
        assertTrue(level.getBlockState(node.above()).isAir(), "the node's torch is gone with it");

        // The fighter runs far beyond the seal and stays away.
        player.moveTo(center.getX() + 50.5, center.getY(), center.getZ() + 0.5);
        for (int i = 0; i < 700 && MonumentTrials.at(level, center) != null; i++) game.tick(1);
        assertNull(MonumentTrials.at(level, center));
        assertTrue(said("message.legendarybosses.monument.abandoned", Legend.ENTITY_303.displayName()));
        assertTrue(entity303.isRemoved(), "the boss goes with the trial");
        assertFalse(MonumentProgress.hasRestored(player, Legend.ENTITY_303));
        assertTrue(level.getBlockState(MonumentLayout.ringFloor(center, 162, 16).above(2)).isAir(), "the other nodes are gone");
    }

    @Test
    @Order(3)
    void nullErasesTheFloorHitsRewriteItAndADeadFighterFailsTheTrial() {
        AbstractLegendBoss nul = awaken(Legend.NULL);
        BlockPos rim = MonumentLayout.ringFloor(center, 0, 19);
        BlockState floor = level.getBlockState(rim);
        // The first band goes 200 fighting ticks after Null's entrance lets the domain run.
        for (int i = 0; i < 600 && !level.getBlockState(rim).isAir(); i++) game.tick(1);
        assertTrue(level.getBlockState(rim).isAir(), "the outer band of floor is erased");
        assertTrue(said("message.legendarybosses.monument.null.erase"));
        for (int i = 0; i < 6 && level.getBlockState(rim).isAir(); i++) {
            nul.hurt(level.damageSources().playerAttack(player), nul.getMaxHealth());
            game.tick(11);
        }
        assertEquals(floor, level.getBlockState(rim), "hitting Null rewrites the floor");
        assertTrue(said("message.legendarybosses.monument.null.rewrite"));

        // The fighter dies: Null, left alone, departs, and the trial fails without a restore.
        player.getAbilities().invulnerable = false;
        player.kill();
        for (int i = 0; i < 700 && MonumentTrials.at(level, center) != null; i++) game.tick(1);
        assertNull(MonumentTrials.at(level, center));
        assertTrue(nul.isRemoved());
        assertFalse(MonumentTest.statue(level, center, Legend.NULL).isAwake());
        assertFalse(MonumentProgress.hasRestored(player, Legend.NULL));
        assertFalse(level.getBlockState(MonumentLayout.ringFloor(center, 0, 20)).is(Blocks.BLACK_CONCRETE), "the domain is gone");
        player = game.server.getPlayerList().respawn(player, false);
        player.getAbilities().invulnerable = true;
    }

    /** Breaks the domain's weak point; as soon as the domain ticks (not while the boss's entrance holds it) its piece falls. */
    static void topple(BlockPos weakPoint, BlockPos alsoGone, String key, int left) {
        breakWeakPoint(weakPoint);
        for (int i = 0; i < 300 && !said(key, left); i++) game.tick(1);
        assertTrue(said(key, left), key);
        assertTrue(level.getBlockState(alsoGone).isAir(), "the rest of it is gone: " + alsoGone);
    }

    @Test
    @Order(4)
    void gravesAndCoresFallWhenBroken() {
        AbstractLegendBoss naeus = awaken(Legend.NAEUS);
        BlockPos stone = MonumentLayout.ringFloor(center, 30, 12).above();
        assertTrue(level.getBlockState(stone).is(Blocks.MOSSY_STONE_BRICK_WALL), "a grave");
        topple(stone.above(), stone, "message.legendarybosses.monument.naeus.grave", 5);
        slay(naeus);

        // The guardians not restored here are credited as their trials would, so Notch takes the offering.
        for (Legend guardian : MonumentTrial.guardians()) MonumentProgress.restore(player, guardian);
        AbstractLegendBoss notch = awaken(Legend.NOTCH);
        BlockPos core = MonumentLayout.ringFloor(center, 10, 11).above(2);
        assertTrue(level.getBlockState(core).is(Blocks.GLOWSTONE), "a core");
        topple(core, core.below(), "message.legendarybosses.monument.notch.core", 2);
        slay(notch);
        assertTrue(said("message.legendarybosses.monument.restored", Legend.NOTCH.displayName()));
    }

    @Test
    @Order(5)
    void blackboneStandardsFallAndHisTrialResumesWhenHeIsLoadedBack() {
        game.tick(40); // with no trial running, the Notch statue digs the pit where BlackBone lies
        AbstractLegendBoss blackbone = awaken(Legend.BLACKBONE);
        BlockPos pole = MonumentLayout.ringFloor(center, 45, 12).above();
        topple(pole.above(), pole, "message.legendarybosses.monument.blackbone.vent", 3);

        // The server stops (its running trials shut down) with BlackBone saved in his chunk; the next start loads him back.
        CompoundTag saved = new CompoundTag();
        assertTrue(blackbone.save(saved));
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(game.server));
        blackbone.remove(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_TO_CHUNK);
        game.tick(1);
        assertNull(MonumentTrials.at(level, center));
        assertTrue(level.getBlockState(MonumentLayout.ringFloor(center, 135, 12).above()).isAir(), "the domain went with the trial");
        AbstractLegendBoss loaded = (AbstractLegendBoss) EntityType.create(saved, level).orElseThrow();
        level.addLegacyChunkEntities(java.util.stream.Stream.of(loaded));
        game.tick(1);
        assertNotNull(MonumentTrials.at(level, center), "the trial is resumed");
        assertTrue(MonumentTest.statue(level, center, Legend.BLACKBONE).isAwake());
        assertTrue(level.getBlockState(pole).is(Blocks.NETHER_BRICK_FENCE), "the domain rose again at once");
        player.moveTo(center.getX() + 4.5, center.getY() + 1, center.getZ() + 0.5);
        game.tick(1);
        slay(loaded);
        assertTrue(said("message.legendarybosses.monument.restored", Legend.BLACKBONE.displayName()));
        assertTrue(said("message.legendarybosses.monument.complete"), "every statue is restored");
    }
}
