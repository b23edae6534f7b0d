// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class PoiTypes {
    public static final ResourceKey<PoiType> f_218061_ = key("meeting");   // MEETING: the village bell

    private static ResourceKey<PoiType> key(String id) {
        return ResourceKey.m_135785_(ResourceKey.m_135788_(new ResourceLocation("point_of_interest_type")), new ResourceLocation(id));
    }
}
