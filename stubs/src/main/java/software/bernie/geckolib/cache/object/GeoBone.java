// Stand-in for GeckoLib: only the members this mod calls.
package software.bernie.geckolib.cache.object;

/** A bone of a loaded geo model: a name and a rotation (radians). */
public class GeoBone implements software.bernie.geckolib.core.animatable.model.CoreGeoBone {
    private final String name;
    private float rotX, rotY;

    public GeoBone(String name) { this.name = name; }
    @Override public String getName() { return name; }
    @Override public float getRotX() { return rotX; }
    @Override public float getRotY() { return rotY; }
    @Override public void setRotX(float rotX) { this.rotX = rotX; }
    @Override public void setRotY(float rotY) { this.rotY = rotY; }
}
