package com.talnolix.booktwo;

import static org.junit.jupiter.api.Assertions.*;

import com.talnolix.seventh.Ending;
import com.talnolix.seventh.Rebirth;
import com.talnolix.seventh.SeventhNightmare;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Job 11: the Ashfall Shore. */
class AshfallShoreTest {
	private static final Host HOST = Host.boot();

	private static List<String> clickGate(ServerPlayer p) {
		BlockPos at = AshfallShore.gateAnchor(HOST.server());
		// Copied into a mutable list so the next tick's lines can be added.
		List<String> out = new java.util.ArrayList<>(HOST.run("useon " + at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_()));
		out.addAll(HOST.run("tick 1"));
		return out;
	}

	/** Job 11: after the Ring is broken a reborn soul calls the gate; the lone caller is sealed on the shore. */
	@Test
	void gateOpensOnlyAfterTheRingBreaks() {
		ServerPlayer p = HOST.player();
		p.m_6021_(AshfallShore.gateAnchor(HOST.server()).m_123341_(), AshfallShore.gateAnchor(HOST.server()).m_123342_() + 1, AshfallShore.gateAnchor(HOST.server()).m_123343_());
		// Before the Ring breaks the click does nothing, so the shore does not start.
		clickGate(p);
		assertFalse(AshfallShore.running());
		// Dev in the ending's first list is what stands for the Ring being broken here.
		Ending.Data.get(HOST.server()).first.add("Dev");
		HOST.run("tick 200");   // the gate rises on its anchor once the Ring is broken
		assertTrue(clickGate(p).contains("Only a reborn soul may pass this gate."));
		// Rebirth.KEY at 1 marks the soul as reborn; the sleeper rank is set with it before the
		// gate is tried again.
		SeventhNightmare.persisted(p).m_128405_(Rebirth.KEY, 1);
		HOST.run("/ss rank set Dev sleeper");
		List<String> out = clickGate(p);
		assertTrue(out.contains("Ash falls on a grey shore. Your soul is sealed. Keep the village alive for seven nights."), out::toString);
		assertEquals(AshfallShore.DIMENSION, p.m_9236_().m_46472_());
		assertTrue(AshfallShore.running());
		assertTrue(AshfallShore.inside(p));
	}
}
