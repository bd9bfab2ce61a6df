package com.jalberen.legendarybosses.monument.domain;

import com.jalberen.legendarybosses.entity.boss.AbstractLegendBoss;
import com.jalberen.legendarybosses.monument.MonumentLayout;
import com.jalberen.legendarybosses.monument.MonumentTrial;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * 303 — the corrupted server.
 *
 * <p>An obsidian grid guarded by four nodes, each a redstone-block core on a pillar with a
 * soul torch on top. The nodes shoot fireballs at the fighters on their own refire timers.
 * Breaking a node's core takes it offline.
 *
 * <p>While any node is online, patches of floor flicker under one player, drop out, and are
 * restored a few seconds later.
 */
public class CorruptedServerDomain extends Domain {

    /** Distance of the nodes from the center. */
    private static final double NODE_RADIUS = 16.0;
    /** Angles of the four nodes around the arena. */
    private static final int[] NODE_ANGLES = {18, 162, 234, 306};

    /** Ticks of warning flicker before a glitch opens, and ticks it then stays open. */
    private static final int GLITCH_WARNING = 24;
    /**
     * The glitch opens at age 24 and is restored at age 24 + 80 = 104.
     */
    private static final int GLITCH_OPEN = 80;

    /**
     * Red dust at scale 1.2, shared by the wave, the shots and the glitch effects.
     */
    private static final DustParticleOptions RED = new DustParticleOptions(new Vector3f(1.0F, 0.1F, 0.1F), 1.2F);

    private final List<Node> nodes = new ArrayList<>();
    private final List<Glitch> glitches = new ArrayList<>();
    /**
     * Counts down only on ticks with at least one live node and at least one fighter.
     */
    private int glitchCooldown = 120;

    private static final class Node {
        final BlockPos core;
        boolean online = true;
        int cooldown;

        Node(BlockPos core, int cooldown) {
            this.core = core;
            this.cooldown = cooldown;
        }
    }

    private static final class Glitch {
        final List<BlockPos> tiles;
        int age;

        Glitch(List<BlockPos> tiles) {
            this.tiles = tiles;
        }
    }

    public CorruptedServerDomain(MonumentTrial trial) {
        super(trial);
    }

    @Override
    protected void layout(List<Change> changes) {
        // The grid: obsidian lines every six blocks, crying obsidian where they cross.
        for (BlockPos p : ring(3.5, 20.5)) {
            int dx = p.getX() - center.getX();
            int dz = p.getZ() - center.getZ();
            // Lanes run at offsets that are multiples of 6, such as -6, 0, 6, 12 and 18. Position
            // (6, 12) is a crossing; (6, 7) is a plain lane.
            boolean laneX = Math.floorMod(dx, 6) == 0;
            boolean laneZ = Math.floorMod(dz, 6) == 0;
            // The crossing test must come first; otherwise crossings would get plain obsidian.
            if (laneX && laneZ) {
                changes.add(new Change(p, Blocks.CRYING_OBSIDIAN.defaultBlockState()));
            } else if (laneX || laneZ) {
                changes.add(new Change(p, Blocks.OBSIDIAN.defaultBlockState()));
            }
        }
        // The central platform with a redstone block in the middle.
        for (BlockPos p : ring(0.0, 3.5)) {
            changes.add(new Change(p, Blocks.OBSIDIAN.defaultBlockState()));
        }
        // Added after the platform entries for the same position.
        changes.add(new Change(center, Blocks.REDSTONE_BLOCK.defaultBlockState()));
    }

    @Override
    protected ParticleOptions waveParticle() {
        return RED;
    }

    @Override
    protected void rise(AbstractLegendBoss boss) {
        for (int i = 0; i < NODE_ANGLES.length; i++) {
            BlockPos floor = floorAt(NODE_ANGLES[i], NODE_RADIUS);
            // The pillar sits at floor +1, the core at +2 and the torch at +3.
            BlockPos core = floor.above(2);
            // First shots come at 60, 85, 110 and 135 ticks.
            Node node = new Node(core, 60 + i * 25); // staggered first shots
            // The pillar under the core.
            fixed(floor.above(), Blocks.OBSIDIAN.defaultBlockState(), false);
            weakPoint(core, Blocks.REDSTONE_BLOCK.defaultBlockState());
            // A soul torch on top.
            fixed(core.above(), Blocks.SOUL_TORCH.defaultBlockState(), false);
            nodes.add(node);
            level.sendParticles(ParticleTypes.FLAME, core.getX() + 0.5, core.getY() + 0.5,
                    core.getZ() + 0.5, 20, 0.3, 0.6, 0.3, 0.05);
        }
        level.playSound(null, center, SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 3.0F, 0.6F);
    }

