// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.material;

// A map colour: its id and RGB value.
public class MapColor {
    public final int f_283805_, f_283871_; // id, col
    private MapColor(int id, int col) { f_283805_ = id; f_283871_ = col; }

    public static final MapColor f_283906_ = new MapColor(6, 0xA7A7A7); // METAL
    public static final MapColor f_283947_ = new MapColor(11, 0x707070); // STONE
    public static final MapColor f_283825_ = new MapColor(13, 0x8F7748); // WOOD
    public static final MapColor f_283875_ = new MapColor(59, 0x646464); // DEEPSLATE
    public static final MapColor f_283927_ = new MapColor(29, 0x191919); // COLOR_BLACK
    public static final MapColor f_283889_ = new MapColor(24, 0x7F3FB2); // COLOR_PURPLE
    public static final MapColor f_283913_ = new MapColor(28, 0x993333); // COLOR_RED
    public static final MapColor f_283869_ = new MapColor(17, 0x6699D8); // COLOR_LIGHT_BLUE
    public static final MapColor f_283832_ = new MapColor(23, 0x4C7F99); // COLOR_CYAN
    public static final MapColor f_283942_ = new MapColor(14, 0xFFFCF5); // QUARTZ
    public static final MapColor f_283818_ = new MapColor(21, 0x4C4C4C); // COLOR_GRAY
}
