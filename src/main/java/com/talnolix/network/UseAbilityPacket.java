/*
 * Maps one slot number from the client to a server action for the sender. Slots 9 to 14 and 21
 * each call a special action, and slots 0 to 4 go to Abilities.tryUse.
 */
package com.talnolix.network;

import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.SecondAspect;
import com.talnolix.aspect.Transformations;
import com.talnolix.dream.DreamWalk;
import com.talnolix.item.YamatoArts;
import com.talnolix.item.YamatoGrowth;
import com.talnolix.memory.BeltImprints;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client→server: use ability slot 0-4, or one of the special action slots. */
public record UseAbilityPacket(int slot) {

	public static void encode(UseAbilityPacket msg, FriendlyByteBuf buf) {
		buf.m_130130_(msg.slot);
	}

	public static UseAbilityPacket decode(FriendlyByteBuf buf) {
		return new UseAbilityPacket(buf.m_130242_());
	}

	public static void handle(UseAbilityPacket msg, Supplier<NetworkEvent.Context> ctx) {
		ServerPlayer sender = ctx.get().getSender();
		if (sender == null || !PacketGuard.allow(sender, PacketGuard.Kind.ABILITY)) return;
		if (msg.slot == 9) { Transformations.toggle(sender); return; }
		// Slots 10 and 11 share DreamWalk.walk. The boolean is true only for 11, so slot 10 passes
		// false.
		if (msg.slot == 10 || msg.slot == 11) { DreamWalk.walk(sender, msg.slot == 11); return; }
		if (msg.slot == 12) { SecondAspect.swap(sender); return; }
		if (msg.slot == 13) { YamatoArts.cycle(sender); return; }
		if (msg.slot == 14) { YamatoGrowth.feedOrReforge(sender); return; }
		if (msg.slot == 21) { BeltImprints.use(sender); return; }
		// Every special slot has already returned by this point, so any other value outside 0 to
		// 4, such as 5 or 20, is ignored.
		if (msg.slot < 0 || msg.slot >= 5) return;
		Abilities.tryUse(sender, msg.slot);
	}
}
