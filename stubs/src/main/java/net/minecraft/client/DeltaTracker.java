// Stand-in for the frame timer view: partial tick of game time and real time.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = fixed(0.0F);
    DeltaTracker ONE = fixed(1.0F);

    float getGameTimeDeltaTicks();

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getRealtimeDeltaTicks();

    /** A tracker that always reports the given partial tick (a frame at a fixed point between ticks). */
    static DeltaTracker fixed(float partialTick) {
        return new DeltaTracker() {
            @Override public float getGameTimeDeltaTicks() { return partialTick; }
            @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) { return partialTick; }
            @Override public float getRealtimeDeltaTicks() { return partialTick; }
        };
    }
}
