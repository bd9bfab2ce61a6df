// Stand-in for Minecraft's block sound sets.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public class SoundType {
    public static final SoundType STONE = new SoundType(1.0F, 1.0F, SoundEvents.STONE_BREAK, SoundEvents.STONE_PLACE, SoundEvents.STONE_HIT);
    /**
     * Reuses the stone break, place and hit sounds, while the game's basalt set has its own basalt
     * sounds.
     */
    public static final SoundType BASALT = new SoundType(1.0F, 1.0F, SoundEvents.STONE_BREAK, SoundEvents.STONE_PLACE, SoundEvents.STONE_HIT);
    public final float volume;
    public final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent placeSound, SoundEvent hitSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
    }

    public float getVolume() { return volume; }

    public float getPitch() { return pitch; }

    public SoundEvent getBreakSound() { return breakSound; }

    public SoundEvent getPlaceSound() { return placeSound; }

    public SoundEvent getHitSound() { return hitSound; }
}
