package com.talnolix.rift;

import static org.junit.jupiter.api.Assertions.*;

import com.talnolix.economy.Currency;
import com.talnolix.economy.Wallet;
import com.talnolix.rift.entity.CrimsonReaper;
import com.talnolix.rift.entity.RealmBoss;
import com.talnolix.rift.worldboss.SeaGiants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 179-184: world bosses, the Crimson Reaper, sea giants, Rift monsters, region bosses and boss credit. */
class BossesTest {
	private static final Host HOST = Host.boot();

	static {   // away from the spawn village, which keeps nightmare creatures out
		for (int x = -70; x <= 70; x++) for (int z = -70; z <= 70; z++)   // ground for bosses placed 44-64 blocks off
			HOST.server().m_129783_().m_46597_(new BlockPos(3000 + x, 64, 3000 + z), net.minecraft.world.level.block.Blocks.f_50069_.m_49966_());
		HOST.player().m_6021_(3000.5, 65, 3000.5);
	}

	private static <T extends Entity> List<T> all(Class<T> type) {
		List<T> out = new ArrayList<>();
		for (Entity e : HOST.player().m_284548_().m_8583_()) if (type.isInstance(e) && e.m_6084_()) out.add(type.cast(e));
		return out;
	}

	private static net.minecraft.world.entity.EntityType<?> type(Bounties.Target t) {
		return net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getValue(new net.minecraft.resources.ResourceLocation("ssriftbound", t.boss()));
	}

	/** Death as the host deals it (health gone, then die): big bosses cap the damage of a single hit. */
	private static void slay(LivingEntity e) {
		e.m_21153_(0);
		e.m_6667_(e.m_269291_().m_287172_());
		e.m_146870_();
	}

	private static Mob summon(net.minecraft.world.entity.EntityType<? extends Mob> type, MobSpawnType why) {
		ServerPlayer p = HOST.player();
		Mob m = type.m_20615_(p.m_284548_());
		m.m_6034_(p.m_20185_() + 3, p.m_20186_(), p.m_20189_());
		m.m_6518_(p.m_284548_(), p.m_284548_().m_6436_(m.m_20183_()), why, null, null);
		p.m_284548_().m_7967_(m);
		return m;
	}

	/** Job 179: an op spawns a world boss; it is counted alive and its death is announced and frees the slot. */
	@Test
	void worldBossSpawnAndSlain() {
		HOST.run("/riftbound worldboss reset");
		assertTrue(HOST.run("/riftbound worldboss spawn ossifex").get(0).startsWith("Ossifex has risen"));
		assertEquals(List.of("Next world boss in ? day(s). World bosses alive: 1"), HOST.run("/riftbound worldboss"));
		Entity boss = all(LivingEntity.class).stream().filter(e -> e.m_19880_().contains("ssriftbound_worldboss")).findFirst().orElseThrow();
		slay((LivingEntity) boss);
		assertTrue(HOST.run("tick 1").contains("Ossifex has been slain!"));
		assertEquals(List.of("Next world boss in ? day(s). World bosses alive: 0"), HOST.run("/riftbound worldboss"));
		assertTrue(HOST.run("/riftbound worldboss spawn nope").get(0).startsWith("Unknown world boss."));
		HOST.run("/riftbound worldboss cure");
		HOST.run("/riftbound reaper reset");
	}

	/** Job 179: an Ossifex slain in the Nether has its blight cured in the Nether, not in the overworld. */
	@Test
	void ossifexBlightCuredInItsOwnDimension() {
		ServerLevel nether = HOST.server().m_129880_(net.minecraft.world.level.Level.f_46429_);
		for (int x = -20; x <= 20; x++) for (int z = -20; z <= 20; z++)   // the nether starts empty: ground to blight
			nether.m_46597_(new BlockPos(3000 + x, 64, 3000 + z), net.minecraft.world.level.block.Blocks.f_50069_.m_49966_());
		HOST.run("tp 3000.5 65 3000.5 minecraft:the_nether");
		assertTrue(HOST.run("spawn ssriftbound:ossifex").get(0).startsWith("Spawned"));
		LivingEntity boss = all(com.talnolix.rift.entity.Ossifex.class).get(0);
		HOST.run("tp 3000.5 65 3000.5 minecraft:overworld");   // out of its reach while it spreads
		HOST.run("tick 20");
		assertTrue(com.talnolix.rift.worldboss.OssifexBlight.count(HOST.server()) > 0, "blight spread");
		slay(boss);
		HOST.run("tick 5");
		assertEquals(0, com.talnolix.rift.worldboss.OssifexBlight.count(HOST.server()));
		for (BlockPos b : BlockPos.m_121940_(new BlockPos(2980, 60, 2980), new BlockPos(3020, 72, 3020)))
			assertFalse(nether.m_8055_(b).m_60713_(net.minecraft.world.level.block.Blocks.f_50453_), "bone left at " + b);
		HOST.run("/riftbound worldboss cure");
	}

	/** Job 180: a marked player is hunted; the reaper arrives, and its death ends the hunt. */
	@Test
	void crimsonReaperHunt() {
		HOST.run("/riftbound reaper reset");
		HOST.run("/ss rank set Dev ascended");
		assertEquals(List.of("You have drawn the eye of the Crimson Reaper. It will come for you."), HOST.run("/riftbound reaper spawn"));
		assertEquals(List.of("The Crimson Reaper is already hunting you."), HOST.run("/riftbound reaper spawn"));
		HOST.run("tick 100");
		assertEquals(List.of("The Crimson Reaper is out there, hunting you."), HOST.run("/riftbound reaper"));
		CrimsonReaper reaper = all(CrimsonReaper.class).get(0);
		slay(reaper);
		assertTrue(HOST.run("/riftbound reaper").contains("Nothing is hunting you."));
		HOST.run("/riftbound reaper reset");
		HOST.run("/ss reset Dev");
	}

