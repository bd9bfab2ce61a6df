// Stand-in for a GeckoLib item.
package software.bernie.geckolib.animatable;

public interface GeoItem extends GeoAnimatable {
}
