// Stand-in for Minecraft's explosion: picks blocks and entities in a sphere, posts
// ExplosionEvent.Detonate with both lists, damages and pushes entities, then removes blocks.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();
    private final Map<Player, Vec3> hitPlayers = new HashMap<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean fire, BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.fire = fire;
        this.blockInteraction = blockInteraction;
    }

    /** Works out the blocks and entities hit, posts Detonate, then damages and pushes the entities left in its list. */
    public void explode() {
        Set<BlockPos> blocks = new LinkedHashSet<>();
        int r = (int) Math.ceil(radius);
        Vec3 center = center();
        // Unlike Minecraft, which casts rays whose strength wears down through each block they
        // pass, this stub tests each block in the sphere on its own, so nearer blocks never shield
        // farther ones.
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos pos = BlockPos.containing(x + dx, y + dy, z + dz);
                    double dist = Vec3.atCenterOf(pos).distanceTo(center);
                    if (dist > radius) continue;
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir()) continue;
                    // Strength left at this distance against the block's resistance.
                    double strength = radius * (1.0 - dist / radius) * (0.7 + level.random.nextFloat() * 0.6);
                    if (strength > (state.getBlock().getExplosionResistance() + 0.3) * 0.3) blocks.add(pos);
                }
            }
        }
        toBlow.addAll(blocks);

        double reach = radius * 2.0;
        AABB box = new AABB(x - reach - 1, y - reach - 1, z - reach - 1, x + reach + 1, y + reach + 1, z + reach + 1);
        List<Entity> entities = level.getEntities(source, box);
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, toBlow, entities));

        for (Entity entity : entities) {
            if (entity.isRemoved() || entity.ignoreExplosion(this)) continue;
            double dist = Math.sqrt(entity.distanceToSqr(center)) / reach;
            if (dist > 1.0) continue;
            Vec3 dir = entity.position().add(0, entity.getEyeHeight(), 0).subtract(center);
            if (dir.lengthSqr() < 1.0E-8) dir = new Vec3(0, 1, 0);
            dir = dir.normalize();
            double impact = 1.0 - dist;
            // No exposure factor here: the game scales impact by the share of the entity the blast
            // can see through blocks, so walls cut neither damage nor push in this stub.
            float damage = (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0);
            entity.hurt(level.damageSources().explosion(source, getIndirectSourceEntity()), damage);
            Vec3 push = dir.scale(impact);
            entity.setDeltaMovement(entity.getDeltaMovement().add(push));
            if (entity instanceof Player player && !player.isSpectator() && !(player.isCreative() && player.getAbilities().flying)) {
                hitPlayers.put(player, push);
            }
        }
    }

    /** Removes the blocks in the list when the explosion breaks blocks; sets fire when asked. */
    public void finalizeExplosion(boolean spawnParticles) {
        // TRIGGER_BLOCK and DESTROY_WITH_DECAY remove blocks just like DESTROY here, with no
        // drops; in Minecraft TRIGGER_BLOCK leaves ordinary blocks standing.
        if (blockInteraction != BlockInteraction.KEEP) {
            for (BlockPos pos : toBlow) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
        if (fire) {
            for (BlockPos pos : toBlow) {
                if (level.random.nextInt(3) == 0 && level.getBlockState(pos).isAir() && !level.getBlockState(pos.below()).isAir()) {
                    level.setBlock(pos, Blocks.FIRE.defaultBlockState(), 3);
                }
            }
        }
    }

    public Vec3 center() { return new Vec3(x, y, z); }

    public float radius() { return radius; }

    public Level level() { return level; }

    public List<BlockPos> getToBlow() { return toBlow; }

    public Map<Player, Vec3> getHitPlayers() { return hitPlayers; }

    /** The living entity the explosion is credited to: its source, or the living owner of a projectile that is. */
    public LivingEntity getIndirectSourceEntity() {
        if (source instanceof LivingEntity living) return living;
        return source instanceof Projectile projectile && projectile.getOwner() instanceof LivingEntity owner ? owner : null;
    }

    public enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK }
}
