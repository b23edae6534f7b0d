package com.talnolix.clan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.talnolix.economy.Currency;
import com.talnolix.economy.Wallet;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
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
		p.m_6021_(1000, 64, 1000);
		HOST.run("/base claim");
		assertNull(Bases.homeOf(p), "no coins, no claim");
		Wallet.add(p, Currency.COINS, 500);
		HOST.run("/base claim");
		assertNotNull(Bases.homeOf(p));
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
		assertTrue(Math.abs(p.m_20185_()) < 5);
		HOST.run("/home");
		assertEquals(100, p.m_20185_(), 0.01);
		assertEquals(70, p.m_20186_(), 0.01);
		HOST.run("/delhome");
		p.m_6021_(0, 64, 0);
		HOST.run("/home");
		assertEquals(0, p.m_20185_(), 0.01);
	}

	/** Job 60 rule: the shared cooldown stops a second trip by a player without op rights. */
	@Test
	void homeCooldownForNonOps() {
		ServerLevel level = HOST.server().m_129783_();
		ServerPlayer alex = new ServerPlayer(HOST.server(), level, new GameProfile(UUID.nameUUIDFromBytes("Alex".getBytes()), "Alex"));
		level.m_7967_(alex);
		HOST.server().m_6846_().addPlayer(alex);
		alex.m_6021_(50, 64, 50);
		HOST.server().m_129892_().m_230957_(alex.m_20203_(), "sethome");
		HOST.server().m_129892_().m_230957_(alex.m_20203_(), "spawn");
		assertTrue(Math.abs(alex.m_20185_()) < 5);
		HOST.server().m_129892_().m_230957_(alex.m_20203_(), "home");
		assertTrue(Math.abs(alex.m_20185_()) < 5, "still at spawn: the cooldown holds");
		assertTrue(alex.messages().stream().map(Component::getString).anyMatch(s -> s.contains("wait") || s.contains("again")),
				alex.messages().toString());
	}

	/** Job 59 rules: no claim near spawn, none near another's base, and only one base each. */
	@Test
	void claimRefusals() {
		ServerPlayer p = HOST.player();
		Wallet.add(p, Currency.COINS, 1000);
		p.m_6021_(100, 64, 100);
		assertEquals(List.of("Too close to spawn: a base must be at least 300 blocks away (you are 100 away)."), HOST.run("/base claim"));
		p.m_6021_(2000, 64, 2000);
		HOST.run("/base claim");
		assertEquals(List.of("You already have a base."), HOST.run("/base claim"));
		ServerLevel level = HOST.server().m_129783_();
		ServerPlayer sam = new ServerPlayer(HOST.server(), level, new GameProfile(UUID.nameUUIDFromBytes("Sam".getBytes()), "Sam"));
		level.m_7967_(sam);
		HOST.server().m_6846_().addPlayer(sam);
		Wallet.add(sam, Currency.COINS, 1000);
		sam.m_6021_(2050, 64, 2050);
		assertFalse(Bases.claim(sam));
		assertTrue(sam.messages().stream().map(Component::getString).anyMatch("Too close to the base of Dev."::equals));
		HOST.run("/base unclaim");
		Wallet.take(p, Currency.COINS, Wallet.balance(p, Currency.COINS));
		p.m_6021_(0, 64, 0);
	}
}
