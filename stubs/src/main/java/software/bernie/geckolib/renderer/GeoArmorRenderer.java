// Stand-in for GeckoLib: only the members this mod calls.
package software.bernie.geckolib.renderer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** Armour drawn from a GeckoLib model; it stands in for the humanoid armour model. */
public class GeoArmorRenderer<T extends net.minecraft.world.item.Item & software.bernie.geckolib.core.animatable.GeoAnimatable> extends net.minecraft.client.model.HumanoidModel<net.minecraft.world.entity.LivingEntity> implements software.bernie.geckolib.renderer.GeoRenderer<T> {
    protected final GeoModel<T> model;
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected Entity currentEntity;
    protected ItemStack currentStack;
    protected EquipmentSlot currentSlot;
    protected HumanoidModel<?> baseModel;

    public GeoArmorRenderer(GeoModel<T> model) { super(new EntityModelSet().m_171103_(ModelLayers.f_171162_)); this.model = model; }

    @Override public GeoModel<T> getGeoModel() { return model; }
    public GeoArmorRenderer<T> addRenderLayer(GeoRenderLayer<T> renderLayer) { renderLayers.add(renderLayer); return this; }
    /** prepForRender: who wears which piece in which slot, over which vanilla model. */
    public void prepForRender(Entity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> baseModel) {
        this.currentEntity = entity; this.currentStack = stack; this.currentSlot = slot; this.baseModel = baseModel;
    }
}
