package com.talnolix.spell;

import com.talnolix.TalnoLix;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * The clan roster, split into canon and non-canon clans.
 */
public final class Clans {

    /** A clan. {@code canon} marks the canon clans. */
    public record Clan(ResourceLocation id, boolean canon) {

        /** The lang key for this clan's name. */
        public String translationKey() {
            // The key is built as "clan.<namespace>.<path>", the same shape Clans.translationKey
            // produces for a raw id.
            return "clan." + id.m_135827_() + "." + id.m_135815_();
        }
    }

    /**
     * Order is canon first, then non-canon; the list is immutable, so clans are added only here.
     */
    public static final List<Clan> ALL = List.of(
            // Canon clans.
            new Clan(TalnoLix.id("valor"), true),
            new Clan(TalnoLix.id("song"), true),
            new Clan(TalnoLix.id("night"), true),
            // Non-canon clans.
            new Clan(TalnoLix.id("ashen_spear"), false),
            new Clan(TalnoLix.id("silent_tide"), false),
            new Clan(TalnoLix.id("iron_lantern"), false),
            new Clan(TalnoLix.id("woven_star"), false));

    public static boolean isKnown(ResourceLocation id) {
        // Linear scan over the roster; a null id matches nothing and returns false.
        return ALL.stream().anyMatch(c -> c.id().equals(id));
    }

    /** Resolves a raw clan id to its lang translation key. */
    public static String translationKey(ResourceLocation id) {
        return "clan." + id.m_135827_() + "." + id.m_135815_();
    }

    private Clans() {}
}
