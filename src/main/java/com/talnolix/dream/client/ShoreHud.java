/*
 * Shows the tide with a countdown to its turn, the shard count with a pointer to the nearest
 * unclaimed shrine, and a notice when sheltered under the flood. The depth test decides the
 * sheltered line, the fog distance and the screen tint, and each of these calls it again on its
 * own. A player counts as under water only when REAL_FLOOD is off, they are outside the sea zone,
 * and ShoreLayout reports their eyes submerged.
 */
package com.talnolix.dream.client;

import com.talnolix.clan.ClanPerks;
import com.talnolix.dream.DreamConfig;
import com.talnolix.dream.ShoreLayout;
import com.talnolix.dream.ShoreShards;
import com.talnolix.memory.Memories;
import com.talnolix.memory.MemoryEntry;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * Shore HUD: the tide and its countdown, shard progress, and the fog and tint
 * while the player is under the flood.
 */
public final class ShoreHud implements RegionHud {

    /** Reads true until the config is loaded. */
    private static boolean realFlood() {
        // Reading the value before the config loads throws IllegalStateException, caught below.
        try {
            return DreamConfig.REAL_FLOOD.get();
        } catch (IllegalStateException notLoadedYet) {
            return true;
        }
    }

    public enum Depth { NONE, SHELTERED, SUBMERGED }

    @Override
    public void lines(LocalPlayer player, List<RegionHud.Line> out) {
        long time = player.m_9236_().m_46468_();
        ShoreLayout.Tide tide = ShoreLayout.tide(time);
        String clock = RegionHuds.clock(ShoreLayout.ticksUntilTurn(time));

        // Any tide other than FLOOD and STIRRING shows the ebb wording.
        switch (tide) {
            case FLOOD -> out.add(new RegionHud.Line(
                    Component.m_237110_("hud.shadowslave.tide.flood", clock), 0xFF6B6B));
            case STIRRING -> out.add(new RegionHud.Line(
                    Component.m_237110_("hud.shadowslave.tide.stirring", clock), 0xF2B35B));
            default -> out.add(new RegionHud.Line(
                    Component.m_237110_("hud.shadowslave.tide.ebb", clock), 0x9CC8EE));
        }

        Component shard = shardLine(player);
        // No shard line when the player has no soul data.
        if (shard != null) out.add(new RegionHud.Line(shard, 0xC9B8FF));

        // Only the sheltered case adds a line; being submerged and unsheltered shows as the tint
        // instead.
        if (depth(player) == Depth.SHELTERED)
            out.add(new RegionHud.Line(Component.m_237115_("hud.shadowslave.tide.sheltered"), 0x7FD6C4));
    }

    /** Claimed shard count and a pointer to the nearest unclaimed shrine. */
    private static Component shardLine(LocalPlayer player) {
        SoulData data = SoulDataHelper.get(player).orElse(null);
        if (data == null) return null;

        int have = ShoreShards.claimed(data);
        ShoreShards.Shrine next = ShoreShards.nearestUnclaimed(data, player.m_20185_(), player.m_20189_());
        // With no unclaimed shrine left, the line shows the claimed count out of 7 and no pointer.
        if (next == null) {
            return Component.m_237110_("hud.shadowslave.shards.all",
                    have, 7);
        }

        // Aims at the shrine's block centre: shrine at (10, 20) and player at (6.5, 16.5) give dx
        // 4, dz 4, distance 6.
        double dx = next.x() + 0.5 - player.m_20185_();
        double dz = next.z() + 0.5 - player.m_20189_();
        return Component.m_237110_("hud.shadowslave.shards",
                have, 7, RegionHuds.arrow(player, dx, dz),
                (int) Math.round(Math.sqrt(dx * dx + dz * dz)));
    }

    /** Whether the player's eyes are under the flood, and if so whether they are sheltered. */
    static Depth depth(LocalPlayer player) {
        Minecraft mc = Minecraft.m_91087_();
        // No world, or either of the two player flags checked here, means no depth effect.
        if (mc.f_91073_ == null || player.m_7500_()
                || player.m_5833_()) return Depth.NONE;
        ShoreLayout.Zone zone = ShoreLayout.zoneAt(
                player.m_146903_(), player.m_146907_());
        if (zone == ShoreLayout.Zone.SEA) return Depth.NONE;
        // When the real flood is on, and until the config loads, the HUD never reports the player
        // as under the flood.
        if (realFlood()) return Depth.NONE;
        if (!ShoreLayout.submerged(mc.f_91073_.m_46468_(),
                player.m_20185_(), player.m_20188_(), player.m_20189_())) return Depth.NONE;
        return sheltered(player) ? Depth.SHELTERED : Depth.SUBMERGED;
    }

    /** Sheltered by the Silent Tide clan perk or a present tide charm. */
    private static boolean sheltered(LocalPlayer player) {
        SoulData data = SoulDataHelper.get(player).orElse(null);
        if (data == null) return false;
        // The clan perk shelters on its own; the charm is checked only without it.
        if (ClanPerks.is(data, ClanPerks.SILENT_TIDE))
            return true;
        MemoryEntry charm = data.findMemory(Memories.TIDE_CHARM);
        return charm != null && Memories.isPresent(player, charm);
    }

    @Override
    public float fogFar(LocalPlayer player) {
        Depth depth = depth(player);
        // No override out of the flood, 40 blocks when sheltered, 18 when fully submerged.
        return depth == Depth.NONE ? -1f : depth == Depth.SHELTERED ? 40f : 18f;
    }

    @Override
    public float[] fogColor(LocalPlayer player) {
        return new float[] {0.02f, 0.05f, 0.11f};
    }

    @Override
    public int tint(LocalPlayer player) {
        // A dark wash with alpha 0x60 (96 of 255), only while submerged and unsheltered.
        return depth(player) == Depth.SUBMERGED ? 0x60010612 : 0;
    }
}
