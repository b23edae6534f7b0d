package com.talnolix.artisan;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * A custom effect carved into an item. Inscriptions are stored as a list under the item's
 * {@code shadowslave_inscriptions} tag.
 *
 * <p>{@code effect} and {@code trigger} are the internal IDs. Display text lives in the
 * lang file and is resolved on the client. TARGETED effects are only valid for ON_HIT, where
 * they hit the struck target, and WHEN_HURT, where they hit the attacker. Continuous
 * triggers (WHILE_HELD / WHILE_WORN) only accept a small set of self effects.</p>
 */
public record Inscription(String name, Inscription.Trigger trigger, Inscription.Effect effect, int level, String author) {
	public static final String KEY = "shadowslave_inscriptions";
	public static final int MAX_LEVEL = 5;
	public static final int MAX_NAME = 24;

	public enum Trigger {
		ON_HIT(1, false),
		WHEN_HURT(1, false),
		ON_KILL(1, false),
		ON_EAT(0, false),
		ON_MINE(1, false),
		WHILE_HELD(3, true),
		WHILE_WORN(3, true);

		/** Flat amount added to the XP cost. */
		public final int weight;
		public final boolean continuous;

		Trigger(int weight, boolean continuous) {
			this.weight = weight;
			this.continuous = continuous;
		}

		public String id() {
			return name().toLowerCase(Locale.ROOT);
		}

		@Nullable
		public static Trigger byId(String id) {
			// Returns null for an unknown or null id; callers treat that as a corrupt entry.
			for (Trigger t : values()) if (t.id().equals(id)) return t;
			return null;
		}
	}

	public enum Effect {
		// Targeted: applied to the struck target, or to the attacker for WHEN_HURT.
		IGNITE(true, 2, null), SLOW(true, 1.5, () -> MobEffects.f_19597_), WEAKEN(true, 1.5, () -> MobEffects.f_19613_),
		POISON(true, 2, () -> MobEffects.f_19614_), WITHER(true, 2.5, () -> MobEffects.f_19615_), LIGHTNING(true, 3, null),
		KNOCKUP(true, 1.5, null),

		// Healing.
		LIFESTEAL(false, 2.5, null), HEAL(false, 2.5, null),

		// Self effects.
		REGEN(false, 2, () -> MobEffects.f_19605_), SPEED(false, 1.5, () -> MobEffects.f_19596_),
		STRENGTH(false, 2.5, () -> MobEffects.f_19600_), RESISTANCE(false, 2.5, () -> MobEffects.f_19606_),
		ABSORPTION(false, 2, () -> MobEffects.f_19617_), NIGHT_VISION(false, 1, () -> MobEffects.f_19611_),
		HASTE(false, 1.5, () -> MobEffects.f_19598_), LEAP(false, 1, () -> MobEffects.f_19603_),
		FIRE_WARD(false, 1.5, () -> MobEffects.f_19607_), GILLS(false, 1, () -> MobEffects.f_19608_),
		NOURISH(false, 1.5, null), WISDOM(false, 2, null), SOULFIRE(false, 2.5, null);

		public final boolean onTarget;
		/** Level * weight (rounded up) is the base XP cost. */
		public final double weight;
		@Nullable private final Supplier<MobEffect> status;

		Effect(boolean onTarget, double weight, @Nullable Supplier<MobEffect> status) {
			this.onTarget = onTarget;
			this.weight = weight;
			this.status = status;
		}

		@Nullable
		public MobEffect status() {
			// Mob effects are looked up lazily through the supplier so the enum does not need the
			// registry at class load.
			return status == null ? null : status.get();
		}

		public String id() {
			return name().toLowerCase(Locale.ROOT);
		}

		@Nullable
		public static Effect byId(String id) {
			for (Effect e : values()) if (e.id().equals(id)) return e;
			return null;
		}
	}

