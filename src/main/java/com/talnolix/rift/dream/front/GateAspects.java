package com.talnolix.rift.dream.front;

import com.talnolix.aspect.Aspects;
import com.talnolix.rift.RiftConfig;
import com.talnolix.rift.aspect.RiftAspect;
import com.talnolix.rift.monarch.Monarch;
import com.talnolix.rift.souls.Souls;
import com.talnolix.soul.SoulDataHelper;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Which Aspects are linked to each front region. A region with several linked Aspects accepts any of them.
 */
public final class GateAspects {
    private GateAspects() {}

    /** The reliquary's Aspect — the Ember Heart. */
    public static final ResourceLocation RELIQUARY = Aspects.EMBER_HEART;

    /**
     * Built on the first call to of() rather than at class load, so the Aspect ids from Souls and
     * Monarch are read only once a lookup happens. No lock is taken, so two racing first calls may
     * each build a map; both are equal.
     */
    private static Map<FrontRegion, List<ResourceLocation>> map;

    /**
     * Returns the Aspects linked to a region, or an empty list for a region with no entry. A
     * region absent from the map therefore never opens by Aspect.
     */
    public static List<ResourceLocation> of(FrontRegion r) {
        if (map == null) {
            map = Map.ofEntries(
                    Map.entry(FrontRegion.CRUSADE,   List.of(Aspects.IRON_OATH)),
                    Map.entry(FrontRegion.HIVE,      List.of(Aspects.FRENZY_HERALD)),
                    Map.entry(FrontRegion.RIFT,      List.of(RiftAspect.ID, Aspects.SINGULARITY)),
                    Map.entry(FrontRegion.WILDHUNT,  List.of(Aspects.BEAST_SPEAKER)),
                    Map.entry(FrontRegion.WORMWOOD,  List.of(Aspects.BLOOD_WEAVER)),
                    Map.entry(FrontRegion.SCHOOL,    List.of(Aspects.MEMORY_CRAFTER)),
                    Map.entry(FrontRegion.TOMB,      List.of(Aspects.GRAVECALLER)),
                    Map.entry(FrontRegion.BLIGHT,    List.of(Aspects.SIPHON)),
                    Map.entry(FrontRegion.MIRROR,    List.of(Aspects.MIRROR_PRINCE)),
                    Map.entry(FrontRegion.LIGHT,     List.of(Aspects.LIGHT_BRINGER)),
                    Map.entry(FrontRegion.SHADOW,    List.of(Aspects.SHADOW_SLAVE, Aspects.SHADOW_WALKER)),
                    Map.entry(FrontRegion.DIVINE,    List.of(Aspects.ARGENT_EMPEROR, Aspects.ECLIPSE_SOVEREIGN)),
                    Map.entry(FrontRegion.DEMONIC,   List.of(Aspects.HELLBREAKER, Aspects.VERMILION_EMPEROR)),
                    Map.entry(FrontRegion.ATLANTIS,  List.of(Aspects.TIDECALLER)),
                    Map.entry(FrontRegion.VESPER,    List.of(Aspects.SOUL_REAPER)),
                    // Souls layer: the zone needs the matching Soul's Aspect.
                    Map.entry(FrontRegion.ABYSS,     List.of(Souls.ABYSSWALKER.aspect())),
                    // Monarchs layer: the zone needs the matching Monarch Aspect.
                    Map.entry(FrontRegion.FROST,     List.of(Monarch.FROST.aspect())),
                    Map.entry(FrontRegion.DRAGON,    List.of(Souls.DRAGONSLAYER.aspect())),
                    Map.entry(FrontRegion.WILD,      List.of(Monarch.BEAST.aspect())),
                    Map.entry(FrontRegion.CRYSTAL,   List.of(Aspects.CONDUIT)),
                    Map.entry(FrontRegion.STONE,     List.of(Aspects.CHAIN_WARDEN)),
                    Map.entry(FrontRegion.THRONE,    List.of(Monarch.DESTRUCTION.aspect())),
                    Map.entry(FrontRegion.OASIS,     List.of(Monarch.PLAGUE.aspect())),
                    Map.entry(FrontRegion.CARAPACE,  List.of(Aspects.FRENZY_HERALD)));
        }
        // Map.ofEntries rejects duplicate keys, so each region can appear only once above; the
        // same Aspect may still serve two regions, as FRENZY_HERALD does for HIVE and CARAPACE.
        return map.getOrDefault(r, List.of());
    }

    /** True if the player's Soul is bound to any of {@code linked} Aspects. */
    public static boolean holds(ServerPlayer p, List<ResourceLocation> linked) {
        // No Soul data, or a Soul with no Aspect yet, counts as not holding. An empty linked list
        // always gives false.
        return SoulDataHelper.get(p).map(d -> d.getAspect() != null && linked.contains(d.getAspect())).orElse(false);
    }

    /** True if the player's Soul is bound to any of {@code r}'s Aspects. */
    public static boolean holds(ServerPlayer p, FrontRegion r) {
        return holds(p, of(r));
    }

    /** The gate check: is Aspect gating enabled in the config, and does the player hold this
     * region's Aspect? */
    public static boolean opens(ServerPlayer p, FrontRegion r) {
        // The config flag is checked first, so with gating off the player's Soul data is not read
        // at all.
        return RiftConfig.ASPECT_OPENS_GATES.get() && holds(p, r);
    }
}
