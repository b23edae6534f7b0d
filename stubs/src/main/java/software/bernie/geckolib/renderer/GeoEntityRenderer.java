// Stand-in for GeckoLib: only the members this mod calls.
package software.bernie.geckolib.renderer;

public class GeoEntityRenderer<T extends net.minecraft.world.entity.Entity & software.bernie.geckolib.core.animatable.GeoAnimatable> extends net.minecraft.client.renderer.entity.EntityRenderer<T> implements software.bernie.geckolib.renderer.GeoRenderer<T> {
}
