// Stand-in for Minecraft's goal selector: runs goals by priority, one owner per control flag.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class GoalSelector {
    private final List<WrappedGoal> availableGoals = new ArrayList<>();
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private final EnumSet<Goal.Flag> disabledFlags = EnumSet.noneOf(Goal.Flag.class);

    public GoalSelector() {}

    /**
     * Goals go in a plain list, so adding one goal twice keeps two wrappers; Minecraft keeps a set
     * and ignores the repeat.
     */
    public void addGoal(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }

    public void removeAllGoals(Predicate<Goal> filter) {
        for (WrappedGoal w : new ArrayList<>(availableGoals)) {
            if (filter.test(w.getGoal())) {
                if (w.isRunning()) w.stop();
                availableGoals.remove(w);
            }
        }
        lockedFlags.values().removeIf(w -> !availableGoals.contains(w));
    }

    public void removeGoal(Goal goal) {
        for (WrappedGoal w : new ArrayList<>(availableGoals)) {
            if (w.getGoal() == goal) {
                if (w.isRunning()) w.stop();
                availableGoals.remove(w);
            }
        }
        lockedFlags.values().removeIf(w -> !availableGoals.contains(w));
    }

    public void disableControlFlag(Goal.Flag flag) { disabledFlags.add(flag); }

    public void enableControlFlag(Goal.Flag flag) { disabledFlags.remove(flag); }

    private boolean usesDisabledFlag(WrappedGoal w) {
        for (Goal.Flag f : w.getFlags()) if (disabledFlags.contains(f)) return true;
        return false;
    }

    private boolean canReplaceAll(WrappedGoal w) {
        for (Goal.Flag f : w.getFlags()) {
            WrappedGoal holder = lockedFlags.get(f);
            if (holder != null && holder != w && !holder.canBeReplacedBy(w)) return false;
        }
        return true;
    }

    /** Stops goals that can no longer run, starts the best usable ones, then ticks all running goals. */
    public void tick() {
        for (WrappedGoal w : new ArrayList<>(availableGoals)) {
            if (w.isRunning() && (usesDisabledFlag(w) || !w.canContinueToUse())) {
                w.stop();
            }
        }
        lockedFlags.values().removeIf(w -> !w.isRunning());
        List<WrappedGoal> sorted = new ArrayList<>(availableGoals);
        // Minecraft starts goals in insertion order; this stub sorts by priority first, so lower
        // numbers claim flags first within a tick.
        sorted.sort((a, b) -> Integer.compare(a.getPriority(), b.getPriority()));
        for (WrappedGoal w : sorted) {
            if (w.isRunning() || usesDisabledFlag(w) || !canReplaceAll(w) || !w.canUse()) continue;
            for (Goal.Flag f : w.getFlags()) {
                WrappedGoal old = lockedFlags.get(f);
                if (old != null && old != w) old.stop();
                lockedFlags.put(f, w);
            }
            w.start();
        }
        lockedFlags.values().removeIf(w -> !w.isRunning());
        tickRunningGoals(true);
    }

    /** Ticks the running goals: all of them, or only those that ask for an update every tick. */
    public void tickRunningGoals(boolean tickAll) {
        for (WrappedGoal w : new ArrayList<>(availableGoals)) {
            if (w.isRunning() && (tickAll || w.requiresUpdateEveryTick())) w.tick();
        }
    }
}
