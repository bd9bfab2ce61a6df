// Stand-in for Minecraft's map colours: an id and an RGB value.
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor STONE = new MapColor(11, 0x707070);
    public static final MapColor FIRE = new MapColor(4, 0xFF0000);
    public static final MapColor COLOR_BROWN = new MapColor(26, 0x664C33);
    public final int id;
    public final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }
}
