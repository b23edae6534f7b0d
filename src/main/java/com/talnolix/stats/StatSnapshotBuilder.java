/*
 * Builds a StatSnapshot for one server player from four parts: soul summary lines, one row per
 * attribute with each modifier tagged by its source, combined named bonuses, and a list of active
 * entries. build reads SoulData once, and it may be null. findOwners runs first and maps modifier
 * UUIDs to owners from equipped items, mob effects and slotted charm memories. stats looks each
 * modifier up in that map, then in StatSources.known, then by modifier name. bonuses and active
 * each run the StatSources contributors through a Sink that keeps only one of its two callbacks,
 * and several outside lookups go through safe or safeRun so one throwing call does not stop the
 * whole snapshot.
 */
package com.talnolix.stats;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuningLoader;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.SecondAspect;
import com.talnolix.clan.ClanPerks;
import com.talnolix.forge.FallenSet;
import com.talnolix.forge.ForgedArmorItem;
import com.talnolix.memory.ArmorSets;
import com.talnolix.memory.Echoes;
import com.talnolix.memory.MemoryDef;
import com.talnolix.memory.MemoryEntry;
import com.talnolix.memory.MemoryGrowth;
import com.talnolix.memory.MemoryLoader;
import com.talnolix.seventh.Rebirth;
import com.talnolix.seventh.RebirthBoard;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.soul.SoulStats;
import com.talnolix.trait.IchorBoost;
import com.talnolix.trait.TraitDef;
import com.talnolix.trait.Traits;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

public final class StatSnapshotBuilder {

    /**
     * Attributes listed first in stats, in this order, and shown even when the player has no
     * modifiers on them; each supplier is resolved through safe, so one that throws is left out of
     * the order.
     */
    private static final List<Supplier<Attribute>> CORE = List.of(
            () -> Attributes.f_22276_, () -> Attributes.f_22284_,
            () -> Attributes.f_22285_, () -> Attributes.f_22281_,
            () -> Attributes.f_22283_, () -> Attributes.f_22279_,
            () -> Attributes.f_22278_, () -> Attributes.f_22282_,
            () -> Attributes.f_22286_, ForgeMod.ENTITY_REACH,
            ForgeMod.BLOCK_REACH, ForgeMod.SWIM_SPEED,
            ForgeMod.STEP_HEIGHT_ADDITION);

    /**
     * Exact modifier names that classify puts under ASPECT, checked before the prefix test in
     * startsWithAspectName.
     */
    private static final Set<String> ASPECT_NAMES = Set.of(
            "Iron Oath armor", "Bulwark", "Flower Face",
            "Snow Queen ice stairs", "Chronarch borrowed time",
            "The System", "Unhurried", "Shadow Walker darkness",
            "Chain Warden bound", "Colossus", "Transformation");

    /**
     * Bonus keys shown as plain signed numbers instead of percentages.
     */
    private static final Set<String> FLAT_KEYS = Set.of(
            "essence_on_kill", "heal_on_kill");
    /**
     * Bonus keys shown only as a check mark when positive and as empty text otherwise.
     */
    private static final Set<String> FLAG_KEYS = Set.of(
            "night_vision", "second_wind", "rare_aspect");
    /**
     * Bonus keys whose contributor amounts compound instead of adding; their total is (1 + added)
     * × multiplied − 1.
     */
    private static final Set<String> MULTIPLIED_KEYS = Set.of(
            "essence_regen", "melee_damage", "ranged_damage", "fragment_gain");

    private StatSnapshotBuilder() {}

