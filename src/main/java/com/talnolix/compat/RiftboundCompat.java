/*
 * Asks Riftbound, by reflection, whether a player holds a realm's gate and whether they may enter
 * a realm. resolve looks up GateAspects.holds and FrontRules.mayEnter once. linkedRealm scans
 * Regions.ALL for regions whose class is under the rift package and returns the first one the
 * player holds, while mayEnter calls Riftbound directly. A failed lookup sets broken and turns
 * both off for the rest of the run; a failed call only skips that region or answers false.
 */
package com.talnolix.compat;

import com.talnolix.TalnoLix;
import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.Regions;

import java.lang.reflect.Method;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Reads Riftbound's realm gates by reflection. Realms are recognised by their
 * class package, not their id path.
 */
public final class RiftboundCompat {

    private static final String MOD_ID = "ssriftbound";

    private static Boolean loaded;
    private static Method holds;
    private static Method mayEnter;
    private static boolean broken;

    public static boolean loaded() {
        // loaded becomes true without any mod check, so this returns false only after a failed
        // lookup.
        if (loaded == null) loaded = true;
        return loaded && !broken;
    }

    private static boolean isRealm(Region r) {
        return r.getClass().getName().startsWith("com.talnolix.rift.");
    }

    private static boolean resolve() {
        // Returns early once holds is set. After a failed lookup, loaded() is false, so callers
        // stop before reaching this again.
        if (holds != null) return true;
        try {
            Class<?> region = Class.forName("com.talnolix.rift.dream.front.FrontRegion");
            holds = Class.forName("com.talnolix.rift.dream.front.GateAspects")
                    .getMethod("holds", ServerPlayer.class, region);
            mayEnter = Class.forName("com.talnolix.rift.dream.front.FrontRules")
                    .getMethod("mayEnter", ServerPlayer.class, region);
            return true;
        } catch (ReflectiveOperationException | LinkageError e) {
            broken = true;
            TalnoLix.LOGGER.warn(
                    "Shadow Slave: Riftbound is installed but its realm links couldn't be found; linked-realm Dream Walking is off", e);
            return false;
        }
    }

    /** The Riftbound realm whose gate this player holds, or null. */
    @Nullable
    public static Region linkedRealm(ServerPlayer sp) {
        if (!loaded() || !resolve()) return null;
        // Regions are checked in Regions.ALL order, and the first one held wins.
        for (Region r : Regions.ALL) {
            if (!isRealm(r)) continue;
            try {
                if ((boolean) holds.invoke(null, sp, r)) return r;
            } catch (ReflectiveOperationException | RuntimeException e) {
                // A failed check for one region is logged at debug level, and the scan moves on to
                // the next region.
                TalnoLix.LOGGER.debug("Riftbound link check failed for {}", r.id(), e);
            }
        }
        return null;
    }

    /** Whether Riftbound lets this player enter the realm; false if it can't be asked. */
    public static boolean mayEnter(ServerPlayer sp, Region realm) {
        if (!loaded() || !resolve()) return false;
        try {
            // A region that isn't a FrontRegion makes invoke throw IllegalArgumentException, which
            // is caught below and yields false.
            return (boolean) mayEnter.invoke(null, sp, realm);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    private RiftboundCompat() {
    }
}
