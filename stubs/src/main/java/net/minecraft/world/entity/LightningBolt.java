// Stand-in for Minecraft's lightning bolt: strikes entities around it once unless visual only, then fades.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Strikes each living entity in the box around it at most once while its life counter is
 * non-negative, and, unlike Minecraft, lights no fire and plays no thunder sound.
 */
public class LightningBolt extends Entity {
    private int life = 2;
    private int flashes;
    private boolean visualOnly;
    private float damage = 5.0F;
    @Nullable
    private ServerPlayer cause;
    private final Set<Entity> hitEntities = new HashSet<>();

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
        this.flashes = random.nextInt(3) + 1;
    }

    public void setVisualOnly(boolean visualOnly) { this.visualOnly = visualOnly; }

    /**
     * Always null here, unlike Minecraft, where setCause sets it.
     */
    @Nullable
    public ServerPlayer getCause() { return cause; }

    public float getDamage() { return damage; }

    @Override
    public void tick() {
        super.tick();
        life--;
        if (life < 0) {
            if (flashes == 0) {
                discard();
            } else if (life < -random.nextInt(10)) {
                flashes--;
                life = 1;
            }
        }
        if (life >= 0 && !visualOnly && level() instanceof ServerLevel server) {
            AABB box = new AABB(getX() - 3.0, getY() - 3.0, getZ() - 3.0, getX() + 3.0, getY() + 6.0 + 3.0, getZ() + 3.0);
            List<Entity> list = server.getEntities(this, box, Entity::isAlive);
            for (Entity e : list) {
                if (hitEntities.add(e)) e.thunderHit(server, this);
            }
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}
}
