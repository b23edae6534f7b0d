/*
 * Registers the /riftbound weave command tree and handles its subcommands against the per-player
 * knowledge in WeaveState, pushing changes through WeaveSync. Teaching takes two steps. teach
 * checks the sender and stores an Offer in OFFERS, keyed by the receiver. accept then removes that
 * offer, checks the sender again and records the Thread as taught. grant skips the exchange.
 * Handlers return 1 on success and 0 on failure.
 */
package com.talnolix.rift.weave;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The loom, from the console: inspect, teach, cast. */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class WeaveCommands {

	private WeaveCommands() {}

	/**
	 * Holds the sender's UUID, the Thread id, and the sender-level m_46467_ value after which
	 * accept rejects the offer.
	 */
	private record Offer(UUID from, String thread, long expires) {}

	/** A pending teaching offer per receiving player. */
	private static final Map<UUID, Offer> OFFERS = new HashMap<>();

	/**
	 * Suggests every Thread id in ThreadData, not only those the sender knows; teach and grant
	 * reject bad ids themselves.
	 */
	private static final SuggestionProvider<CommandSourceStack> THREADS =
			(ctx, b) -> SharedSuggestionProvider.m_82981_(
					ThreadData.all().stream().map(ThreadDef::id), b);

	@SubscribeEvent
	public static void commands(RegisterCommandsEvent e) {
		// The bare weave node and list both print the list. cast, book, accept and teach act on
		// the calling player. grant is gated by the requires check at level 3.
		e.getDispatcher().register(
			Commands.m_82127_("riftbound")
			.then(Commands.m_82127_("weave")
				.executes(c -> list(c.getSource()))
				.then(Commands.m_82127_("list").executes(c ->
					list(c.getSource())))
				// /riftbound weave cast | cast <slot> - fire a slot
				// from the bar.
				.then(Commands.m_82127_("cast")
					.executes(c -> {
						ServerPlayer p = c.getSource().m_81375_();
						Weave.cast(p, WeaveState.selected(p));
						return 1;
					})
					.then(Commands.m_82129_("slot",
							IntegerArgumentType.integer(1,
									WeaveState.MAX_SLOTS))
						.executes(c -> {
							ServerPlayer p =
									c.getSource().m_81375_();
							// The argument is 1-based, from 1 to MAX_SLOTS, so "cast 1" selects
							// and fires slot index 0.
							int s = IntegerArgumentType.getInteger(
									c, "slot") - 1;
							WeaveState.select(p, s);
							Weave.cast(p, s);
							return 1;
						})))
				// /riftbound weave book - open the book screen.
				.then(Commands.m_82127_("book")
					.executes(c -> {
						WeaveSync.send(c.getSource().m_81375_(), 1);
						return 1;
					}))
				// /riftbound weave accept - the second half of teach.
				.then(Commands.m_82127_("accept")
					.executes(c -> accept(c.getSource())))
				.then(Commands.m_82127_("teach")
					.then(Commands.m_82129_("player",
							EntityArgument.m_91466_())
						.then(Commands.m_82129_("thread",
								StringArgumentType.word())
								.suggests(THREADS)
								.executes(c -> teach(c.getSource(),
										EntityArgument.m_91474_(c, "player"),
										StringArgumentType.getString(c, "thread"))))))
				.then(Commands.m_82127_("grant")
					.requires(s -> s.m_6761_(3))
					.then(Commands.m_82129_("player",
							EntityArgument.m_91466_())
						.then(Commands.m_82129_("thread",
								StringArgumentType.word())
								.suggests(THREADS)
								.executes(c -> grant(c.getSource(),
										EntityArgument.m_91474_(c, "player"),
										StringArgumentType.getString(c, "thread"))))))));
	}

	/**
	 * Sends m as an error and yields 0, the failed-command result, so callers can return it
	 * directly.
	 */
	private static int fail(CommandSourceStack s, String m) {
		s.m_81352_(Component.m_237113_(m));
		return 0;
	}

	private static int list(CommandSourceStack s) {
		ServerPlayer p;
		// The player lookup throws for a non-player source such as the console, and the catch
		// turns that into a message.
		try { p = s.m_81375_(); }
		catch (Exception ex) { return fail(s, "Players only."); }
		// Prints one chat line per kind. "form" becomes "Forms: " by upper-casing its first letter
		// and appending "s: ".
		for (String kind : new String[] { "form", "element", "modifier" }) {
			StringBuilder line = new StringBuilder(
					kind.substring(0, 1).toUpperCase()
					+ kind.substring(1) + "s: ");
			boolean any = false;
			for (ThreadDef d : ThreadData.all()) {
				if (d.kind().equals(kind) && WeaveState.knows(p, d.id())) {
					// Knowledge 2 is the taught value, set by accept and by scrolls, and is shown
					// with the "*" the footer explains.
					line.append(d.id())
						.append(WeaveState.knowledge(p, d.id()) == 2 ? "*" : "")
						.append(" ");
					any = true;
				}
			}
			if (!any) line.append("-");
			String out = line.toString();
			s.m_288197_(() -> Component.m_237113_(out)
					.m_130940_(ChatFormatting.AQUA), false);
		}
		s.m_288197_(() -> Component.m_237113_(
				"* = taught to you")
				.m_130940_(ChatFormatting.DARK_GRAY), false);
		return 1;
	}

	private static int teach(CommandSourceStack s, ServerPlayer target,
			String id) {
		ServerPlayer p;
		try { p = s.m_81375_(); }
		catch (Exception ex) { return fail(s, "Players only."); }
		ThreadDef d = ThreadData.get(id);
		if (d == null) return fail(s, "No such Thread: " + id);
		if (target == p) return fail(s, "Pick someone else.");
		if (!WeaveState.knows(p, id))
			return fail(s, "You don't know that Thread.");
		// A taught Thread needs the tutor skill and four weaver levels per tier to share. The
		// reply names shareLevel, for example 8 for tier 2.
		if (!WeaveState.canShare(p, id)) {
			s.m_81352_(Component.m_237110_(
					"ssriftbound.weave.share.no",
					Weave.label(id), WeaveState.shareLevel(id)));
			return 0;
		}
		if (p.m_20280_(target) > 64.0) {
			s.m_81352_(Component.m_237115_("ssriftbound.weave.teach.far"));
			return 0;
		}
		if (WeaveState.knows(target, id))
			return fail(s, target.m_7755_().getString()
					+ " already knows it.");
		// Each receiver holds one offer, so a new teach replaces any pending one. The offer
		// expires 1200 past the sender level's m_46467_ value.
		OFFERS.put(target.m_20148_(), new Offer(p.m_20148_(), id,
				p.m_9236_().m_46467_() + 1200L));
		s.m_288197_(() -> Component.m_237110_(
				"ssriftbound.weave.teach.sent",
				target.m_7755_(), Weave.label(id))
				.m_130940_(ChatFormatting.AQUA), false);
		target.m_213846_(Component.m_237110_(
				"ssriftbound.weave.teach.offer",
				p.m_7755_(), Weave.label(id))
				.m_130940_(ChatFormatting.AQUA)
				.m_7220_(Component.m_237115_(
						"ssriftbound.weave.teach.accept")
						.m_130938_(st -> st.m_131140_(ChatFormatting.GREEN)
								.m_131136_(true)
								.m_131142_(new net.minecraft.network
										.chat.ClickEvent(
										net.minecraft.network.chat
												.ClickEvent.Action
												.RUN_COMMAND,
										"/riftbound weave accept")))));
		return 1;
	}

	private static int accept(CommandSourceStack s) {
		ServerPlayer p;
		try { p = s.m_81375_(); }
		catch (Exception ex) { return fail(s, "Players only."); }
		// The offer is removed before any check, so a failed or expired accept still discards it
		// and the sender must teach again.
		Offer o = OFFERS.remove(p.m_20148_());
		if (o == null || o.expires() < p.m_9236_().m_46467_()) {
			s.m_81352_(Component.m_237115_(
					"ssriftbound.weave.teach.none"));
			return 0;
		}
		ServerPlayer from = p.f_8924_.m_6846_().m_11259_(o.from());
		// Presence, distance and sharing rights are checked again because each can change after
		// the offer; every failure gives the same far message.
		if (from == null || from.m_20280_(p) > 64.0
				|| !WeaveState.canShare(from, o.thread())) {
			s.m_81352_(Component.m_237115_(
					"ssriftbound.weave.teach.far"));
			return 0;
		}
		// Records the Thread as taught (2), so the receiver can pass it on only with the tutor
		// skill; learn leaves an already-known Thread unchanged.
		WeaveState.learn(p, o.thread(), true);
		p.m_213846_(Component.m_237110_(
				"ssriftbound.weave.learned",
				Weave.label(o.thread())).m_130940_(ChatFormatting.AQUA));
		from.m_213846_(Component.m_237110_(
				"ssriftbound.weave.teach.done",
				p.m_7755_(), Weave.label(o.thread()))
				.m_130940_(ChatFormatting.AQUA));
		WeaveSync.send(p, -1);
		return 1;
	}

	/** Operator-only: teaches a Thread outright, no offer needed. */
	private static int grant(CommandSourceStack s, ServerPlayer target,
			String id) {
		// Only the id is checked. A target who already knows the Thread keeps its knowledge value,
		// and an unknown Thread is recorded as learned (1).
		if (ThreadData.get(id) == null)
			return fail(s, "No such Thread: " + id);
		WeaveState.learn(target, id, false);
		WeaveSync.send(target, -1);
		s.m_288197_(() -> Component.m_237113_(
				"Granted " + id + " to "
				+ target.m_7755_().getString())
				.m_130940_(ChatFormatting.GREEN), true);
		return 1;
	}
}
