/*
 * Defines the seven weaves and the bitmask helpers that read them from SoulData. Bit i of the mask
 * is the weave with ordinal i. Each weave names the boss whose death rewards it, a map of named
 * stat bonuses and a list of attribute modifiers. stat and applyAttributes scale every bonus by
 * 1.5 once all seven bits are set.
 */
package com.talnolix.trait;

import com.talnolix.soul.SoulData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class WeaveLineage {

    public static final String MODIFIER_PREFIX = "Weave ";

    /**
     * Applied by multiplier, which stat and applyAttributes use, only when hasLegacy holds.
     */
    public static final float LEGACY_MULTIPLIER = 1.5f;

    /**
     * Compared against game time in WeaveEvents, so the rescue can fire again 24000 ticks after
     * the last one.
     */
    public static final long UNBROKEN_COOLDOWN_TICKS = 24000L;

    public static final float UNBROKEN_HEALTH = 0.4f;

    /**
     * Seven bits, one per enum constant. Masking with ALL ignores any higher bits in the stored
     * value.
     */
    public static final int ALL = 0b1111111;

    public record Attr(Supplier<Attribute> attribute, double amount, AttributeModifier.Operation operation) {
        /**
         * A short factory used in the enum constants below. The supplier lets each attribute be
         * looked up when it is needed.
         */
        private static Attr attr(Supplier<Attribute> attribute, double amount, AttributeModifier.Operation operation) {
            return new Attr(attribute, amount, operation);
        }
    }

    public enum Weave {
        BLOOD(0xB0182A, "shadowslave:gate_warden",
                Map.of("lifesteal", 0.04f, "magic_taken", -0.15f),
                List.of(Attr.attr(() -> Attributes.f_22276_, 4.0, AttributeModifier.Operation.ADDITION))),
        BONE(0xE8E0C8, "shadowslave:barrow_king",
                Map.of("fall_taken", -0.30f),
                List.of(
                        Attr.attr(() -> Attributes.f_22284_, 3.0, AttributeModifier.Operation.ADDITION),
                        Attr.attr(() -> Attributes.f_22285_, 2.0, AttributeModifier.Operation.ADDITION),
                        Attr.attr(() -> Attributes.f_22278_, 0.2, AttributeModifier.Operation.ADDITION))),
        SOUL(0x7FD8FF, "shadowslave:drowned_champion",
                Map.of("max_essence", 0.20f, "ability_cost", -0.10f, "cooldown_rate", 0.05f),
                List.of()),
        FLESH(0xD86A6A, "shadowslave:hollow_king",
                Map.of("heal_on_kill", 2.0f, "projectile_taken", -0.10f),
                List.of(Attr.attr(() -> Attributes.f_22276_, 4.0, AttributeModifier.Operation.ADDITION))),
        SPIRIT(0xB9F5E0, "shadowslave:crow_mother",
                Map.of("dodge", 0.05f, "echo_damage", 0.15f),
                List.of(Attr.attr(() -> Attributes.f_22279_, 0.05, AttributeModifier.Operation.MULTIPLY_BASE))),
        MIND(0xC7A8FF, "shadowslave:unwritten_king",
                Map.of("cooldown_rate", 0.10f, "xp_gain", 0.15f, "memory_chance", 0.25f),
                List.of()),
        SHADOW(0x4A3A66, "shadowslave:lantern_host",
                Map.of("damage_night", 0.15f, "damage_vs_bosses", 0.10f),
                List.of(Attr.attr(() -> Attributes.f_22281_, 1.0, AttributeModifier.Operation.ADDITION)));

        /**
         * A 0xRRGGBB value used for the name text colour and the grant particles.
         */
        public final int color;
        public final String bossId;
        public final Map<String, Float> stats;
        public final List<Attr> attributes;

        Weave(int color, String bossId, Map<String, Float> stats, List<Attr> attributes) {
            this.color = color;
            this.bossId = bossId;
            this.stats = stats;
            this.attributes = attributes;
        }

        /**
         * Stored masks and miss counters depend on ordinal, so reordering the constants would
         * change which saved bit means which weave.
         */
        public int bit() { return 1 << ordinal(); }
        public String id() { return name().toLowerCase(Locale.ROOT); }
        public String key() { return "weave.shadowslave." + id(); }

        public MutableComponent displayName() {
            return Component.m_237115_(key()).m_130938_(style -> style.m_178520_(color));
        }

        /**
         * Matches ignoring case and returns null for unknown ids, which callers must check.
         */
        public static Weave byId(String id) {
            for (Weave w : values()) {
                if (w.id().equalsIgnoreCase(id)) return w;
            }
            return null;
        }
    }

    private WeaveLineage() {}

    public static boolean has(SoulData data, Weave w) {
        // Tests the raw stored bit, so BONE, with ordinal 1, checks the value 2.
        return (data.getWeaves() & w.bit()) != 0;
    }

    public static int count(SoulData data) {
        return Integer.bitCount(data.getWeaves() & ALL);
    }

    public static boolean hasLegacy(SoulData data) {
        // True only when all seven low bits are set.
        return (data.getWeaves() & ALL) == ALL;
    }

    public static float multiplier(SoulData data) {
        return hasLegacy(data) ? LEGACY_MULTIPLIER : 1.0f;
    }

    public static List<Weave> held(SoulData data) {
        List<Weave> out = new ArrayList<>();
        for (Weave w : Weave.values()) {
            if (has(data, w)) out.add(w);
        }
        return out;
    }

    public static boolean hasFirstSix(SoulData data) {
        // Clears the SHADOW bit (ordinal 6, value 64) from ALL, which gives 63 for the other six.
        int six = ALL & ~Weave.SHADOW.bit();
        return (data.getWeaves() & six) == six;
    }

    /**
     * Sums one key over held weaves, then applies the multiplier. For "cooldown_rate", SOUL 0.05
     * plus MIND 0.10 gives 0.15, or 0.225 with the full set. Keys no weave defines give 0.
     */
    public static float stat(SoulData data, String key) {
        int mask = data.getWeaves();
        if (mask == 0) return 0f;
        float total = 0f;
        for (Weave w : Weave.values()) {
            if ((mask & w.bit()) != 0) {
                Float v = w.stats.get(key);
                if (v != null) total += v;
            }
        }
        return total * multiplier(data);
    }

    /**
     * Reads the key from a single weave, still scaled by the full-set multiplier, and gives 0 when
     * the weave is not held.
     */
    public static float stat(SoulData data, Weave w, String key) {
        if (!has(data, w)) return 0f;
        Float v = w.stats.get(key);
        return v == null ? 0f : v * multiplier(data);
    }

    // Stable per weave and slot, so a reapply replaces the earlier modifier.
    public static UUID modifierId(Weave w, int index) {
        return UUID.nameUUIDFromBytes(("shadowslave:weave/" + w.id() + "/" + index).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Every modifier slot of every weave is removed and then re-added only for held weaves, with
     * the current multiplier. Calling it again therefore drops lost weaves and rescales bonuses
     * without stacking them.
     */
    public static void applyAttributes(ServerPlayer sp, SoulData data) {
        float mult = multiplier(data);
        for (Weave w : Weave.values()) {
            for (int i = 0; i < w.attributes.size(); i++) {
                Attr a = w.attributes.get(i);
                AttributeInstance inst = sp.m_21051_(a.attribute().get());
                if (inst == null) continue;
                UUID id = modifierId(w, i);
                inst.m_22120_(id);
                if (has(data, w)) {
                    inst.m_22125_(new AttributeModifier(id, MODIFIER_PREFIX + w.id(), a.amount() * mult, a.operation()));
                }
            }
        }
        // Removing or shrinking a modifier can lower the maximum below current health, so health
        // is cut down to fit.
        if (sp.m_21223_() > sp.m_21233_()) {
            sp.m_21153_(sp.m_21233_());
        }
    }

    /**
     * Joins the names of held weaves in enum order with gray commas, or gives a gray "none" text
     * when the player holds none.
     */
    public static Component summary(SoulData data) {
        List<Weave> held = held(data);
        if (held.isEmpty()) return Component.m_237115_("weave.shadowslave.none").m_130940_(ChatFormatting.GRAY);
        MutableComponent out = Component.m_237119_();
        for (int i = 0; i < held.size(); i++) {
            if (i > 0) out.m_7220_(Component.m_237113_(", ").m_130940_(ChatFormatting.GRAY));
            out.m_7220_(held.get(i).displayName());
        }
        return out;
    }
}
