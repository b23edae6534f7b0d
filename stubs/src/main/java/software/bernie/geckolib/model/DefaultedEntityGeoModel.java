// Stand-in for GeckoLib: only the members this mod calls.
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;

public class DefaultedEntityGeoModel<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> extends software.bernie.geckolib.model.DefaultedGeoModel<T> {
    /**
     * Unused here; GeckoLib then turns the "head" bone.
     */
    private final boolean turnsHead;

    public DefaultedEntityGeoModel(ResourceLocation assetSubpath) { this(assetSubpath, false); }
    public DefaultedEntityGeoModel(ResourceLocation assetSubpath, boolean turnsHead) { super(assetSubpath); this.turnsHead = turnsHead; }
    @Override protected String subtype() { return "entity"; }
}
