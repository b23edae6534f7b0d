/*
 * One item class serves five kinds, fixed at construction. On server-side use it opens a Weaving
 * screen through WeaveSync, reveals a random unknown Thread from a tier range, or teaches the
 * Thread stored in a scroll's tag. Reveals and scrolls update WeaveState and resync. The name and
 * tooltip overrides read the same "Thread" tag that scroll writes.
 */
package com.talnolix.rift.weave;

import com.talnolix.rift.RiftConfig;
import com.talnolix.rift.skill.Skills;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** The Weaving items and the scroll. */
public class WeaveItem extends Item {

	public enum Kind { LOOM, BOOK, UNWOVEN, RADIANT, SCROLL }

	private final Kind kind;

	public WeaveItem(Kind kind, net.minecraft.world.item.Item.Properties p) {
		super(p);
		this.kind = kind;
	}

	/** A scroll carries its Thread id in its tag. */
	public static net.minecraft.world.item.ItemStack scroll(String threadId,
			net.minecraft.world.item.Item like) {
		var s = new net.minecraft.world.item.ItemStack(like);
		s.m_41784_().m_128359_("Thread", threadId);
		return s;
	}

	@Override
	public InteractionResultHolder<net.minecraft.world.item.ItemStack> m_7203_(
			Level level, Player player, InteractionHand hand) {
		net.minecraft.world.item.ItemStack held = player.m_21120_(hand);
		// Client-side calls and non-server players return here, so every effect below runs on the
		// server.
		if (level.f_46443_ || !(player instanceof ServerPlayer p))
			return InteractionResultHolder.m_19092_(held, level.f_46443_);
		if (!RiftConfig.WEAVE_ENABLED.get())
			return InteractionResultHolder.m_19098_(held);
		switch (kind) {
			// Sends screen argument 0 for the loom and 1 for the book, the same 1 the book command
			// sends.
			case LOOM -> WeaveSync.send(p, 0);
			case BOOK -> WeaveSync.send(p, 1);
			// Unwoven reveals tiers 1 to 2 and Radiant tiers 2 to 3. reveal always returns true,
			// so the item is used up even when every Thread was already known.
			case UNWOVEN -> { if (reveal(p, 1, 2)) consume(p, held); }
			case RADIANT -> { if (reveal(p, 2, 3)) consume(p, held); }
			case SCROLL -> {
				String id = held.m_41782_()
						? held.m_41783_().m_128461_("Thread") : "";
				ThreadDef d = ThreadData.get(id);
				// A scroll with no tag, or with an id ThreadData does not know, fails and is kept.
				if (d == null) return InteractionResultHolder.m_19100_(held);
				if (WeaveState.knows(p, id)) {
					p.m_5661_(Component.m_237110_(
							"ssriftbound.weave.known",
							Weave.label(id))
							.m_130940_(ChatFormatting.GRAY), true);
					// An already-known Thread only shows a status message, and the scroll is not
					// consumed.
					break;
				}
				WeaveState.learn(p, id, true);
				p.m_213846_(Component.m_237110_(
						"ssriftbound.weave.learned",
						Weave.label(id))
						.m_130940_(ChatFormatting.AQUA));
				consume(p, held);
				WeaveSync.send(p, -1);
			}
		}
		return InteractionResultHolder.m_19092_(held, false);
	}

	private static void consume(ServerPlayer p,
			net.minecraft.world.item.ItemStack held) {
		// Removes one item unless the player's m_150110_ f_35937_ flag is set.
		if (!p.m_150110_().f_35937_) held.m_41774_(1);
	}

	/** Reveals a random unknown Thread within the tier range; a lucky roll
		raises the top tier by one. If all are known, pays weaver
		experience instead. */
	private static boolean reveal(ServerPlayer p, int tierLo, int tierHi) {
		// The weave.lucky flag is compared with m_188503_(100). With a flag of 25, a roll under 25
		// lifts tierHi from 2 to 3, while Radiant's 3 stays capped at 3.
		if (Skills.flag(p, "weave.lucky") > 0
				&& p.m_217043_().m_188503_(100)
				< Skills.flag(p, "weave.lucky"))
			tierHi = Math.min(3, tierHi + 1);
		List<ThreadDef> unknown =
				new ArrayList<>();
		for (ThreadDef d : ThreadData.all())
			if (d.tier() >= tierLo && d.tier() <= tierHi
					&& !WeaveState.knows(p, d.id())) unknown.add(d);
		// With nothing left to reveal, the player gets 40 weaver experience instead.
		if (unknown.isEmpty()) {
			Skills.award(p, "weaver", "reveal", 40);
			p.m_213846_(Component.m_237110_(
					"ssriftbound.weave.allknown", 40)
					.m_130940_(ChatFormatting.GRAY));
			return true;
		}
		ThreadDef d = unknown.get(
				p.m_217043_().m_188503_(unknown.size()));
		WeaveState.learn(p, d.id(), false);
		p.m_213846_(Component.m_237110_(
				"ssriftbound.weave.learned",
				Weave.label(d.id()).m_130940_(ChatFormatting.GOLD))
				.m_130940_(ChatFormatting.AQUA));
		WeaveSync.send(p, -1);
		return true;
	}

	@Override
	public Component m_7626_(net.minecraft.world.item.ItemStack s) {
		// Scrolls with a non-empty Thread id are named after that Thread; all others keep the
		// default name.
		if (kind == Kind.SCROLL && s.m_41782_()
				&& !s.m_41783_().m_128461_("Thread").isEmpty())
			return Component.m_237110_("ssriftbound.weave.scroll",
					Weave.label(s.m_41783_().m_128461_("Thread")));
		return super.m_7626_(s);
	}

	@Override
	public void m_7373_(net.minecraft.world.item.ItemStack s,
			@Nullable Level level, List<Component> tip, TooltipFlag flag) {
		tip.add(Component.m_237115_(m_5524_() + ".desc")
				.m_130940_(ChatFormatting.GRAY));
		if (kind == Kind.SCROLL && s.m_41782_()) {
			ThreadDef d = ThreadData.get(s.m_41783_().m_128461_("Thread"));
			if (d != null)
				tip.add(Component.m_237115_(
						"thread.ssriftbound." + d.id() + ".desc")
						.m_130940_(ChatFormatting.DARK_AQUA));
		}
	}
}
