// Stand-in for GeckoLib: only the members this mod calls.
package software.bernie.geckolib.core.object;

/** An ARGB colour. */
public class Color {
    public static final Color WHITE = ofOpaque(0xFFFFFF);
    private final int argbInt;

    public Color(int argbInt) { this.argbInt = argbInt; }
    public static Color ofOpaque(int color) { return new Color(0xFF000000 | color); }
    public static Color ofRGBA(float r, float g, float b, float a) {
        return new Color(((int) (a * 255 + 0.5) & 0xFF) << 24 | ((int) (r * 255 + 0.5) & 0xFF) << 16 | ((int) (g * 255 + 0.5) & 0xFF) << 8 | ((int) (b * 255 + 0.5) & 0xFF));
    }
    public int getColor() { return argbInt; }
}