	/** Job 181: natural sea giants take turns: a living Kraken blocks the Leviathan; its death hands the turn over. */
	@Test
	void seaGiantsTakeTurns() {
		ServerLevel ow = HOST.server().m_129783_();
		int firstDay = RiftConfig.SEA_GIANT_FIRST_DAY.get();
		RiftConfig.SEA_GIANT_FIRST_DAY.set(0);
		BlockPos pos = HOST.player().m_20183_();
		RandomSource rnd = RandomSource.m_216327_();
		Mob kraken = summon(RiftRegistry.MAELSTROM_KRAKEN.get(), MobSpawnType.NATURAL);
		assertFalse(SeaGiants.spawnRule(RiftRegistry.CHAIN_LEVIATHAN.get(), ow, MobSpawnType.NATURAL, pos, rnd), "one giant at a time");
		slay(kraken);
		assertFalse(SeaGiants.spawnRule(RiftRegistry.MAELSTROM_KRAKEN.get(), ow, MobSpawnType.NATURAL, pos, rnd), "cooldown, then the Leviathan's turn");
		assertTrue(SeaGiants.spawnRule(RiftRegistry.MAELSTROM_KRAKEN.get(), ow, MobSpawnType.SPAWN_EGG, pos, rnd), "eggs skip the schedule");
		RiftConfig.SEA_GIANT_FIRST_DAY.set(firstDay);
	}

	/** Job 182: Rift monsters hit with their effect; Rift Wraiths spawn naturally only in the Rift, commands always. */
	@Test
	void riftMonstersOnHitAndRiftLock() {
		ServerPlayer p = HOST.player();
		Mob wolf = summon(RiftRegistry.BRIAR_WOLF.get(), MobSpawnType.COMMAND);
		assertTrue(wolf.m_7327_(p));
		assertTrue(p.m_21023_(MobEffects.f_19614_), "briar wolf poisons");
		p.m_21219_();
		wolf.m_146870_();
		assertTrue(HOST.run("spawn ssriftbound:rift_wraith").get(0).startsWith("Spawned"));
		Mob wild = RiftRegistry.RIFT_WRAITH.get().m_20615_(p.m_284548_());
		wild.m_6034_(p.m_20185_(), p.m_20186_(), p.m_20189_());
		MobSpawnEvent.FinalizeSpawn ev = new MobSpawnEvent.FinalizeSpawn(wild, p.m_284548_(), wild.m_20185_(), wild.m_20186_(), wild.m_20189_(),
				p.m_284548_().m_6436_(wild.m_20183_()), MobSpawnType.NATURAL, null, null, null);
		MinecraftForge.EVENT_BUS.post(ev);
		assertTrue(ev.isSpawnCancelled(), "no natural wraith outside the Rift");
		all(com.talnolix.rift.entity.RiftWraith.class).forEach(Entity::m_146870_);
	}

	/** Job 183: /riftbound summon brings a bar boss; an engaged chapter boss starts its music track on the client. */
	@Test
	void regionBossSummonAndMusic() {
		List<String> sounds = new ArrayList<>();
		MinecraftForge.EVENT_BUS.addListener((PlaySoundEvent e) -> sounds.add(e.getSound().m_7904_().toString()));
		assertEquals(List.of("Summoned Rift Warden."), HOST.run("/riftbound summon rift_warden"));
		all(com.talnolix.rift.entity.BarBoss.class).forEach(Entity::m_146870_);
		Mob marshal = summon(RiftRegistry.IRON_MARSHAL.get(), MobSpawnType.COMMAND);
		marshal.m_6710_(HOST.player());
		HOST.run("tick 10");
		assertTrue(sounds.contains("ssriftbound:music.iron_marshal"), sounds.toString());
		marshal.m_146870_();
	}

	/** Job 184: a realm boss's death credits nearby players: kill record, today's bounty coins, the reaper's mark. */
	@Test
	void bossCreditRecordsAndBounty() {
		ServerPlayer p = HOST.player();
		HOST.run("/riftbound reaper reset");
		long day = HOST.server().m_129783_().m_46467_() / 24000L;
		// A bounty on a plain Front monster (Marble/Detention Warden) cannot be credited: pick a realm boss.
		Bounties.Target t = Bounties.today(day).stream().filter(b -> type(b).m_20615_(p.m_284548_()) instanceof RealmBoss).findFirst().orElseThrow();
		var type = type(t);
		int before = Records.kills(p, t.boss());
		long coins = Wallet.balance(p, Currency.COINS);
		LivingEntity boss = (LivingEntity) type.m_20615_(p.m_284548_());
		boss.m_6034_(p.m_20185_() + 3, p.m_20186_(), p.m_20189_());
		slay(boss);
		assertEquals(before + 1, Records.kills(p, t.boss()));
		assertTrue(Wallet.balance(p, Currency.COINS) >= coins + t.coins() * 0.5, "bounty paid");
		long paid = Wallet.balance(p, Currency.COINS);
		LivingEntity again = (LivingEntity) type.m_20615_(p.m_284548_());
		again.m_6034_(p.m_20185_() + 3, p.m_20186_(), p.m_20189_());
		p.m_284548_().m_7967_(again);
		slay(again);
		assertEquals(paid, Wallet.balance(p, Currency.COINS), "a daily bounty pays once");
		assertTrue(HOST.run("/riftbound reaper").contains("The Crimson Reaper has marked you. It has not arrived yet."));
		HOST.run("/riftbound reaper reset");
	}
}
