/*
 * Receives server data on the client and stores it where the HUD and screens read it. HUD numbers
 * go into ClientSoulState's static fields, the full soul tag into the local player's soul data,
 * and horror and fear state into HorrorClient and FearDreadClient. Two methods open screens built
 * from the received arguments.
 */
package com.talnolix.client;

import com.talnolix.clan.HuntOffer;
import com.talnolix.network.AbilityStatePacket;
import com.talnolix.network.FearDreadStatePacket;
import com.talnolix.network.HorrorLookPacket;
import com.talnolix.network.HorrorStatePacket;
import com.talnolix.soul.SoulDataHelper;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/** Client-side packet destinations. */
public final class ClientPacketHandler {

    private ClientPacketHandler() {}

    /**
     * Capacity is stored even when there is no local player. The tag is applied only when the
     * player exists and SoulDataHelper yields data; otherwise it is dropped.
     */
    public static void handleSoulSync(CompoundTag tag, int capacity) {
        ClientSoulState.capacity = capacity;
        Player player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            SoulDataHelper.get(player).ifPresent(data -> data.deserializeNBT(tag));
        }
    }

    public static void handleAbilityState(AbilityStatePacket packet) {
        ClientSoulState.essence = packet.essence();
        ClientSoulState.maxEssence = packet.maxEssence();
        // The loop always covers all five client slots, and the size of the cooldowns list decides
        // presence for all three lists. For example, a packet with three cooldowns fills slots 0
        // to 2 and zeroes slots 3 and 4, while has still comes from packet.has(i) for every slot.
        for (int i = 0; i < ClientSoulState.cooldowns.length; i++) {
            boolean has = i < packet.cooldowns().size();
            ClientSoulState.cooldowns[i] = has ? packet.cooldowns().get(i) : 0;
            ClientSoulState.cooldownMax[i] = has ? packet.cooldownMax().get(i) : 0;
            ClientSoulState.costs[i] = has ? packet.costs().get(i) : 0;
            ClientSoulState.has[i] = packet.has(i);
        }
    }

    public static void handleHorrorState(HorrorStatePacket packet) {
        HorrorClient.setState(packet);
    }

    public static void handleHorrorLook(HorrorLookPacket packet) {
        HorrorClient.setLook(packet);
    }

    public static void handleFearDread(FearDreadStatePacket packet) {
        FearDreadClient.setState(packet);
    }

    public static void handleFearMarks(java.util.Map<Integer, Integer> marks) {
        FearDreadClient.setMarks(marks);
    }

    public static void openHuntScreen(net.minecraft.resources.ResourceLocation clan,
            List<HuntOffer> offers) {
        Minecraft.m_91087_().m_91152_(new HuntScreen(clan, offers));
    }

    /** Opens the spell screen. */
    public static void openSpellScreen(boolean allowAccept, boolean allowChance) {
        Minecraft.m_91087_().m_91152_(new SpellScreen(allowAccept, allowChance));
    }
}
