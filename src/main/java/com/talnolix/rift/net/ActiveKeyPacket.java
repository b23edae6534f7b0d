/*
 * Carries one action code from a client keybind to the server, where handle turns it into a call
 * for the sending player on MemoryActives, DualAspect, SkillActives or MemoryCraft. The code
 * travels as a single byte, and encode and decode must stay in step.
 */
package com.talnolix.rift.net;

import com.talnolix.rift.active.MemoryActives;
import com.talnolix.rift.eclipse.DualAspect;
import com.talnolix.rift.skill.MemoryCraft;
import com.talnolix.rift.skill.SkillActives;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** A keybind activation sent client to server. */
public record ActiveKeyPacket(int action) {

    /**
     * Only the low eight bits of action are written, and decode reads them back as a signed byte.
     * Codes of 128 and up therefore arrive negative, fall to the default branch and do nothing;
     * for example 200 arrives as -56.
     */
    public static void encode(ActiveKeyPacket msg, FriendlyByteBuf buf) {
        buf.writeByte(msg.action);
    }

    public static ActiveKeyPacket decode(FriendlyByteBuf buf) {
        return new ActiveKeyPacket(buf.readByte());
    }

    public static void handle(ActiveKeyPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The switch runs on the main thread through enqueueWork, not on the network thread, and
        // the null check drops any packet that has no sending player.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            switch (msg.action) {
                case 0 -> MemoryActives.use(player);
                case 1 -> MemoryActives.cycle(player, 1);
                case 2 -> MemoryActives.cycle(player, -1);
                case 3 -> DualAspect.cast(player);
                case 4 -> DualAspect.cycle(player, 1);
                case 5 -> SkillActives.use(player);
                case 6 -> SkillActives.cycle(player, 1);
                case 7 -> MemoryCraft.use(player);
                default -> {
                    // Codes 20 to 119 pick a skill active by index, so code 23 calls useIndex with
                    // index 3; codes 8 to 19 and every other code do nothing.
                    if (msg.action >= 20 && msg.action < 120)
                        SkillActives.useIndex(player, msg.action - 20);
                }
            }
        });
        context.setPacketHandled(true);
    }
}
