// Stand-in for Minecraft's MapColor: plain, written from this mod's calls.
package net.minecraft.world.level.material;

public class MapColor {
    /**
     * Every color here has color value 0, unlike Minecraft's map colors, which each carry their
     * own RGB value.
     */
    public static final MapColor f_283757_ = new MapColor(1, 0);
    public static final MapColor f_283811_ = new MapColor(2, 0);
    public static final MapColor f_283821_ = new MapColor(3, 0);
    public static final MapColor f_283825_ = new MapColor(4, 0);
    public static final MapColor f_283828_ = new MapColor(5, 0);
    public static final MapColor f_283869_ = new MapColor(6, 0);
    public static final MapColor f_283889_ = new MapColor(7, 0);
    public static final MapColor f_283906_ = new MapColor(8, 0);
    public static final MapColor f_283913_ = new MapColor(9, 0);
    public static final MapColor f_283927_ = new MapColor(10, 0);
    public static final MapColor f_283942_ = new MapColor(11, 0);

    /** id */
    public final int f_283805_;
    /** col */
    public final int f_283871_;

    private MapColor(int id, int color) {
        this.f_283805_ = id;
        this.f_283871_ = color;
    }
}
