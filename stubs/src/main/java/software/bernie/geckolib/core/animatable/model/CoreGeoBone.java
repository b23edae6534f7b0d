// Stand-in for GeckoLib: only the members this mod calls.
package software.bernie.geckolib.core.animatable.model;

public interface CoreGeoBone {
    String getName();
    float getRotX();
    float getRotY();
    void setRotX(float rotX);
    void setRotY(float rotY);
}
