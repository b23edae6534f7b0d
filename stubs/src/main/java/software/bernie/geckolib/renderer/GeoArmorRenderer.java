// Stand-in for GeckoLib: only the members this mod calls.
package software.bernie.geckolib.renderer;

public class GeoArmorRenderer<T extends net.minecraft.world.item.Item & software.bernie.geckolib.core.animatable.GeoAnimatable> extends net.minecraft.client.model.HumanoidModel<net.minecraft.world.entity.LivingEntity> implements software.bernie.geckolib.renderer.GeoRenderer<T> {
}
