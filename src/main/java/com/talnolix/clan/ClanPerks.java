package com.talnolix.clan;

import com.talnolix.TalnoLix;
import com.talnolix.soul.Origin;
import com.talnolix.soul.SoulData;

import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.jetbrains.annotations.Nullable;

/**
 * The Clans and their perks.
 * <p>
 * A soul only has a Clan under the Legacy origin ({@link #clanOf}); every perk check goes
 * through {@link #is}.
 * <ul>
 *   <li>{@link #VALOR} — armor toughness and knockback bonuses.</li>
 *   <li>{@link #SONG} — +15% ranged damage.</li>
 *   <li>{@link #NIGHT} — night vision and +10% speed at night or in the dark.</li>
 *   <li>{@link #ASHEN_SPEAR} — +10% melee damage.</li>
 *   <li>{@link #SILENT_TIDE} — water breathing while underwater.</li>
 *   <li>{@link #IRON_LANTERN} — +10% shadow fragments.</li>
 *   <li>{@link #WOVEN_STAR} — +25% essence regeneration.</li>
 * </ul>
 */
public final class ClanPerks {

    /**
     * These ids are compared to the clan stored on a soul, so they have to match the ids used in
     * Clans.
     */
    public static final ResourceLocation VALOR = TalnoLix.id("valor");
    public static final ResourceLocation SONG = TalnoLix.id("song");
    public static final ResourceLocation NIGHT = TalnoLix.id("night");
    public static final ResourceLocation ASHEN_SPEAR = TalnoLix.id("ashen_spear");
    public static final ResourceLocation SILENT_TIDE = TalnoLix.id("silent_tide");
    public static final ResourceLocation IRON_LANTERN = TalnoLix.id("iron_lantern");
    public static final ResourceLocation WOVEN_STAR = TalnoLix.id("woven_star");

    /** The starting Memory each Clan is known for. */
    private static final Map<ResourceLocation, ResourceLocation> STARTING_MEMORY = Map.of(
            VALOR, TalnoLix.id("valor_blade"),
            SONG, TalnoLix.id("song_bow"),
            NIGHT, TalnoLix.id("night_cloak"),
            ASHEN_SPEAR, TalnoLix.id("ashen_spear"),
            SILENT_TIDE, TalnoLix.id("tide_charm"),
            IRON_LANTERN, TalnoLix.id("iron_lantern"),
            WOVEN_STAR, TalnoLix.id("woven_cloak"));

    /** The Memory each Clan offers its members at Exalted standing. */
    private static final Map<ResourceLocation, ResourceLocation> EXALTED_MEMORY = Map.of(
            VALOR, TalnoLix.id("valor_aegis"),
            SONG, TalnoLix.id("song_crossbow"),
            NIGHT, TalnoLix.id("night_fang"),
            ASHEN_SPEAR, TalnoLix.id("ashen_halberd"),
            SILENT_TIDE, TalnoLix.id("tide_trident"),
            IRON_LANTERN, TalnoLix.id("lantern_maul"),
            WOVEN_STAR, TalnoLix.id("star_boots"));

    /**
     * Null for a null clan or for a clan with no entry; the trade list then leaves the writ out.
     */
    @org.jetbrains.annotations.Nullable
    public static ResourceLocation exaltedMemory(@org.jetbrains.annotations.Nullable ResourceLocation clan) {
        return clan == null ? null : EXALTED_MEMORY.get(clan);
    }

    /** Valor's armor toughness bonus. */
    public static final double VALOR_TOUGHNESS = 2.0;
    /** Valor's knockback bonus. */
    public static final double VALOR_KNOCKBACK = 0.1;

    /** Night's speed modifier, active at night or in the dark. */
    private static final UUID NIGHT_SPEED_ID = UUID.fromString("9b3e5d17-2c4a-4e8f-b6d1-0a7c3f5e9b01");

    /** The clan a soul answers to — only under the Legacy origin; {@code null} otherwise. */
    @org.jetbrains.annotations.Nullable
    public static ResourceLocation clanOf(SoulData data) {
        // Any other origin has no clan, even when one is stored, so every perk below is switched
        // off.
        return data.getOrigin() == Origin.LEGACY ? data.getClan() : null;
    }

    public static boolean is(SoulData data, ResourceLocation clan) {
        // Written this way round so a null clanOf simply yields false.
        return clan.equals(clanOf(data));
    }

    /** The starting Memory of a clan, or {@code null} if there is none. */
    @org.jetbrains.annotations.Nullable
    public static ResourceLocation startingMemory(@org.jetbrains.annotations.Nullable ResourceLocation clan) {
        return clan == null ? null : STARTING_MEMORY.get(clan);
    }

    /** Ashen Spear: +10% melee damage. */
    public static float meleeMultiplier(SoulData data) {
        return is(data, ASHEN_SPEAR) ? 1.1f : 1.0f;
    }

    /** Song: +15% ranged damage. */
    public static float rangedMultiplier(SoulData data) {
        return is(data, SONG) ? 1.15f : 1.0f;
    }

    /** Iron Lantern: +10% shadow fragments. */
    public static float fragmentMultiplier(SoulData data) {
        return is(data, IRON_LANTERN) ? 1.1f : 1.0f;
    }

    /** Woven Star: the essence pool refills a quarter faster. */
    public static float essenceRegenMultiplier(SoulData data) {
        return is(data, WOVEN_STAR) ? 1.25f : 1.0f;
    }

    /** Applies the per-second clan effects to a player. */
    public static void tickSecond(ServerPlayer sp, SoulData data) {
        // Night sees in the dark. Refreshed, never permanent: losing the clan ends the sight.
        boolean night = is(data, NIGHT) && (sp.m_9236_().m_46462_() || sp.m_9236_().m_46803_(sp.m_20183_()) <= 7);
        if (night) {
            MobEffectInstance current = sp.m_21124_(MobEffects.f_19611_);
            // The effect is refreshed only under 240 ticks, so night vision stays on without the
            // fading flicker near the end, and is not reapplied every second.
            if (current == null || current.m_19557_() < 240) {
                // 400 ticks run for 20 seconds; being ambient and without particles keeps it quiet
                // on screen.
                sp.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 400, 0, true, false, true));
            }
        }
        setNightSpeed(sp, night);

        // Silent Tide breathes underwater.
        if (is(data, SILENT_TIDE) && sp.m_5842_()) {
            // 60 ticks is three seconds, longer than the one-second refresh, so breathing holds
            // while submerged and ends soon after leaving the water.
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19608_, 60, 0, true, false, true));
        }
    }

    private static void setNightSpeed(ServerPlayer sp, boolean on) {
        AttributeInstance speed = sp.m_21051_(Attributes.f_22279_);
        if (speed == null) return;
        // The fixed UUID keeps the modifier single: it is added once and found again to remove.
        boolean has = speed.m_22111_(NIGHT_SPEED_ID) != null;
        if (on && !has) {
            // MULTIPLY_BASE adds 10% of base speed, for example 0.1 base becoming 0.11.
            speed.m_22118_(new AttributeModifier(NIGHT_SPEED_ID, "Clan Night", 0.10, AttributeModifier.Operation.MULTIPLY_BASE));
        } else if (!on && has) {
            speed.m_22120_(NIGHT_SPEED_ID);
        }
    }

    private ClanPerks() {}
}
