package com.talnolix.worldboss;

import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.Aspects;
import com.talnolix.config.SoulConfig;
import com.talnolix.network.AspectOfferPacket;
import com.talnolix.network.ModNetwork;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/** The aspect a fallen boss offers, and the five-minute window to answer it. */
public final class BossAspectOffer {
	private BossAspectOffer() {}

	/** How long an offer stays open, in server ticks. */
	private static final long OFFER_TICKS = 6_000L;

	/** Frenzy Herald when true, Eclipse Sovereign otherwise. */
	public static ResourceLocation aspectOf(boolean herald) {
		return herald ? Aspects.FRENZY_HERALD : Aspects.ECLIPSE_SOVEREIGN;
	}

	/** Vermilion and Argent have their own aspects; every other kind falls back on the herald flag. */
	public static ResourceLocation aspectOf(WorldBoss.Kind kind) {
		if (kind == WorldBoss.Kind.VERMILION) return Aspects.VERMILION_EMPEROR;
		if (kind == WorldBoss.Kind.ARGENT) return Aspects.ARGENT_EMPEROR;
		return aspectOf(kind == WorldBoss.Kind.HERALD);
	}

	private record Pending(ResourceLocation aspect, long until) {}

	/**
	 * Keyed by player UUID and touched only from server-thread calls; a plain HashMap relies on
	 * that.
	 */
	private static final Map<UUID, Pending> PENDING = new HashMap<>();

	/** Puts the offer in front of a slave who qualifies — Sleeper-risen, not holding this already. */
	static void offer(ServerPlayer sp, ResourceLocation aspect) {
		if (!SoulConfig.WORLD_BOSS_ASPECT_OFFER.get()) return;
		SoulData data = SoulDataHelper.get(sp).orElse(null);
		if (data == null || !data.getRank().atLeast(Rank.SLEEPER)) return;
		// A slave already holding this aspect gets no offer and no sound.
		if (!aspect.equals(data.getAspect())) {
			// The deadline is absolute server time, so 6000 ticks at 20 per second gives the five
			// minutes; a second offer replaces the first and restarts the clock.
			PENDING.put(sp.m_20148_(), new Pending(aspect, sp.f_8924_.m_129921_() + OFFER_TICKS));
			ModNetwork.sendToPlayer(new AspectOfferPacket(aspect, data.getAspect()), sp);
			sp.m_6330_(SoundEvents.f_11739_, SoundSource.PLAYERS, 1f, 0.6f);
		}
	}

	/** Takes or declines the pending offer, if there is one and it hasn't expired. */
	public static void answer(ServerPlayer sp, boolean accept) {
		// Removing before the expiry check means a late answer also clears the entry, and each
		// offer can be answered only once.
		Pending p = PENDING.remove(sp.m_20148_());
		// Exactly at the deadline tick the answer still counts; one tick later it is dropped
		// silently.
		if (p == null || sp.f_8924_.m_129921_() > p.until()) return;
		var name = Component.m_237115_(Aspects.translationKey(p.aspect()));
		if (!accept) {
			Spell.whisper(sp, "worldboss.shadowslave.aspect.declined", name);
			return;
		}
		Abilities.changeAspect(sp, p.aspect());
		sp.m_6330_(SoundEvents.f_12513_, SoundSource.PLAYERS, 0.8f, 0.8f);
		Spell.say(sp, "worldboss.shadowslave.aspect.taken", name);
	}

	/** Drops any offer the player never answered. */
	static void forget(UUID player) { PENDING.remove(player); }
}
