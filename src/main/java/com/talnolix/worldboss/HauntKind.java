/*
 * Holds the seven haunt kinds, each fixing a plain id, aspect and memory ids namespaced through
 * TalnoLix.id, a packed colour, a speed, and a width and height; lookups resolve kinds by id
 * string or by ordinal.
 */
package com.talnolix.worldboss;

import com.talnolix.TalnoLix;

import net.minecraft.resources.ResourceLocation;

/** The haunt roster: id, aspect, memory, colour, speed and size of each kind. */
public enum HauntKind {
	/**
	 * Colours are packed 0xRRGGBB, the form HauntFx.dust splits into 0 to 1 channels.
	 */
	NIGHT_VISITOR("night_visitor", "dreamreaper", "burnt_glove", 0x9A6BE0, 0.26, 0.9f, 3.2f),
	MASKED_WALKER("masked_walker", "the_relentless", "rusted_cleaver", 0xC8C8C0, 0.17, 1.1f, 2.6f),
	WELL_WRAITH("well_wraith", "seventh_night", "cursed_reel", 0x4FA8B8, 0.27, 1.3f, 1.5f),
	GATEMAW("gatemaw", "the_underside", "rift_spore", 0xC23A6A, 0.20, 2.0f, 2.6f),
	BROOD_QUEEN("brood_queen", "perfect_organism", "acid_carapace", 0x7ED44A, 0.27, 2.6f, 1.6f),
	LISTENER("listener", "silent_hunter", "silence_horn", 0xD8C080, 0.30, 1.0f, 3.3f),
	MIMIC("mimic", "thing_that_wears", "blood_test_dish", 0xC83030, 0.30, 0.8f, 2.5f);

	public final String id;
	public final ResourceLocation aspect;
	public final ResourceLocation memory;
	public final int color;
	public final double speed;
	public final float width;
	public final float height;

	HauntKind(String id, String aspect, String memory, int color, double speed, float width, float height) {
		this.id = id;
		this.aspect = TalnoLix.id(aspect);
		this.memory = TalnoLix.id(memory);
		this.color = color;
		this.speed = speed;
		this.width = width;
		this.height = height;
	}

	public String nameKey() {
		return "entity.shadowslave.haunt." + id;
	}

	/**
	 * Linear scan over all kinds; an unknown id gives null, so callers must check.
	 */
	public static HauntKind byId(String id) {
		for (HauntKind k : values()) if (k.id.equals(id)) return k;
		return null;
	}

	/** Out-of-range ordinals fall back to the Night Visitor. */
	public static HauntKind byOrdinal(int i) {
		// Both ends are guarded: -1 or 7 both resolve to NIGHT_VISITOR rather than throwing.
		return i >= 0 && i < values().length ? values()[i] : NIGHT_VISITOR;
	}
}
