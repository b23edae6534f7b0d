/*
 * Maps each aspect id to one signature move and runs it when a player of rank SACRED or higher
 * fires slot 4. fire looks up the player's Step in STEPS and plays a shared opening of burst, gold
 * message and sound. It then branches on the Step's Kind: most kinds act at once, while TEMPEST
 * and PHANTOM store an expiry tick in LINGERING. onServerTick walks LINGERING at the end of each
 * server tick, drops stale entries and queues periodic pulses that run after the walk, and
 * onLogout also clears a player's entry. The helpers at the end turn a Step's packed RGB color
 * into dust particles and draw bursts, rings, columns and lines.
 */
package com.talnolix.aspect;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.behavior.Ascended;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Per-aspect Sacred Step. A player at SACRED or above fires slot index 4
 * to use their aspect's signature move, each one a kind plus its own
 * color and particle (nova = blast around you, tempest = pulsing field,
 * aegis = resistance and absorption, harvest = hits that heal you,
 * renewal = reset the other cooldowns and restore essence, prison = hits
 * plus slowness and weakness, phantom = speed plus close-range strikes,
 * judgment = heavy blow on the toughest enemy).
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SacredSteps {

	/**
	 * Selects the branch in fire; many aspects share a Kind and differ only in color and particle.
	 */
	public enum Kind { NOVA, TEMPEST, AEGIS, HARVEST, RENEWAL, PRISON, PHANTOM, JUDGMENT }

	/** One unique step: kind + presentation (color/particle flavor). */
	public record Step(ResourceLocation aspect, Kind kind, int color, ParticleOptions particle) {}

	/**
	 * Built once when the class loads; an aspect id absent here makes of return null and fire
	 * return false.
	 */
	private static final Map<ResourceLocation, Step> STEPS = table(
			step("shadow_walker", Kind.PHANTOM, 0x4A3C8C, ParticleTypes.f_123765_),
			step("ember_heart", Kind.NOVA, 0xF2701E, ParticleTypes.f_123744_),
			step("iron_oath", Kind.AEGIS, 0xA8B0B8, ParticleTypes.f_123808_),
			step("beast_speaker", Kind.TEMPEST, 0x8A6A3A, ParticleTypes.f_123797_),
			step("blood_weaver", Kind.HARVEST, 0xA01020, ParticleTypes.f_123798_),
			step("eclipse_sovereign", Kind.NOVA, 0x2A1A4A, ParticleTypes.f_123745_),
			step("memory_crafter", Kind.RENEWAL, 0x7FD6F2, ParticleTypes.f_123809_),
			step("shadow_slave", Kind.PHANTOM, 0x1A1420, ParticleTypes.f_235898_),
			step("light_bringer", Kind.NOVA, 0xFFF2B0, ParticleTypes.f_123810_),
			step("swiftness", Kind.JUDGMENT, 0xC8F0FF, ParticleTypes.f_175830_),
			step("soul_reaper", Kind.HARVEST, 0x6AF0D0, ParticleTypes.f_235898_),
			step("reflection", Kind.PRISON, 0xD8E0F0, ParticleTypes.f_123810_),
			step("frenzy_herald", Kind.TEMPEST, 0xE03020, ParticleTypes.f_123756_),
			step("conduit", Kind.TEMPEST, 0x80C8FF, ParticleTypes.f_175830_),
			step("siphon", Kind.HARVEST, 0x5AE0A0, ParticleTypes.f_123746_),
			step("singularity", Kind.PRISON, 0x301048, ParticleTypes.f_123789_),
			step("tidecaller", Kind.TEMPEST, 0x2A78B0, ParticleTypes.f_123769_),
			step("chain_warden", Kind.PRISON, 0x8A8A90, ParticleTypes.f_123808_),
			step("gravecaller", Kind.NOVA, 0x708060, ParticleTypes.f_123746_),
			step("chronarch", Kind.RENEWAL, 0xE8D080, ParticleTypes.f_123809_),
			step("hellbreaker", Kind.NOVA, 0xFF4A10, ParticleTypes.f_123756_),
			step("vermilion_emperor", Kind.JUDGMENT, 0xC8102E, ParticleTypes.f_123744_),
			step("argent_emperor", Kind.AEGIS, 0xE0E8F0, ParticleTypes.f_123810_),
			step("skyborn", Kind.NOVA, 0xA0D8FF, ParticleTypes.f_123796_),
			step("memory_artisan", Kind.RENEWAL, 0xD0B080, ParticleTypes.f_123809_),
			step("twinbound", Kind.AEGIS, 0xC0A0F0, ParticleTypes.f_123771_),
			step("jester", Kind.PRISON, 0xE040C0, ParticleTypes.f_123815_),
			step("sky_tide", Kind.TEMPEST, 0xF0F8FF, ParticleTypes.f_123796_),
			step("anubis", Kind.JUDGMENT, 0xD0A030, ParticleTypes.f_123746_),
			step("werewolf", Kind.HARVEST, 0x803030, ParticleTypes.f_123797_),
			step("weaver", Kind.PRISON, 0xB0A0FF, ParticleTypes.f_123809_),
			step("excalibur", Kind.JUDGMENT, 0xF8E070, ParticleTypes.f_123810_),
			step("blizzard_owl", Kind.TEMPEST, 0xC8E8FF, ParticleTypes.f_175821_),
			step("shadow_king", Kind.NOVA, 0x201830, ParticleTypes.f_123765_),
			step("azure_dragoon", Kind.JUDGMENT, 0x3070F0, ParticleTypes.f_175830_),
			step("witchbane", Kind.PRISON, 0x604870, ParticleTypes.f_123771_),
			step("demon_king", Kind.AEGIS, 0x701010, ParticleTypes.f_123756_),
			step("god_incarnate", Kind.AEGIS, 0xFFF8D0, ParticleTypes.f_123810_),
			step("eminence", Kind.NOVA, 0x9040FF, ParticleTypes.f_123789_),
			step("snow_queen", Kind.PRISON, 0xB0F0FF, ParticleTypes.f_175821_),
			step("lights_beyond", Kind.HARVEST, 0xC0FFD0, ParticleTypes.f_175827_),
			step("dreamreaper", Kind.PRISON, 0x6040A0, ParticleTypes.f_123760_),
			step("the_relentless", Kind.PHANTOM, 0x902020, ParticleTypes.f_123797_),
			step("seventh_night", Kind.TEMPEST, 0x101030, ParticleTypes.f_235898_),
			step("the_underside", Kind.NOVA, 0x305040, ParticleTypes.f_123765_),
			step("perfect_organism", Kind.RENEWAL, 0x60C060, ParticleTypes.f_123748_),
			step("silent_hunter", Kind.JUDGMENT, 0x404850, ParticleTypes.f_123762_),
			step("thing_that_wears", Kind.PHANTOM, 0xA08070, ParticleTypes.f_123746_),
			step("earthwarden", Kind.PHANTOM, 0xE8D8A0, ParticleTypes.f_123810_),
			step("radiant_queen", Kind.PRISON, 0xFFE7A0, ParticleTypes.f_123810_),
			step("thunderkin", Kind.PHANTOM, 0xFFE860, ParticleTypes.f_175830_)
	);

	/** player → [step, expiry-tick] for the lingering effect kinds. */
	private record Lingering(Step step, int until) {}

	/**
	 * Keyed by player UUID, so a player holds at most one lingering step, and a new TEMPEST or
	 * PHANTOM fire replaces the old timer instead of stacking.
	 */
	private static final Map<UUID, Lingering> LINGERING = new HashMap<>();

	private SacredSteps() {}

	private static Step step(String id, Kind kind, int color, SimpleParticleType particle) {
		return new Step(TalnoLix.id(id), kind, color, particle);
	}

	/**
	 * LinkedHashMap keeps declaration order; a repeated aspect id would replace the earlier step,
	 * so count reports distinct ids.
	 */
	private static Map<ResourceLocation, Step> table(Step... steps) {
		Map<ResourceLocation, Step> out = new LinkedHashMap<>();
		for (Step s : steps) {
			out.put(s.aspect(), s);
		}
		return out;
	}

	/** The unique step for an aspect (null if the aspect has none). */
	public static Step of(ResourceLocation aspect) {
		return STEPS.get(aspect);
	}

	public static int count() {
		return STEPS.size();
	}

	/**
	 * Key for the gold message sent on each successful fire.
	 */
	public static String nameKey(ResourceLocation aspect) {
		return "sacred.shadowslave.step." + aspect.m_135815_();
	}

	/**
	 * Returns false with no effect unless slot is 4, rank is at least SACRED, and the aspect is
	 * non-null and present in STEPS; true means the step ran. For example, an ember_heart player
	 * firing slot 4 gets NOVA, so every enemy within 12 takes 30 damage.
	 */
	public static boolean fire(ServerPlayer sp, SoulData data, int slot) {
		if (slot != 4 || !data.getRank().atLeast(Rank.SACRED) || data.getAspect() == null) {
			return false;
		}
		Step step = STEPS.get(data.getAspect());
		if (step == null) {
			return false;
		}
		ServerLevel level = sp.m_284548_();
		Vec3 at = sp.m_20182_();
		burst(level, step, at); // every step opens with the aspect's own signature
		sp.m_5661_(Component.m_237115_(nameKey(data.getAspect())).m_130940_(ChatFormatting.GOLD), true);
		level.m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
				SoundEvents.f_11739_, SoundSource.PLAYERS, 1.5F, 0.6F);
		switch (step.kind()) {
			case NOVA -> {
				// A ring of radius 12 is drawn with 96 points (12 * 8).
				ring(level, step, at, 12.0);
				for (LivingEntity e : Ascended.enemies(sp, at, 12.0)) {
					hit(sp, e, 30.0F);
				}
				level.m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
						SoundEvents.f_11913_, SoundSource.PLAYERS, 1.2F, 0.7F);
			}
			// The entry lives while the tick count is at or below until, and a pulse fires on each
			// tick in that window divisible by 20.
			case TEMPEST -> {
				// Field around the player for 6 seconds; damage pulses once a second.
				LINGERING.put(sp.m_20148_(),
						new Lingering(step, sp.f_8924_.m_129921_() + 120));
			}
			case AEGIS -> {
				sp.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 200, 1));
				// Raises the m_6103_ value to 20 only when it is lower, so a larger existing value
				// is kept and repeated use never goes past 20.
				sp.m_7911_(Math.max(sp.m_6103_(), 20.0F));
				ring(level, step, at, 3.0);
			}
			case HARVEST -> {
				ring(level, step, at, 10.0);
				// Adds 4 per enemy hit and caps the total at 20: three enemies heal 12, six heal
				// 20 rather than 24, and none skips the call.
				float heal = 0;
				for (LivingEntity e : Ascended.enemies(sp, at, 10.0)) {
					hit(sp, e, 20.0F);
					heal += 4.0F;
					// Draws a line from the enemy's mid-height to one block above the player.
					drawIn(level, step, e.m_20182_().m_82520_(0, e.m_20206_() / 2.0F, 0), at.m_82520_(0, 1, 0));
				}
				if (heal > 0) {
					sp.m_5634_(Math.min(20.0F, heal));
				}
			}
			case RENEWAL -> {
				// Clears slots 0 to 4 except the firing slot, so slot 4 keeps its own cooldown;
				// sync runs after the essence grant so both changes go out together.
				for (int i = 0; i < 5; i++) {
					if (i != slot) {
						data.setCooldown(i, 0);
					}
				}
				Abilities.giveEssence(sp, data, Abilities.maxEssence(data) * 0.4F);
				ring(level, step, at, 4.0);
				Abilities.sync(sp, true);
			}
			case PRISON -> {
				ring(level, step, at, 14.0);
				// Each enemy within 14 takes 12 damage plus two 120-tick effects at amplifiers 3
				// and 1, with sp as their source.
				for (LivingEntity e : Ascended.enemies(sp, at, 14.0)) {
					hit(sp, e, 12.0F);
					e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 120, 3), sp);
					e.m_147207_(new MobEffectInstance(MobEffects.f_19613_, 120, 1), sp);
				}
			}
			case PHANTOM -> {
				sp.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 160, 2)); // 8s of speed
				// The 160-tick lingering window matches the 160-tick effect above.
				LINGERING.put(sp.m_20148_(),
						new Lingering(step, sp.f_8924_.m_129921_() + 160));
			}
			case JUDGMENT -> {
				// Strongest enemy within 24 takes the signature blow.
				LivingEntity best = null;
				// Strict > keeps the first enemy among equal m_21233_ values; with no enemies only
				// the opening runs, and fire still returns true.
				for (LivingEntity e : Ascended.enemies(sp, at, 24.0)) {
					if (best == null || e.m_21233_() > best.m_21233_()) {
						best = e;
					}
				}
				if (best != null) {
					column(level, step, best.m_20182_());
					hit(sp, best, 60.0F);
					level.m_6263_(null, best.m_20185_(), best.m_20186_(), best.m_20189_(),
							SoundEvents.f_12090_, SoundSource.PLAYERS, 1.2F, 1.0F);
				}
			}
		}
		return true;
	}

	private static void hit(ServerPlayer sp, LivingEntity e, float damage) {
		// Zeroes e.f_19802_ before each hit, then deals damage from a source built with sp as both
		// arguments.
		e.f_19802_ = 0;
		e.m_6469_(sp.m_269291_().m_269104_(sp, sp), damage);
	}

	// ─── runtime ───
	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// Only the END phase does work, and an empty map skips the server lookup.
		if (event.phase != TickEvent.Phase.END || LINGERING.isEmpty()) {
			return;
		}
		int now = event.getServer().m_129921_();
		Iterator<Map.Entry<UUID, Lingering>> it = LINGERING.entrySet().iterator();
		// Effects are queued rather than run in the loop: if code reached from hit changed
		// LINGERING mid-walk, the HashMap iterator would throw ConcurrentModificationException.
		List<Runnable> later = new ArrayList<>();
		while (it.hasNext()) {
			Map.Entry<UUID, Lingering> e = it.next();
			ServerPlayer sp = event.getServer().m_6846_().m_11259_(e.getKey());
			// The comparison is now > until, so the expiry tick itself still counts as active.
			if (sp == null || !sp.m_6084_() || now > e.getValue().until()) {
				it.remove();
				continue;
			}
			Step step = e.getValue().step();
			if (step.kind() == Kind.TEMPEST && now % 20 == 0) {
				// Tempest pulse, run after the map walk finishes.
				later.add(() -> {
					ring(sp.m_284548_(), step, sp.m_20182_(), 10.0);
					for (LivingEntity x : Ascended.enemies(sp, sp.m_20182_(), 10.0)) {
						hit(sp, x, 8.0F);
					}
				});
			}
			// Bursts come every 5 ticks, and hits only on the ones that are also multiples of 10:
			// at tick 105 there is just a burst, at 110 a burst plus 10 damage to enemies within
			// 3.
			if (step.kind() == Kind.PHANTOM && now % 5 == 0) {
				later.add(() -> {
					burst(sp.m_284548_(), step, sp.m_20182_());
					// Every 10 ticks, enemies within 3 blocks take a hit.
					if (now % 10 == 0) {
						for (LivingEntity x : Ascended.enemies(sp, sp.m_20182_(), 3.0)) {
							hit(sp, x, 10.0F);
						}
					}
				});
			}
		}
		later.forEach(Runnable::run);
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Drops the timer right away; otherwise the tick walk would only remove it once the player
		// lookup returned null.
		LINGERING.remove(event.getEntity().m_20148_());
	}

	// ─── vocabulary ───
	private static DustParticleOptions dust(Step step, float size) {
		// Unpacks 0xRRGGBB into 0 to 1 floats, ignoring any higher bits: 0xF2701E gives 242/255 ≈
		// 0.949, 112/255 ≈ 0.439 and 30/255 ≈ 0.118.
		int c = step.color();
		return new DustParticleOptions(
				new Vector3f(((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f), size);
	}

	private static void burst(ServerLevel level, Step step, Vec3 at) {
		// Centered one block above at: 40 colored dust plus 24 of the step's particle, spread over
		// a small box.
		level.m_8767_(dust(step, 1.6F), at.f_82479_, at.f_82480_ + 1.0, at.f_82481_, 40, 0.8, 1.0, 0.8, 0.02);
		level.m_8767_(step.particle(), at.f_82479_, at.f_82480_ + 1.0, at.f_82481_, 24, 0.6, 0.9, 0.6, 0.05);
	}

	private static void ring(ServerLevel level, Step step, Vec3 at, double radius) {
		// About eight points per block of radius, truncated: radius 10 gives 80 evenly spaced
		// points, and the i % 3 check adds the step particle to 27 of them (i = 0, 3, …, 78).
		int n = (int) (radius * 8);
		for (int i = 0; i < n; i++) {
			double a = 2 * Math.PI * i / n;
			double x = at.f_82479_ + Math.cos(a) * radius;
			double z = at.f_82481_ + Math.sin(a) * radius;
			level.m_8767_(dust(step, 1.4F), x, at.f_82480_ + 0.3, z, 1, 0, 0.1, 0, 0);
			if (i % 3 == 0) {
				level.m_8767_(step.particle(), x, at.f_82480_ + 0.5, z, 1, 0, 0.2, 0, 0.01);
			}
		}
	}

	private static void column(ServerLevel level, Step step, Vec3 at) {
		// Fourteen layers 0.7 apart reach 9.1 blocks above the target's position.
		for (int y = 0; y < 14; y++) {
			level.m_8767_(dust(step, 1.8F), at.f_82479_, at.f_82480_ + y * 0.7, at.f_82481_, 3, 0.15, 0.2, 0.15, 0);
			level.m_8767_(step.particle(), at.f_82479_, at.f_82480_ + y * 0.7, at.f_82481_, 1, 0.1, 0.1, 0.1, 0.01);
		}
	}

	private static void drawIn(ServerLevel level, Step step, Vec3 from, Vec3 to) {
		Vec3 d = to.m_82546_(from);
		// Nine points at fractions 0, 1/8 … 1, so both endpoints get a particle.
		for (int i = 0; i <= 8; i++) {
			Vec3 p = from.m_82549_(d.m_82490_(i / 8.0));
			level.m_8767_(dust(step, 1.0F), p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
		}
	}
}
