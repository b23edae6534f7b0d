package com.talnolix.clan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.economy.Currency;
import com.talnolix.economy.Wallet;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 59-60: player bases, homes and spawn. */
class BasesHomesTest {
	private static final Host HOST = Host.boot();

	/** Job 59: /base claim far from spawn takes the coins and stakes a base; /base unclaim gives it up. */
	@Test
	void claimAndUnclaimBase() {
		ServerPlayer p = HOST.player();
		// 1000, 1000 is far past the 300-block spawn limit, so only the coins decide this claim.
		p.m_6021_(1000, 64, 1000);
		HOST.run("/base claim");
		assertNull(Bases.homeOf(p), "no coins, no claim");
		Wallet.add(p, Currency.COINS, 500);
		HOST.run("/base claim");
		assertNotNull(Bases.homeOf(p));
		// From 500 coins to 0: the claim takes all 500.
		assertEquals(0, Wallet.balance(p, Currency.COINS));
		HOST.run("/base unclaim");
		assertNull(Bases.homeOf(p));
		p.m_6021_(0, 64, 0);
	}

	/** Job 60: /sethome, /spawn, /home and /delhome. */
	@Test
	void setHomeGoSpawnAndDelete() {
		ServerPlayer p = HOST.player();
		p.m_6021_(100, 70, 100);
		HOST.run("/sethome");
		HOST.run("/spawn");
		// /spawn lands within 5 blocks of x 0.
		assertTrue(Math.abs(p.m_20185_()) < 5);
		HOST.run("/home");
		assertEquals(100, p.m_20185_(), 0.01);
		assertEquals(70, p.m_20186_(), 0.01);
		HOST.run("/delhome");
		p.m_6021_(0, 64, 0);
		// After /delhome, /home leaves the player where they stand.
		HOST.run("/home");
		assertEquals(0, p.m_20185_(), 0.01);
	}

	/** Job 60 rule: the shared cooldown stops a second trip by a player without op rights. */
	@Test
	void homeCooldownForNonOps() {
		// Dev made a second trip at once above, so the cooldown is tried on Alex, a second player
		// without op rights.
		HOST.run("join Alex");
		ServerPlayer alex = HOST.server().m_6846_().m_11255_("Alex");
		HOST.run("as Alex tp 50 64 50");
		HOST.run("as Alex /sethome");
		HOST.run("as Alex /spawn");
		assertTrue(Math.abs(alex.m_20185_()) < 5);
		List<String> out = HOST.run("as Alex /home");
		assertTrue(Math.abs(alex.m_20185_()) < 5, "still at spawn: the cooldown holds");
		// Either wording of the refusal is accepted, as long as it is Alex's line.
		assertTrue(out.stream().anyMatch(s -> s.startsWith("[Alex] ") && (s.contains("wait") || s.contains("again"))), out.toString());
	}

	/** Job 59 rules: no claim near spawn, none near another's base, and only one base each. */
	@Test
	void claimRefusals() {
		ServerPlayer p = HOST.player();
		Wallet.add(p, Currency.COINS, 1000);
		p.m_6021_(100, 64, 100);
		// The distance is reported as 100 against the 300 minimum.
		assertEquals(List.of("Too close to spawn: a base must be at least 300 blocks away (you are 100 away)."), HOST.run("/base claim"));
		p.m_6021_(2000, 64, 2000);
		HOST.run("/base claim");
		assertEquals(List.of("You already have a base."), HOST.run("/base claim"));
		HOST.run("join Sam");
		Wallet.add(HOST.server().m_6846_().m_11255_("Sam"), Currency.COINS, 1000);
		// 2050, 2050 is about 71 blocks from Dev's base at 2000, 2000 (50 along each axis).
		HOST.run("as Sam tp 2050 64 2050");
		assertTrue(HOST.run("as Sam /base claim").contains("[Sam] Too close to the base of Dev."));
		assertNull(Bases.of(HOST.server(), HOST.server().m_6846_().m_11255_("Sam").m_20148_()));
		HOST.run("/base unclaim");
		// Leftover coins are drained so other tests start from an empty wallet.
		Wallet.take(p, Currency.COINS, Wallet.balance(p, Currency.COINS));
		p.m_6021_(0, 64, 0);
	}
}
