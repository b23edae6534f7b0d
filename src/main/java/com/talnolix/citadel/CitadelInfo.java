/*
 * Answers read-only ownership questions from the shared registry that CitadelData.get returns.
 * Lookups for a single region use peek, so asking about an unknown region adds no entry, and a
 * missing or unclaimed holding gives an empty string.
 */
package com.talnolix.citadel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Read-only citadel facts, served from the saved registry.
 */
public final class CitadelInfo {

    private CitadelInfo() {}

    /** Regions this player owns. */
    public static List<String> ownedBy(ServerPlayer sp) {
        // Leaves the ownership test for each holding to Citadels.isOwner. Regions come back in the
        // registry's insertion order, and the list is empty if the player owns none.
        List<String> out = new ArrayList<>();
        CitadelData d = CitadelData.get(sp.f_8924_);
        d.holdings.forEach((region, h) -> {
            if (Citadels.isOwner(sp, h)) {
                out.add(region);
            }
        });
        return out;
    }

    /** The holder as "type:id". Empty = unclaimed. */
    public static String holder(MinecraftServer server, String region) {
        CitadelData.Holding h = CitadelData.get(server).peek(region);
        // For example, ownerType "team" and ownerId "red" give "team:red".
        return h != null && h.claimed() ? h.ownerType + ":" + h.ownerId : "";
    }

    /** Display name of the holder. Empty = unclaimed. */
    public static String holderName(MinecraftServer server, String region) {
        CitadelData.Holding h = CitadelData.get(server).peek(region);
        return h != null && h.claimed() ? h.ownerName : "";
    }

    /** Every claimed region. */
    public static List<String> claimedRegions(MinecraftServer server) {
        List<String> out = new ArrayList<>();
        // This goes through every stored holding, including unclaimed ones that of created, and
        // keeps only those where claimed() is true.
        CitadelData.get(server).holdings.forEach((region, h) -> {
            if (h.claimed()) {
                out.add(region);
            }
        });
        return out;
    }
}
