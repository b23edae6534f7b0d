// Stand-in for GeckoLib: only the members this mod calls.
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;

public class DefaultedItemGeoModel<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> extends software.bernie.geckolib.model.DefaultedGeoModel<T> {
    public DefaultedItemGeoModel(ResourceLocation assetSubpath) { super(assetSubpath); }
    @Override protected String subtype() { return "item"; }
}
