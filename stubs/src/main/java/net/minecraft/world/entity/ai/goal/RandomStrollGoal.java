// Stand-in for Minecraft's random stroll goal: walks to a random nearby spot now and then.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class RandomStrollGoal extends Goal {
    protected final PathfinderMob mob;
    protected final double speedModifier;
    protected int interval;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;

    public RandomStrollGoal(PathfinderMob mob, double speed) { this(mob, speed, 120); }

    public RandomStrollGoal(PathfinderMob mob, double speed, int interval) {
        this.mob = mob;
        this.speedModifier = speed;
        this.interval = interval;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (mob.isVehicle() || mob.getRandom().nextInt(reducedTickDelay(interval)) != 0) return false;
        Vec3 pos = getPosition();
        if (pos == null) return false;
        wantedX = pos.x;
        wantedY = pos.y;
        wantedZ = pos.z;
        return true;
    }

    @Nullable
    protected Vec3 getPosition() {
        // Minecraft picks a reachable spot and may find none; this stub always returns an
        // unchecked point 3 to 10 blocks away.
        double angle = mob.getRandom().nextDouble() * Math.PI * 2.0;
        double dist = 3.0 + mob.getRandom().nextDouble() * 7.0;
        return mob.position().add(Math.cos(angle) * dist, 0.0, Math.sin(angle) * dist);
    }

    @Override
    public boolean canContinueToUse() { return !mob.getNavigation().isDone() && !mob.isVehicle(); }

    @Override
    public void start() { mob.getNavigation().moveTo(wantedX, wantedY, wantedZ, speedModifier); }

    @Override
    public void stop() {
        mob.getNavigation().stop();
        super.stop();
    }
}
