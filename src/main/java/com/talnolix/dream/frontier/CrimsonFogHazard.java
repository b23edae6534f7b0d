package com.talnolix.dream.frontier;

import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.RegionHazard;

/**
 * The crimson fog. Every forty ticks a player outside camp who does not wear the
 * Ravenbound set is warned about the fog once; entering camp resets the warning.
 */
public final class CrimsonFogHazard implements RegionHazard {

    /** Players who have already been warned since they last stood in camp. */
    private final java.util.Set<java.util.UUID> warned = new java.util.HashSet<>();

    /** Whether a player can see through the fog, i.e. wears the Ravenbound set. */
    public static boolean sees(net.minecraft.world.entity.player.Player p) {
        return com.talnolix.forge.FallenSet.RAVENBOUND.worn(p);
    }

    /** Checked every forty ticks, only inside frontier regions. */
    @Override public void tick(net.minecraft.server.level.ServerPlayer player, Region Region) {
        // Checks run only on ticks divisible by forty, so a player entering the fog can go up to
        // forty ticks before the check.
        if (player.f_19797_ % 40 != 0) return;
        if (!(Region instanceof FrontierRegion r)) return;
        // Standing in camp re-arms the warning, so the next trip out warns again.
        if (r.inCamp(player.m_20185_(), player.m_20189_())) { warned.remove(player.m_20148_()); return; }
        // The warning is sent only when add succeeds, so a player who stays out of camp hears it
        // once; the set is cleared by entering camp or by forget.
        if (!sees(player) && warned.add(player.m_20148_())) {
            com.talnolix.spell.Spell.say(player, "dream.shadowslave.ravenheart.fog");
        }
    }

    /** Forgets the warning, so the player is warned again next time. */
    @Override public void forget(net.minecraft.server.level.ServerPlayer player) {
        warned.remove(player.m_20148_());
    }
}