	/** Targeted effects need ON_HIT or WHEN_HURT; continuous triggers take only a few self effects. */
	public static boolean valid(Trigger t, Effect e) {
		// Targeted effects are decided here before the continuous check, so no targeted effect can
		// pair with WHILE_HELD or WHILE_WORN.
		if (e.onTarget) return t == Trigger.ON_HIT || t == Trigger.WHEN_HURT;
		if (t.continuous) {
			return e == Effect.SPEED || e == Effect.NIGHT_VISION || e == Effect.HASTE
					|| e == Effect.LEAP || e == Effect.FIRE_WARD || e == Effect.GILLS;
		}
		return true;
	}

	// ---- tuning ----

	public int xpCost() {
		return cost(trigger, effect, level);
	}

	public static int cost(Trigger t, Effect e, int level) {
		// Example: level 3 WITHER on ON_HIT costs ceil(3 * 2.5) + 1 = 9; ON_EAT adds nothing, so
		// the floor of 1 only matters for a level of 0 or below.
		return Math.max(1, (int) Math.ceil(level * e.weight) + t.weight);
	}

	public static int burnSeconds(int level) {
		return 2 * level;
	}

	/** Enemy debuffs: 2s base plus 2s per level. Level 5 lasts 12s. */
	public static int debuffTicks(int level) {
		return 40 + 40 * level;
	}

	/** Amplifier rises by one every two levels. */
	public static int amplifier(int level) {
		// Level 1 or 2 gives amplifier 0 (I), 3 or 4 gives 1 (II), 5 gives 2 (III); the clamp
		// keeps level 0 at 0 rather than rounding toward zero from -1.
		return Math.max(0, (level - 1) / 2);
	}

	/** Self buffs: 3s base plus 2s per level. Level 5 gives 13s. */
	public static int buffTicks(int level) {
		return 60 + 40 * level;
	}

	public static int lightningChance(int level) {
		return 4 * level;
	}

	/** Health restored: one point per level, half that for lifesteal. */
	public static float healAmount(Effect e, int level) {
		return e == Effect.LIFESTEAL ? 0.5f * level : (float) level;
	}

	// ---- display (resolving through the lang file keeps this side-neutral and translatable) ----

	public Component title() {
		return Component.m_237113_(name + " " + roman(level));
	}

	public static MutableComponent describe(Trigger t, Effect e, int level) {
		Object arg = switch (e) {
			case IGNITE -> burnSeconds(level);
			case SLOW, WEAKEN, POISON, WITHER -> roman(amplifier(level) + 1) + ", " + (debuffTicks(level) / 20) + "s";
			case LIGHTNING -> lightningChance(level) + "%";
			// Heal amounts are health points, so halving shows hearts: level 3 lifesteal is 1.5
			// points, shown as 0.8 after rounding to one decimal.
			case LIFESTEAL, HEAL -> fmt(healAmount(e, level) / 2);
			case NOURISH -> level;
			case WISDOM -> 2 * level;
			case SOULFIRE -> 2 * level;
			case KNOCKUP -> "";
			// Continuous buffs show amplifier capped at 1 (II) and no duration, because they are
			// reapplied while held or worn rather than timed.
			default -> t.continuous
					? roman(Math.min(1, amplifier(level)) + 1) // continuous buffs top out at II
					: roman(amplifier(level) + 1) + ", " + (buffTicks(level) / 20) + "s";
		};
		// targeted effects on WHEN_HURT are cast at the attacker
		String suffix = (e.onTarget && t == Trigger.WHEN_HURT) ? ".attacker" : "";
		return Component.m_237115_("inscription.shadowslave.trigger." + t.id())
				.m_130946_(": ")
				.m_7220_(Component.m_237110_("inscription.shadowslave.effect." + e.id() + suffix, new Object[]{arg}));
	}

	public MutableComponent describe() {
		return describe(trigger, effect, level);
	}

	static String fmt(float f) {
		// Whole numbers print without a decimal point, so 2.0 shows as "2".
		return f == Math.floor(f) ? String.valueOf((int) f) : String.format(Locale.ROOT, "%.1f", f);
	}