    @Override
    public void tick(AbstractLegendBoss boss, List<ServerPlayer> fighters) {
        int live = 0;
        for (Node node : nodes) {
            if (!node.online) {
                continue;
            }
            // A node whose core is no longer a redstone block goes offline.
            if (!level.getBlockState(node.core).is(Blocks.REDSTONE_BLOCK)) {
                takeOffline(node);
                continue;
            }
            live++;
            // Short-circuit: with no fighters the cooldown is not decremented, so a node fires
            // only after its full delay has passed with fighters present.
            if (fighters.isEmpty() || --node.cooldown > 0) {
                continue;
            }
            // Randomized refire delay.
            node.cooldown = 90 + random.nextInt(40);
            fire(node, boss, fighters.get(random.nextInt(fighters.size())));
        }
        // Runs even when every node is offline, so glitches that are already open still get
        // restored.
        tickGlitches();
        if (live == 0 || fighters.isEmpty()) {
            return;
        }
        // The more nodes are online, the sooner the next glitch opens.
        if (--glitchCooldown <= 0) {
            // With 1, 2, 3 or 4 live nodes the delay is 125, 110, 95 or 80 ticks.
            glitchCooldown = 140 - live * 15;
            glitchUnder(fighters.get(random.nextInt(fighters.size())));
        }
    }

    private void fire(Node node, AbstractLegendBoss boss, ServerPlayer target) {
        Vec3 mouth = Vec3.atCenterOf(node.core).add(0.0, 1.2, 0.0);
        // Aims at mid-body rather than at the feet.
        Vec3 aim = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
        SmallFireball bolt = new SmallFireball(level, mouth.x, mouth.y, mouth.z,
                aim.subtract(mouth));
        bolt.setOwner(boss); // the shot counts as the boss's
        level.addFreshEntity(bolt);
        level.sendParticles(RED, mouth.x, mouth.y, mouth.z, 8, 0.2, 0.2, 0.2, 0.0);
        level.playSound(null, node.core, SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 1.0F, 0.7F);
    }

    /**
     * Starts a 3×3 glitch in the floor under one player.
     */
    private void glitchUnder(ServerPlayer player) {
        // Uses the arena floor height, so a jumping or falling player still glitches the floor
        // beneath them.
        BlockPos under = BlockPos.containing(player.getX(), center.getY(), player.getZ());
        List<BlockPos> tiles = new ArrayList<>();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos pos = under.offset(dx, 0, dz);
                // Only tiles inside the arena floor.
                if (MonumentLayout.horizontalDistance(center, Vec3.atCenterOf(pos)) < 19.5) {
                    tiles.add(pos);
                }
            }
        }
        // A player at or past the rim yields no tiles. The cooldown was already reset, so no
        // glitch opens this round.
        if (tiles.isEmpty()) {
            return;
        }
        glitches.add(new Glitch(tiles));
        level.playSound(null, under.above(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 1.2F, 1.8F);
    }

    private void tickGlitches() {
        Iterator<Glitch> it = glitches.iterator();
        while (it.hasNext()) {
            Glitch glitch = it.next();
            // Post-increment: the first pass sees age 0.
            int age = glitch.age++;
            if (age < GLITCH_WARNING) {
                // The warning flicker.
                if (age % 6 == 0) {
                    BlockState flicker = (age / 6) % 2 == 0
                            ? Blocks.MAGENTA_STAINED_GLASS.defaultBlockState()
                            : Blocks.CRYING_OBSIDIAN.defaultBlockState();
                    for (BlockPos p : glitch.tiles) {
                        fixed(p, flicker, true);
                    }
                }
            } else if (age == GLITCH_WARNING) {
                for (BlockPos p : glitch.tiles) {
                    fixed(p.below(), Blocks.AIR.defaultBlockState(), true);
                    fixed(p, Blocks.AIR.defaultBlockState(), true);
                    level.sendParticles(RED, p.getX() + 0.5, p.getY() + 0.9, p.getZ() + 0.5, 4, 0.3, 0.1, 0.3, 0.0);
                }
                level.playSound(null, glitch.tiles.get(0), SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 1.2F, 0.6F);
            } else if (age >= GLITCH_WARNING + GLITCH_OPEN) {
                // Restores the lower layer before the surface tiles, the same order end() uses.
                List<BlockPos> order = new ArrayList<>();
                for (BlockPos p : glitch.tiles) {
                    order.add(p.below());
                }
                order.addAll(glitch.tiles);
                restore(order);
                it.remove();
            }
        }
    }

    private void takeOffline(Node node) {
        node.online = false;
        // Restore the torch, the core and the pillar.
        restore(List.of(node.core.above(), node.core, node.core.below()));
        Vec3 at = Vec3.atCenterOf(node.core);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y, at.z, 20, 0.3, 0.5, 0.3, 0.02);
        level.sendParticles(RED, at.x, at.y, at.z, 30, 0.5, 0.5, 0.5, 0.0);
        level.playSound(null, node.core, SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 2.0F, 0.6F);
        // Counted after this node is marked offline, so it is not included.
        long left = nodes.stream().filter(n -> n.online).count();
        if (left > 0L) {
            tell("entity_303.node", ChatFormatting.RED, left);
        } else {
            tell("entity_303.broken", ChatFormatting.RED);
        }
    }

    @Override
    public void end() {
        // Put back every open glitch before the domain's own cleanup.
        for (Glitch glitch : glitches) {
            List<BlockPos> order = new ArrayList<>();
            for (BlockPos p : glitch.tiles) {
                order.add(p.below());
            }
            order.addAll(glitch.tiles);
            restore(order);
        }
        glitches.clear();
        super.end();
    }
}
