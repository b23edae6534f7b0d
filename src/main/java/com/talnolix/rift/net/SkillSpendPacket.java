/*
 * Client request to buy a node in a named skill tree, or, with action 1, to respec that tree,
 * carried out on the server for the sender. The handler looks the tree up in SkillData and checks
 * the config switches. For a purchase, it relies on SkillState.buy and shows any error text that
 * call returns to the player in red.
 */
package com.talnolix.rift.net;

import com.talnolix.rift.RiftConfig;
import com.talnolix.rift.skill.SkillData;
import com.talnolix.rift.skill.SkillState;
import com.talnolix.rift.skill.SkillTree;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** A node purchase (or full respec) requested by the client, validated server-side. */
public record SkillSpendPacket(String tree, String node, int action) {

    /**
     * tree and node are each written with 64 and read back with 64 in the same order, followed by
     * the action byte.
     */
    public static void encode(SkillSpendPacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.tree, 64);
        buf.m_130072_(msg.node, 64);
        buf.writeByte(msg.action);
    }

    public static SkillSpendPacket decode(FriendlyByteBuf buf) {
        return new SkillSpendPacket(buf.m_130136_(64), buf.m_130136_(64), buf.readByte());
    }

    public static void handle(SkillSpendPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // The request is dropped with no message when there is no sender, when skills are
            // turned off in config, or when the tree name is unknown.
            if (player == null || !RiftConfig.SKILLS_ENABLED.get()) return;
            SkillTree tree = SkillData.get(msg.tree);
            if (tree == null) return;
            // action 1 is a respec, anything else buys the node
            if (msg.action == 1) {
                // With respec turned off in config, only players who pass m_20310_(3) may still
                // respec. Everyone else gets the red chat notice, and the tree is left unchanged.
                if (!RiftConfig.SKILLS_RESPEC.get() && !player.m_20310_(3)) {
                    player.m_213846_(Component.m_237113_(
                            "Respeccing is turned off on this server.")
                            .m_130940_(ChatFormatting.RED));
                    return;
                }
                SkillState.respec(player, tree);
            } else {
                // A non-null result from buy is treated as an error message and shown through
                // m_5661_ with true.
                String err = SkillState.buy(player, tree, msg.node);
                if (err != null)
                    player.m_5661_(Component.m_237113_(err).m_130940_(ChatFormatting.RED), true);
            }
        });
        context.setPacketHandled(true);
    }
}
