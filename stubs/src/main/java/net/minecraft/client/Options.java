// Stand-in for the client options: the values the mod reads, plus the registered key mappings.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class Options {
    public boolean hideGui;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>("options.screenEffectScale", 1.0D);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>("options.particles", ParticleStatus.ALL);
    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", 70);
    private final List<KeyMapping> keyMappings = new ArrayList<>();

    public CameraType getCameraType() { return cameraType; }

    public void setCameraType(CameraType type) {
        this.cameraType = type;
    }

    public OptionInstance<Double> screenEffectScale() { return screenEffectScale; }
    public OptionInstance<ParticleStatus> particles() { return particles; }
    public OptionInstance<Integer> fov() { return fov; }

    /** Key mappings registered through RegisterKeyMappingsEvent, in order. */
    public List<KeyMapping> keyMappings() { return keyMappings; }
}
