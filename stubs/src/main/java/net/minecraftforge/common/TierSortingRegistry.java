// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.common;

import java.util.*;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.Tiers;

/** Tool tiers by name, in harvest order (the vanilla ones first). */
public class TierSortingRegistry {
    private static final Map<ResourceLocation, Tier> TIERS = new LinkedHashMap<>();
    private static final List<Tier> SORTED = new ArrayList<>();
    static {
        vanilla("wood", Tiers.WOOD); vanilla("gold", Tiers.GOLD); vanilla("stone", Tiers.STONE);
        vanilla("iron", Tiers.IRON); vanilla("diamond", Tiers.DIAMOND); vanilla("netherite", Tiers.NETHERITE);
    }
    private static void vanilla(String name, Tier tier) { TIERS.put(new ResourceLocation(name), tier); SORTED.add(tier); }

    /** Adds a tier right after the last of the tiers (or names) it comes after that is known. */
    public static synchronized Tier registerTier(Tier tier, ResourceLocation name, List<Object> after, List<Object> before) {
        if (TIERS.containsKey(name)) throw new IllegalStateException("Duplicate tier name " + name);
        int at = SORTED.size();
        // A name not yet registered is skipped here, so the result depends on registration order;
        // Forge instead sorts all tiers by every after and before constraint.
        for (Object o : after) {
            Tier t = o instanceof Tier x ? x : TIERS.get(o instanceof ResourceLocation r ? r : new ResourceLocation(o.toString()));
            int i = SORTED.indexOf(t);
            if (i >= 0) at = i + 1;
        }
        for (Object o : before) {
            Tier t = o instanceof Tier x ? x : TIERS.get(o instanceof ResourceLocation r ? r : new ResourceLocation(o.toString()));
            int i = SORTED.indexOf(t);
            if (i >= 0 && i < at) at = i;
        }
        TIERS.put(name, tier);
        SORTED.add(at, tier);
        return tier;
    }
    public static synchronized List<Tier> getSortedTiers() { return List.copyOf(SORTED); }
    public static synchronized Tier byName(ResourceLocation name) { return TIERS.get(name); }
    public static synchronized ResourceLocation getName(Tier tier) {
        for (Map.Entry<ResourceLocation, Tier> e : TIERS.entrySet()) if (e.getValue() == tier) return e.getKey();
        return null;
    }
    public static synchronized boolean isTierSorted(Tier tier) { return SORTED.contains(tier); }
}