	public static String roman(int n) {
		return switch (n) {
			case 1 -> "I";
			case 2 -> "II";
			case 3 -> "III";
			case 4 -> "IV";
			case 5 -> "V";
			case 6 -> "VI";
			case 7 -> "VII";
			// Numbers above seven fall back to digits; the largest shown is III for level 5.
			default -> String.valueOf(n);
		};
	}

	/** Tooltip lines for every inscription on the stack (name, then what it does). */
	public static List<Component> tooltip(ItemStack stack) {
		List<Component> out = new ArrayList<>();
		for (Inscription i : read(stack)) {
			out.add(Component.m_237113_("✦ ").m_7220_(i.title()).m_130940_(ChatFormatting.LIGHT_PURPLE));
			out.add(Component.m_237113_("   ").m_7220_(i.describe()).m_130940_(ChatFormatting.DARK_PURPLE));
		}
		return out;
	}

	// ---- persistence ----

	public CompoundTag save() {
		CompoundTag t = new CompoundTag();
		t.m_128359_("name", name);
		t.m_128359_("trigger", trigger.id());
		t.m_128359_("effect", effect.id());
		t.m_128405_("level", level);
		// An empty author is left out of the tag; load() reads a missing string back as empty, so
		// the round trip keeps it.
		if (!author.isEmpty()) t.m_128359_("author", author);
		return t;
	}

	@Nullable
	public static Inscription load(CompoundTag t) {
		Trigger trigger = Trigger.byId(t.m_128461_("trigger"));
		Effect effect = Effect.byId(t.m_128461_("effect"));
		// Triggers and effects are re-resolved and re-validated on load, so an unknown id or a
		// pair that valid() now rejects drops just that entry; read() skips the null.
		if (trigger == null || effect == null || !valid(trigger, effect)) return null; // corrupt → lose the inscription, not the item
		// Stored levels are clamped to 1..MAX_LEVEL, so a missing level (read as 0) loads as 1 and
		// a tampered 99 loads as 5.
		int level = Math.max(1, Math.min(MAX_LEVEL, t.m_128451_("level")));
		return new Inscription(cleanName(t.m_128461_("name")), trigger, effect, level, t.m_128461_("author"));
	}

	public static List<Inscription> read(ItemStack stack) {
		CompoundTag tag = stack.m_41783_();
		// 10 = compound tag type
		return tag == null ? List.of() : read(tag.m_128437_(KEY, 10));
	}

	public static List<Inscription> read(ListTag list) {
		List<Inscription> out = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			Inscription ins = load(list.m_128728_(i));
			if (ins != null) out.add(ins);
		}
		return out;
	}

	public static ListTag write(List<Inscription> list) {
		ListTag out = new ListTag();
		for (Inscription i : list) out.add(i.save());
		return out;
	}

	public static void write(ItemStack stack, List<Inscription> list) {
		if (list.isEmpty()) {
			// Removing the key instead of writing an empty list leaves stacks with no inscriptions
			// free of the tag, and a stack with no tag is left untagged.
			if (stack.m_41783_() != null) stack.m_41783_().m_128473_(KEY);
		} else stack.m_41784_().m_128365_(KEY, write(list));
	}

	/** Strips control and formatting characters, trims, caps length, and never returns blank. */
	public static String cleanName(String raw) {
		StringBuilder b = new StringBuilder();
		for (char c : (raw == null ? "" : raw).toCharArray()) {
			// The section sign starts a chat formatting code, so dropping it stops a name from
			// restyling the tooltip.
			if (c == '§' || Character.isISOControl(c)) continue;
			b.append(c);
			// The cap counts kept characters before trimming, so a name with leading spaces can
			// end up shorter than MAX_NAME.
			if (b.length() >= MAX_NAME) break;
		}
		String s = b.toString().trim();
		// A blank or fully stripped name falls back to a fixed label so title() never renders only
		// a numeral.
		return s.isEmpty() ? "Inscription" : s;
	}
}
