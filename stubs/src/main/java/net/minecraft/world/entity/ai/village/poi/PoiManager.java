// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.village.poi;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

/** The level's points of interest by position. */
public class PoiManager {
    private final Map<BlockPos, Holder<PoiType>> records = new HashMap<>();

    public void m_217919_(BlockPos pos, Holder<PoiType> type) { this.records.put(pos.m_7949_(), type); } // add
    public void m_27079_(BlockPos pos) { this.records.remove(pos); }                                    // remove

    public boolean m_217874_(ResourceKey<PoiType> type, BlockPos pos) {                                 // existsAtPosition
        Holder<PoiType> h = this.records.get(pos);
        return h != null && h.m_203565_(type);
    }

    /** The positions within distance of the centre whose type and position pass the filters. */
    public Stream<BlockPos> m_27138_(Predicate<Holder<PoiType>> type, Predicate<BlockPos> pos, BlockPos center, int distance, Occupancy occupancy) { // findAll
        double max = (double) distance * distance;
        // Order follows the hash map, not chunk sections as in Minecraft.
        return this.records.entrySet().stream()
            .filter(e -> e.getKey().m_123331_(center) <= max && type.test(e.getValue()) && pos.test(e.getKey()))
            .map(Map.Entry::getKey);
    }

    public enum Occupancy {
        ANY;
    }
}
