package com.talnolix.lore;

import com.talnolix.dream.DreamDimensions;
import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.Regions;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Maps a loot table (and, for chests, where it was opened) to the lore "areas" whose books it may drop.
 *
 * <p>Other mods add coverage with one line in their own mod init:
 * <code>LoreAreas.addResolver((level, pos, out) -> {...});</code></p>
 *
 * <p>Chests opened without a position get only the table-based areas below.</p>
 */
public final class LoreAreas {

    /** namespace of the Riftbound tables and dimensions. */
    public static final String RIFTBOUND = "ssriftbound";
    public static final String RIFTBOUND_ANY = "ssriftbound:any";

    @FunctionalInterface
    public interface Resolver {
        void addAreas(ServerLevel level, Vec3 origin, Set<String> out);
    }

    private static final List<Resolver> RESOLVERS = new CopyOnWriteArrayList<>();

    private LoreAreas() {
    }

    public static void addResolver(Resolver resolver) {
        RESOLVERS.add(resolver);
    }

    /** Whether Riftbound is treated as loaded; currently always true. */
    private static Boolean riftbound = null;

    public static boolean riftboundLoaded() {
        if (riftbound == null){
            // Set on first call and cached; the result is always true.
            riftbound = true;
        }
        return riftbound;
    }

    /** areas a chest loot table claims; may be empty. */
    public static Set<String> forChest(ResourceLocation table, ServerLevel level, @Nullable Vec3 origin) {
        Set<String> out = new LinkedHashSet<>();
        String path = table.m_135815_();
        // A table "chests/isles/tower" gives folder "isles/tower" and first "isles"; with no
        // slash, ".json" is stripped from the whole name.
        String folder = path.startsWith("chests/") ? path.substring("chests/".length()) : path;
        int slash = folder.indexOf('/');
        String first = slash < 0 ? folder.replace(".json", "") : folder.substring(0, slash);

        // Position-based areas from the registered resolvers.
        if (origin != null) {
            for (Resolver r : RESOLVERS) {
                // Resolvers run in registration order and may add any areas; a throw from one is
                // swallowed so the rest and the loot still go ahead.
                try {
                    r.addAreas(level, origin, out);
                } catch (Throwable ignored) {
                    // a misbehaving resolver must never disturb other resolvers or any loot
                }
            }
        }

        ResourceLocation dimensionId = level.m_46472_().m_135782_();
        boolean riftboundTable = RIFTBOUND.equals(table.m_135827_());
        boolean riftboundDim = RIFTBOUND.equals(dimensionId.m_135827_());

        // In the dream realm, the region at the position supplies the area
        if (level.m_46472_() == DreamDimensions.DREAM_REALM && origin != null) {
            Region region = Regions.at(origin.f_82479_, origin.f_82481_);
            if (region != null) {
                // the region's own id is the area
                out.add(region.id().toString());
            } else if (riftboundLoaded() && ("shadowslave".equals(table.m_135827_()) || riftboundTable)) {
                // no region at the spot: Shadow Slave and Riftbound tables fall back to the Riftbound-wide area
                out.add(RIFTBOUND_ANY);
            }
        }


        // if a riftbound anything is involved, hit any matching
        if (riftboundTable || riftboundDim) {
            out.add(RIFTBOUND_ANY);
        }

        // Shadow Slave tables add an area by their first folder, unless the Riftbound-wide area applies
        if ("shadowslave".equals(table.m_135827_())) {
            String dreamArea = TABLE_FOLDERS.get(first);
            // RIFTBOUND_ANY wins over the folder area, and since this runs after every step that
            // adds it, the check sees all of them.
            if (dreamArea != null && !out.contains(RIFTBOUND_ANY)){
                out.add(dreamArea);
            }
        }

        // only if everything else said no
        if (out.isEmpty()) {
            if (level.m_46472_() == Level.f_46428_) {
                out.add("shadowslave:overworld");
            } else if (level.m_46472_() == Level.f_46429_) {
                out.add("shadowslave:nether");
            } else if (level.m_46472_() == Level.f_46430_) {
                out.add("shadowslave:end");
            }
        }
        return out;
    }

    /** the synthetic area for a boss entity table, "boss:&lt;mod&gt;:&lt;name&gt;". */
    public static Set<String> forEntity(ResourceLocation table) {
        String path = table.m_135815_();
        // Non-entity tables claim no area; "entities/warden" in namespace "x" becomes
        // "boss:x:warden".
        if (!path.startsWith("entities/")) return Set.of();
        return Set.of("boss:" + table.m_135827_() + ":" + path.substring("entities/".length()));
    }

    private static final Map<String, String> TABLE_FOLDERS = Map.of(
            "first_nightmare", "shadowslave:first_nightmare",
            "second_nightmare", "shadowslave:second_nightmare",
            "clan_hall", "shadowslave:spawn_village",
            "shore", "shadowslave:forgotten_shore",
            "steppe", "shadowslave:pale_steppe",
            "bastion", "shadowslave:bastion",
            "isles", "shadowslave:chained_isles");
}