    /**
     * findOwners must run before stats, because classify reads the UUID map it returns; a missing
     * SoulData reaches every part as null.
     */
    public static StatSnapshot build(ServerPlayer sp) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        Map<UUID, Owner> owners = findOwners(sp, data);
        return new StatSnapshot(
                soul(sp, data),
                stats(sp, data, owners),
                bonuses(sp, data),
                active(sp, data));
    }

    /**
     * Returns an empty list without SoulData. Otherwise it adds rank and aspect (or "none"), then
     * an optional second aspect and clan, soul core and essence from SLEEPER upward, then echoes
     * and rebirths when there are any.
     */
    private static List<StatSnapshot.Line> soul(ServerPlayer sp, @Nullable SoulData data) {
        List<StatSnapshot.Line> out = new ArrayList<>();
        if (data == null) return out;
        Rank rank = data.getRank();
        out.add(new StatSnapshot.Line(key("rank"), Component.m_237115_(rank.translationKey()), null));
        ResourceLocation aspect = data.getAspect();
        out.add(new StatSnapshot.Line(key("aspect"),
                aspect == null ? key("none") : Component.m_237115_(Aspects.translationKey(aspect)),
                aspect == null ? null : Component.m_237115_(Aspects.translationKey(aspect) + ".desc")));
        // The second-aspect lookup goes through safe, so an exception only hides this line.
        ResourceLocation second = safe(() -> SecondAspect.chosen(sp));
        if (second != null) {
            out.add(new StatSnapshot.Line(key("second_aspect"),
                    Component.m_237115_(Aspects.translationKey(second)),
                    Component.m_237115_(Aspects.translationKey(second) + ".desc")));
        }
        ResourceLocation clan = ClanPerks.clanOf(data);
        if (clan != null) {
            // The translation key is built from the clan id's two parts; bonuses and active build
            // the same key, so a change here must be made there too.
            String clanKey = "clan." + clan.m_135827_() + "." + clan.m_135815_();
            out.add(new StatSnapshot.Line(key("clan"),
                    Component.m_237115_(clanKey), Component.m_237115_(clanKey + ".desc")));
        }
        // With 150 fragments and a capacity of 200, and if fill returns 0.75, the line reads "150
        // / 200  (75%)"; essence values are cast to int, so 37.9 shows as 37.
        if (rank.atLeast(Rank.SLEEPER)) {
            int capacity = SoulStats.capacity(rank);
            double fill = SoulStats.fill(data.getFragments(), capacity);
            out.add(new StatSnapshot.Line(key("soul_core"),
                    Component.m_237113_(data.getFragments() + " / " + capacity
                            + "  (" + Math.round(fill * 100.0) + "%)"),
                    key("soul_core.desc")));
            float max = Abilities.maxEssence(data);
            out.add(new StatSnapshot.Line(key("essence"),
                    Component.m_237113_((int) data.getEssence() + " / " + (int) max
                            + "   " + num(essenceRegen(sp, data, max)) + "/s"),
                    null));
        }
        // If the echo lookup throws, echoes is null and the live count shows as 0.
        List<?> echoes = safe(() -> Echoes.findEchoes(sp));
        int echoMax = Echoes.maxActive(data);
        // data cannot be null here because of the early return; the line appears when echo slots
        // exist or any echoes are bound.
        if (echoMax > 0 || !data.getEchoes().isEmpty()) {
            out.add(new StatSnapshot.Line(key("echoes"),
                    Component.m_237113_((echoes == null ? 0 : echoes.size()) + " / " + echoMax
                            + "   (" + data.getEchoes().size() + " bound)"),
                    null));
        }
        // If Rebirth.boost(3) returned 0.3, the text after the mark would read "3   +30%".
        int reborn = Rebirth.count(sp);
        if (reborn > 0) {
            out.add(new StatSnapshot.Line(key("rebirths"),
                    RebirthBoard.mark(reborn)
                            .m_7220_(Component.m_237113_(
                                    reborn + "   +" + Math.round(Rebirth.boost(reborn) * 100.0) + "%")),
                    Component.m_237115_("screen.shadowslave.stats.rebirths.desc")));
        }
        return out;
    }

    /**
     * Multiplies five factors; with a base of 2/s, a clan factor of 1.5 and the rest at 1, the
     * result is 3, and num formats it for the essence line.
     */
    private static float essenceRegen(ServerPlayer sp, SoulData data, float max) {
        return SoulStats.essenceRegenPerSecond(max)
                * ClanPerks.essenceRegenMultiplier(data)
                * Traits.multiplier(data, "essence_regen")
                * aspectRegen(sp, data)
                * ForgedArmorItem.essenceRegenMultiplier(sp);
    }

    /**
     * Gives a neutral 1 when no aspect behavior is active or when the lookup throws, so the
     * product in essenceRegen is left unchanged.
     */
    private static float aspectRegen(ServerPlayer sp, SoulData data) {
        Float f = safe(() -> {
            AspectBehavior behavior = Abilities.active(data);
            return behavior == null ? 1f
                    : behavior.essenceRegenMultiplier(sp, data, AspectTuningLoader.get(data.getAspect()));
        });
        return f == null ? 1f : f;
    }

    /**
     * Source tag for a modifier: the category used for sorting, the label shown, and an optional
     * detail text.
     */
    private record Owner(StatCategory category, Component label, @Nullable Component detail) {}

    /**
     * Uses putIfAbsent throughout, so the first claimant of a UUID wins: equipment slots in enum
     * order, then mob effects, then slotted charms.
     */
    private static Map<UUID, Owner> findOwners(ServerPlayer sp, @Nullable SoulData data) {
        Map<UUID, Owner> owners = new HashMap<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = sp.m_6844_(slot);
            // Empty stacks are skipped; other stacks are tagged MEMORY when MemoryDef recognises
            // them and GEAR otherwise.
            if (stack.m_41619_()) continue;
            StatCategory category = MemoryDef.isMemory(stack) ? StatCategory.MEMORY : StatCategory.GEAR;
            Component name = stack.m_41786_().m_6881_();
            for (AttributeModifier m : stack.m_41638_(slot).values()) {
                owners.putIfAbsent(m.m_22209_(), new Owner(category, name, null));
            }
        }
        for (MobEffectInstance effect : sp.m_21220_()) {
            Component name = effectName(effect);
            // Each effect claims the modifier UUIDs it carries, so stat rows can credit them to
            // the effect by its displayed name and level.
            for (AttributeModifier m : effect.m_19544_().m_19485_().values()) {
                owners.putIfAbsent(m.m_22209_(), new Owner(StatCategory.EFFECT, name, null));
            }
        }
        if (data != null) {
            for (MemoryEntry e : data.getMemories()) {
                // Only charms that are slotted and still resolve to a charm definition claim
                // modifiers.
                if (!e.charmSlotted) continue;
                MemoryDef def = MemoryLoader.get(e.id);
                if (def == null || !def.isCharm()) continue;
                Component name = memoryName(e);
                for (MemoryDef.WornModifier w : def.wornModifiers(e.tier, e.level)) {
                    owners.putIfAbsent(w.modifier().m_22209_(), new Owner(StatCategory.MEMORY, name, null));
                }
                // The growth modifier is rebuilt once for each buff only to read its UUID, so the
                // 0.0 amount passed in has no effect on the match.
                for (MemoryGrowth.Buff b : MemoryGrowth.Buff.values()) {
                    owners.putIfAbsent(MemoryGrowth.modifier(def.id(), b, 0.0, "worn").m_22209_(),
                            new Owner(StatCategory.MEMORY, name, null));
                }
            }
        }
        return owners;
    }

    /**
     * Shows every core attribute the player has, followed by any other registered attribute that
     * carries modifiers; each row lists its non-zero modifiers with their sources.
     */
    private static List<StatSnapshot.Stat> stats(ServerPlayer sp, @Nullable SoulData data,
                                                 Map<UUID, Owner> owners) {
        Set<Attribute> order = new LinkedHashSet<>();
        for (Supplier<Attribute> s : CORE) {
            Attribute a = safe(s::get);
            if (a != null) order.add(a);
        }
        // The LinkedHashSet keeps core attributes at their first position, so adding the whole
        // registry after them only appends the rest.
        for (Attribute a : ForgeRegistries.ATTRIBUTES.getValues()) order.add(a);
        List<StatSnapshot.Stat> out = new ArrayList<>();
        int coreCount = CORE.size();
        int index = 0;
        for (Attribute attribute : order) {
            // Whether an attribute counts as core depends only on its position in the ordered set,
            // compared against the size of CORE.
            boolean core = index++ < coreCount;
            if (!sp.m_21204_().m_22171_(attribute)) continue;
            AttributeInstance inst = sp.m_21051_(attribute);
            if (inst == null) continue;
            if (!core && inst.m_22122_().isEmpty()) continue;
            List<StatSnapshot.Source> sources = new ArrayList<>();
            for (AttributeModifier m : inst.m_22122_()) {
                // Modifiers with an amount of zero change nothing and are left out of the source
                // list.
                if (m.m_22218_() == 0) continue;
                Owner o = classify(sp, data, m, owners);
                sources.add(new StatSnapshot.Source(o.category(), o.label(),
                        formatModifier(attribute, m), o.detail()));
            }
            // List.sort is stable, so modifiers in the same category keep their original order.
            sources.sort(Comparator.comparingInt(s -> s.category().ordinal()));
            out.add(new StatSnapshot.Stat(Component.m_237115_(attribute.m_22087_()),
                    formatTotal(attribute, inst.m_22135_()),
                    formatTotal(attribute, inst.m_22115_()),
                    sources));
        }
        return out;
    }

    /**
     * The first match wins: the owner map, then StatSources.known, then name rules in a fixed
     * order. "Memory growth" must stay before "Memory ", because the shorter prefix also matches
     * it.
     */
    private static Owner classify(ServerPlayer sp, @Nullable SoulData data,
                                  AttributeModifier m, Map<UUID, Owner> owners) {
        Owner owned = owners.get(m.m_22209_());
        if (owned != null) return owned;

        StatSources.Known known = StatSources.known(m.m_22209_());
        if (known != null) {
            return new Owner(known.category(),
                    known.label().apply(sp), null);
        }

        // A null modifier name is treated as empty, so it falls through every rule and ends up as
        // OTHER with a "?" label.
        String name = m.m_22214_() == null ? "" : m.m_22214_();
        if (name.startsWith("Soul core")) {
            Rank rank = data == null ? Rank.NONE : data.getRank();
            return new Owner(StatCategory.RANK,
                    Component.m_237110_("stat_source.shadowslave.soul_core",
                            Component.m_237115_(rank.translationKey())),
                    key("soul_core.desc"));
        }
        if (name.startsWith("Soul Attribute ")) {
            // The rest of the name becomes the trait id, so "Soul Attribute shadowslave:swift"
            // gives shadowslave:swift; if it yields null, the later rules are tried instead.
            ResourceLocation id = ResourceLocation.m_135820_(
                    name.substring("Soul Attribute ".length()));
            if (id != null) {
                return new Owner(StatCategory.SOUL_ATTRIBUTE, Traits.name(id),
                        Component.m_237115_(TraitDef.descKey(id)));
            }
        }
        if (name.equals("Ichor boost")) return ichorOwner(data);
        if (name.startsWith("Memory growth")) {
            return new Owner(StatCategory.MEMORY,
                    Component.m_237115_("stat_source.shadowslave.memory_growth"), null);
        }
        if (name.startsWith("Memory ")) {
            // The namespace is added here, so "Memory iron_band" looks up shadowslave:iron_band;
            // an unknown definition falls back to the raw modifier name.
            ResourceLocation id = ResourceLocation.m_135820_(
                    "shadowslave:" + name.substring("Memory ".length()));
            MemoryDef def = id == null ? null : MemoryLoader.get(id);
            return new Owner(StatCategory.MEMORY,
                    def != null ? Component.m_237115_(MemoryDef.nameKey(id)) : Component.m_237113_(name),
                    null);
        }
        if (name.startsWith("Clan")) {
            ResourceLocation clan = data == null ? null : ClanPerks.clanOf(data);
            Component label = clan == null ? Component.m_237113_(name)
                    : Component.m_237115_("clan." + clan.m_135827_() + "." + clan.m_135815_());
            return new Owner(StatCategory.CLAN, label, null);
        }
        if (name.startsWith("Fallen set")) {
            return new Owner(StatCategory.SET, Component.m_237113_(name), null);
        }
        if (name.startsWith("Echo")) {
            return new Owner(StatCategory.ECHO, Component.m_237113_(name), null);
        }
        // This test ignores case and matches "rebirth" anywhere in the name, unlike the prefix
        // tests above it.
        if (name.toLowerCase(Locale.ROOT).contains("rebirth")) {
            return new Owner(StatCategory.REBIRTH, Component.m_237113_(name), null);
        }
        if (ASPECT_NAMES.contains(name) || startsWithAspectName(name, data)) {
            return new Owner(StatCategory.ASPECT, Component.m_237113_(name), null);
        }
        return new Owner(StatCategory.OTHER,
                Component.m_237113_(name.isEmpty() ? "?" : name), null);
    }

    /**
     * Without data, the count and percentage are 0. The detail's last figure is maxBoosts ×
     * perDrink × 100, so 5 boosts at 0.04 each give 20.
     */
    private static Owner ichorOwner(@Nullable SoulData data) {
        int n = data == null ? 0 : IchorBoost.boosts(data);
        long pct = data == null ? 0 : Math.round(IchorBoost.fraction(data) * 100.0);
        return new Owner(StatCategory.ICHOR,
                Component.m_237110_("stat_source.shadowslave.ichor_boost", n),
                Component.m_237110_("stat_source.shadowslave.ichor_boost.desc",
                        pct, IchorBoost.maxBoosts(),
                        Math.round(IchorBoost.maxBoosts() * IchorBoost.perDrink() * 100.0)));
    }

    /**
     * The aspect id path is compared with underscores turned into spaces against the lowercased
     * name, so shadow_walker matches "Shadow Walker darkness"; the two fixed prefixes match
     * whatever the aspect is.
     */
    private static boolean startsWithAspectName(String name, @Nullable SoulData data) {
        if (data == null || data.getAspect() == null) {
            return name.startsWith("Singularity") || name.startsWith("God Incarnate");
        }
        String path = data.getAspect().m_135815_().replace('_', ' ');
        return name.toLowerCase(Locale.ROOT).startsWith(path)
                || name.startsWith("Singularity") || name.startsWith("God Incarnate");
    }

    /**
     * Running total for one bonus key: added sums additive amounts, and multiplied starts at 1 and
     * collects factors.
     */
    private static final class BonusRow {
        final List<StatSnapshot.Source> sources = new ArrayList<>();
        float added = 0f;
        float multiplied = 1f;
    }

    /**
     * The LinkedHashMap keeps keys in first-seen order: trait keys first, then keys first created
     * by clan, aspect, set or contributor entries.
     */
    private static List<StatSnapshot.Bonus> bonuses(ServerPlayer sp, @Nullable SoulData data) {
        Map<String, BonusRow> rows = new LinkedHashMap<>();
        if (data == null) return List.of();

        for (ResourceLocation id : data.getTraits()) {
            TraitDef def = Traits.get(id);
            if (def == null) continue;
            for (Map.Entry<String, Float> stat : def.stats().entrySet()) {
                // Zero-valued trait stats are skipped, so they neither create a row nor add a
                // source line.
                if (stat.getValue() == 0f) continue;
                BonusRow row = rows.computeIfAbsent(stat.getKey(), k -> new BonusRow());
                row.added += stat.getValue();
                row.sources.add(new StatSnapshot.Source(StatCategory.SOUL_ATTRIBUTE,
                        Traits.name(id), formatBonus(stat.getKey(), stat.getValue()),
                        Component.m_237115_(TraitDef.descKey(id))));
            }
        }

        // Ichor extras are applied only to keys that traits have already created, because the loop
        // walks the rows that exist at this point; changing row values during the loop is allowed
        // since no keys are added.
        if (IchorBoost.boosts(data) > 0) {
            com.talnolix.stats.StatCategory ichor = StatCategory.ICHOR;
            Owner o = ichorOwner(data);
            for (Map.Entry<String, BonusRow> e : rows.entrySet()) {
                float extra = IchorBoost.extraStat(data, e.getKey());
                if (extra == 0f) continue;
                e.getValue().added += extra;
                e.getValue().sources.add(new StatSnapshot.Source(ichor, o.label(),
                        formatBonus(e.getKey(), extra), o.detail()));
            }
        }

        // Clan factors go only to the four listed keys; multiply skips any factor that is
        // effectively 1.
        ResourceLocation clan = ClanPerks.clanOf(data);
        if (clan != null) {
            Component clanName = Component.m_237115_("clan." + clan.m_135827_() + "." + clan.m_135815_());
            multiply(rows, "melee_damage", StatCategory.CLAN, clanName, ClanPerks.meleeMultiplier(data));
            multiply(rows, "ranged_damage", StatCategory.CLAN, clanName, ClanPerks.rangedMultiplier(data));
            multiply(rows, "fragment_gain", StatCategory.CLAN, clanName, ClanPerks.fragmentMultiplier(data));
            multiply(rows, "essence_regen", StatCategory.CLAN, clanName, ClanPerks.essenceRegenMultiplier(data));
        }
        if (data.getAspect() != null) {
            multiply(rows, "essence_regen", StatCategory.ASPECT,
                    Component.m_237115_(Aspects.translationKey(data.getAspect())),
                    aspectRegen(sp, data));
        }
        // Always attempted, but multiply drops it when the forged-armor factor is 1.
        multiply(rows, "essence_regen", StatCategory.SET,
                Component.m_237115_("stat_source.shadowslave.shardforged_set"),
                ForgedArmorItem.essenceRegenMultiplier(sp));

        // For compounding keys each amount becomes a factor of (1 + amount), so 0.1 and then 0.2
        // on melee_damage give 1.1 × 1.2 = 1.32; other keys just add.
        StatSources.Sink sink = new StatSources.Sink() {
            @Override
            public void bonus(String key, StatCategory category, Component label, float amount) {
                if (amount == 0f) return;
                BonusRow row = rows.computeIfAbsent(key, k -> new BonusRow());
                if (MULTIPLIED_KEYS.contains(key)) {
                    row.multiplied *= 1f + amount;
                } else {
                    row.added += amount;
                }
                row.sources.add(new StatSnapshot.Source(category, label,
                        formatBonus(key, amount), null));
            }

            @Override
            public void active(StatCategory category, Component label,
                               String value, Component detail) {
                // only bonuses are collected here
            }
        };
        // Each contributor runs inside safeRun, so a failure is logged and the next contributor
        // still runs; amounts already sent before the failure stay in the rows.
        for (StatSources.Contributor c : StatSources.contributors()) {
            safeRun(() -> c.contribute(sp, data, sink));
        }

        List<StatSnapshot.Bonus> out = new ArrayList<>();
        for (Map.Entry<String, BonusRow> e : rows.entrySet()) {
            String key = e.getKey();
            BonusRow row = e.getValue();
            // With traits adding 0.1 and a clan factor of 1.5, melee_damage totals 1.1 × 1.5 − 1 =
            // 0.65, shown as "+65%"; for other keys any multiplied value is ignored.
            float total = MULTIPLIED_KEYS.contains(key)
                    ? (1f + row.added) * row.multiplied - 1f
                    : row.added;
            row.sources.sort(Comparator.comparingInt(s -> s.category().ordinal()));
            out.add(new StatSnapshot.Bonus(
                    Component.m_264568_("stat_bonus.shadowslave." + key, pretty(key)),
                    formatBonus(key, total), row.sources));
        }
        return out;
    }

    /**
     * Factors within 0.0001 of 1 are treated as no change and add no source line; the source shows
     * multiplier − 1, so 1.25 reads "+25%".
     */
    private static void multiply(Map<String, BonusRow> rows, String key, StatCategory category,
                                 Component label, float multiplier) {
        if (Math.abs(multiplier - 1f) < 0.0001f) return;
        BonusRow row = rows.computeIfAbsent(key, k -> new BonusRow());
        row.multiplied *= multiplier;
        row.sources.add(new StatSnapshot.Source(category, label,
                formatBonus(key, multiplier - 1f), null));
    }

    /**
     * Collects entries with no per-attribute numbers: fallen and forged sets, the memory armor
     * set, clan, traits, ichor, contributor entries and mob effects, sorted by category with a
     * stable sort.
     */
    private static List<StatSnapshot.Source> active(ServerPlayer sp, @Nullable SoulData data) {
        List<StatSnapshot.Source> out = new ArrayList<>();
        for (FallenSet set : FallenSet.values()) {
            int level = set.level(sp);
            // A level of 2 or more shows "Corrupted" and points to the corrupted bonus text; level
            // 1 points to the normal set bonus.
            if (level <= 0) continue;
            String k = "item.shadowslave." + set.id();
            out.add(new StatSnapshot.Source(StatCategory.SET,
                    Component.m_237110_("stat_source.shadowslave.fallen_set", pretty(set.id())),
                    level >= 2 ? "Corrupted" : "",
                    Component.m_237115_(k + (level >= 2 ? ".corrupted_bonus" : ".set_bonus"))));
        }
        if (ForgedArmorItem.essenceRegenMultiplier(sp) > 1f) {
            out.add(new StatSnapshot.Source(StatCategory.SET,
                    Component.m_237115_("stat_source.shadowslave.shardforged_set"),
                    "", Component.m_237115_("item.shadowslave.shardforged.set_bonus")));
        }
        ResourceLocation memorySet = safe(() -> ArmorSets.fullSet(sp));
        if (memorySet != null) {
            out.add(new StatSnapshot.Source(StatCategory.SET,
                    Component.m_237110_("stat_source.shadowslave.memory_set",
                            Component.m_237115_(MemoryDef.nameKey(memorySet))),
                    "", null));
        }

        if (data != null) {
            ResourceLocation clan = ClanPerks.clanOf(data);
            if (clan != null) {
                String clanKey = "clan." + clan.m_135827_() + "." + clan.m_135815_();
                out.add(new StatSnapshot.Source(StatCategory.CLAN,
                        Component.m_237115_(clanKey), "", Component.m_237115_(clanKey + ".desc")));
            }
            for (ResourceLocation id : data.getTraits()) {
                out.add(new StatSnapshot.Source(StatCategory.SOUL_ATTRIBUTE,
                        Traits.name(id), "", Component.m_237115_(TraitDef.descKey(id))));
            }
            // Shows the ichor percentage rounded to whole numbers, so if fraction returns 0.125 it
            // reads "+13%".
            if (IchorBoost.boosts(data) > 0) {
                Owner ichor = ichorOwner(data);
                out.add(new StatSnapshot.Source(StatCategory.ICHOR, ichor.label(),
                        "+" + Math.round(IchorBoost.fraction(data) * 100.0) + "%", ichor.detail()));
            }
            StatSources.Sink sink = new StatSources.Sink() {
                @Override
                public void bonus(String key, StatCategory category, Component label, float amount) {
                    // only active entries are collected here
                }

                @Override
                public void active(StatCategory category, Component label,
                                   String value, Component detail) {
                    // A null value from a contributor is stored as empty text so every Source
                    // carries a string.
                    out.add(new StatSnapshot.Source(category, label,
                            value == null ? "" : value, detail));
                }
            };
            for (StatSources.Contributor c : StatSources.contributors()) {
                safeRun(() -> c.contribute(sp, data, sink));
            }
        }
        for (MobEffectInstance effect : sp.m_21220_()) {
            out.add(new StatSnapshot.Source(StatCategory.EFFECT,
                    effectName(effect), duration(effect), null));
        }
        out.sort(Comparator.comparingInt(s -> s.category().ordinal()));
        return out;
    }

    private static Component effectName(MobEffectInstance effect) {
        Component name = effect.m_19544_().m_19482_();
        // When m_19564_ is above 0, the key number is that value plus one, so 1 gives
        // "enchantment.level.2"; otherwise only the name is shown.
        if (effect.m_19564_() <= 0) return name.m_6881_();
        return name.m_6881_().m_130946_(" ")
                .m_7220_(Component.m_237115_("enchantment.level." + (effect.m_19564_() + 1)));
    }

    private static String duration(MobEffectInstance effect) {
        // Otherwise m_19557_ is divided by 20 and shown as m:ss, so 2450 gives 122 seconds, shown
        // as "2:02".
        if (effect.m_267577_()) return "∞";
        int seconds = effect.m_19557_() / 20;
        return (seconds / 60) + ":" + String.format(Locale.ROOT, "%02d", seconds % 60);
    }

    private static Component memoryName(MemoryEntry e) {
        // A custom, non-blank memory name wins over the definition's translated name.
        if (e.name != null && !e.name.isBlank()) return Component.m_237113_(e.name);
        return Component.m_237115_(MemoryDef.nameKey(e.id));
    }

    private static String formatTotal(Attribute attribute, double value) {
        // Attributes are compared by identity with the static fields. For f_22279_, 0.13 gives
        // "130%"; for f_22276_, 20 gives "20 (10 ❤)"; for f_22278_, 0.5 gives "50%".
        if (attribute == Attributes.f_22279_) return Math.round(value / 0.1 * 100) + "%";
        if (attribute == Attributes.f_22276_) return num(value) + " (" + num(value / 2) + " ❤)";
        if (attribute == Attributes.f_22283_) return num(value) + "/s";
        if (attribute == Attributes.f_22278_) return Math.round(value * 100) + "%";
        return num(value);
    }

    private static String formatModifier(Attribute attribute, AttributeModifier m) {
        double amount = m.m_22218_();
        // ADDITION uses the same percentage scaling as formatTotal for f_22279_ and f_22278_.
        // MULTIPLY_BASE shows amount × 100 as a percent, and MULTIPLY_TOTAL shows a factor, so
        // 0.25 reads "×1.25".
        return switch (m.m_22217_()) {
            case ADDITION -> {
                if (attribute == Attributes.f_22279_) yield signed(amount / 0.1 * 100) + "%";
                if (attribute == Attributes.f_22278_) yield signed(amount * 100) + "%";
                yield signed(amount);
            }
            case MULTIPLY_BASE -> signed(amount * 100) + "%";
            case MULTIPLY_TOTAL -> "×" + num(1 + amount);
        };
    }

    private static String formatBonus(String key, float amount) {
        // Flag keys ignore the size of the amount; anything not flat or a flag is a fraction, so
        // 0.15 reads "+15%".
        if (FLAG_KEYS.contains(key)) return amount > 0 ? "✔" : "";
        if (FLAT_KEYS.contains(key)) return signed(amount);
        return signed(amount * 100.0) + "%";
    }

    private static String signed(double v) {
        // Non-negative values get a "+"; negative ones keep the minus sign from num, and zero
        // shows as "+0".
        return (v >= 0 ? "+" : "") + num(v);
    }

    private static String num(double v) {
        // Values within 0.005 of a whole number print as integers, so 2.999 gives "3". Others use
        // two decimals with one trailing zero cut, so 1.50 gives "1.5" while 1.25 stays.
        if (Math.abs(v - Math.rint(v)) < 0.005) return Long.toString(Math.round(v));
        String s = String.format(Locale.ROOT, "%.2f", v);
        return s.endsWith("0") ? s.substring(0, s.length() - 1) : s;
    }

    private static String pretty(String key) {
        String s = key.replace('_', ' ');
        // Underscores become spaces and only the first character is capitalised; an empty key
        // stays empty.
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Prefixes every summary label key with "screen.shadowslave.stats.".
     */
    private static Component key(String k) {
        return Component.m_237115_("screen.shadowslave.stats." + k);
    }

    /**
     * Only RuntimeException is caught. A null result can mean either a failure or a real null, and
     * callers treat both the same way.
     */
    @Nullable
    private static <T> T safe(Supplier<T> s) {
        try {
            return s.get();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Like safe but for calls with no result; the failure is logged as a warning with its stack
     * trace instead of being passed on.
     */
    private static void safeRun(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException e) {
            TalnoLix.LOGGER.warn("Stat window contributor failed", e);
        }
    }
}
