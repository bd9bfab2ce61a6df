// Stand-in for the sound engine: nothing is heard; played sounds are kept in order.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();

    public void play(SoundInstance sound) {
        played.add(sound);
    }

    public void stop() {}

    public List<SoundInstance> played() {
        return played;
    }
}
