// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/** Bakes model layers: the vanilla player layers plus those registered through EntityRenderersEvent.RegisterLayerDefinitions. */
public class EntityModelSet {
    private static final Map<ModelLayerLocation, Supplier<LayerDefinition>> LAYERS = new HashMap<>();
    static {
        LAYERS.put(ModelLayers.f_171162_, () -> playerLayer());
        // The slim layer gets the wide parts; Minecraft's slim arms sit at y 2.5.
        LAYERS.put(ModelLayers.f_171166_, () -> playerLayer());
    }

    /** Stand-in host: a layer definition made known (RegisterLayerDefinitions does this). */
    public static void register(ModelLayerLocation layer, Supplier<LayerDefinition> definition) { LAYERS.put(layer, definition); }

    /** bakeLayer */
    public ModelPart m_171103_(ModelLayerLocation layer) {
        Supplier<LayerDefinition> def = LAYERS.get(layer);
        if (def == null) throw new IllegalArgumentException("No model for layer " + layer);
        return def.get().m_171564_();
    }

    /** The humanoid player parts (boxes left out: nothing is drawn). */
    private static LayerDefinition playerLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        String[] parts = {"head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg",
                "ear", "cloak", "left_sleeve", "right_sleeve", "left_pants", "right_pants", "jacket"};
        float[][] at = {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {-5, 2, 0}, {5, 2, 0}, {-1.9F, 12, 0}, {1.9F, 12, 0},
                {0, 0, 0}, {0, 0, 0}, {5, 2, 0}, {-5, 2, 0}, {1.9F, 12, 0}, {-1.9F, 12, 0}, {0, 0, 0}};
        for (int i = 0; i < parts.length; i++) root.m_171599_(parts[i], CubeListBuilder.m_171558_(), PartPose.m_171419_(at[i][0], at[i][1], at[i][2]));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }
}
