/*
 * Checks the stats breakdown in two ways. In the first, pressing the stats key opens
 * StatWindowScreen and its lines are read back. In the second, a modifier is registered with
 * StatSources and StatSnapshotBuilder.build is called directly. The registered modifier always
 * comes off the player again in finally.
 */
package com.talnolix.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;
import standin.Host;

class StatsTest {
	private static final Host HOST = Host.boot();

	/** Job 44: the stats key asks the server for the breakdown and the stats window shows it. */
	@Test
	void statsKeyOpensServerBuiltWindow() {
		HOST.run("/ss rank set Dev awakened");
		HOST.run("key key.shadowslave.stats");
		List<String> screen = HOST.run("screen");
		assertEquals("[screen StatWindowScreen]", screen.get(0));
		int at = screen.indexOf("Max Health");
		assertTrue(at > 0 && screen.contains("Awakened"), screen.toString());
		// The line after the label starts with the max health as a whole number: for a value of 24
		// the first four characters are "24 (".
		assertEquals((int) HOST.player().m_21051_(Attributes.f_22276_).m_22135_() + " (", screen.get(at + 1).substring(0, 4));
		// Closes the screen so that later tests start with none open.
		HOST.client().m_91152_(null);
	}

	/** A modifier registered with StatSources is named, with its category, as a source under its attribute. */
	@Test
	void registeredModifierIsNamedInTheBreakdown() {
		// A fixed id, so that the registration and the modifier below refer to the same source.
		UUID id = UUID.fromString("0b5e55ed-0000-4000-8000-000000000044");
		StatSources.registerModifier(id, StatCategory.GEAR, Component.m_237113_("Test Charm"));
		var health = HOST.player().m_21051_(Attributes.f_22276_);
		// A flat 4-point addition carrying the registered id, which is how the breakdown finds a
		// name for it.
		health.m_22125_(new AttributeModifier(id, "test", 4, AttributeModifier.Operation.ADDITION));
		try {
			StatSnapshot.Stat max = StatSnapshotBuilder.build(HOST.player()).stats().stream()
					.filter(s -> s.name().getString().equals("Max Health")).findFirst().orElseThrow();
			assertTrue(max.sources().stream().anyMatch(s -> s.label().getString().equals("Test Charm") && s.category() == StatCategory.GEAR),
					max.sources().toString());
		} finally {
			// Removed by id even when the assertion fails, so later tests see the player's normal
			// max health.
			health.m_22120_(id);
		}
	}
}
