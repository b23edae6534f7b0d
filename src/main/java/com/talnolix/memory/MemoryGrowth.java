package com.talnolix.memory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/** What a Memory keeps learning as it grows: enchantments (cap +1 per tier beyond the first) and buffs. */
public final class MemoryGrowth {

    public static final int MAX_NEW_ENCHANTMENTS = 3;
    public static final int MAX_BUFF_KINDS = 3;

    /** What a Memory is used as — decides which buff pool it draws from. */
    public enum Use { MELEE, RANGED, SHIELD, ARMOR, TRINKET }

    /** The buff menu. Amounts are per point. */
    public enum Buff {
        ATTACK_DAMAGE("attack_damage", 0.5, AttributeModifier.Operation.ADDITION),
        ATTACK_SPEED("attack_speed", 0.05, AttributeModifier.Operation.ADDITION),
        MAX_HEALTH("max_health", 1.0, AttributeModifier.Operation.ADDITION),
        MOVEMENT_SPEED("movement_speed", 0.015, AttributeModifier.Operation.MULTIPLY_BASE),
        ARMOR("armor", 0.5, AttributeModifier.Operation.ADDITION),
        TOUGHNESS("armor_toughness", 0.5, AttributeModifier.Operation.ADDITION),
        KNOCKBACK_RESISTANCE("knockback_resistance", 0.025, AttributeModifier.Operation.ADDITION),
        LUCK("luck", 0.5, AttributeModifier.Operation.ADDITION);

        /** Key used in translation keys and modifier names. */
        public final String id;
        /** What one point gives. */
        public final double step;
        public final AttributeModifier.Operation operation;

        Buff(String id, double step, AttributeModifier.Operation operation) {
            this.id = id;
            this.step = step;
            this.operation = operation;
        }

        public Attribute attribute() {
            return switch (this) {
                case ATTACK_DAMAGE -> Attributes.f_22281_;
                case ATTACK_SPEED -> Attributes.f_22283_;
                case MAX_HEALTH -> Attributes.f_22276_;
                case MOVEMENT_SPEED -> Attributes.f_22279_;
                case ARMOR -> Attributes.f_22284_;
                case TOUGHNESS -> Attributes.f_22285_;
                case KNOCKBACK_RESISTANCE -> Attributes.f_22278_;
                case LUCK -> Attributes.f_22286_;
            };
        }

        public String translationKey() {
            return "memory.shadowslave.growth.buff." + id;
        }
    }

    private static final Map<Use, List<Buff>> POOLS = new EnumMap<>(Map.of(
            Use.MELEE, List.of(Buff.ATTACK_DAMAGE, Buff.ATTACK_SPEED, Buff.MAX_HEALTH,
                    Buff.MOVEMENT_SPEED, Buff.KNOCKBACK_RESISTANCE),
            Use.RANGED, List.of(Buff.MAX_HEALTH, Buff.MOVEMENT_SPEED, Buff.ARMOR,
                    Buff.LUCK, Buff.KNOCKBACK_RESISTANCE),
            Use.SHIELD, List.of(Buff.ARMOR, Buff.TOUGHNESS, Buff.KNOCKBACK_RESISTANCE,
                    Buff.MAX_HEALTH),
            Use.ARMOR, List.of(Buff.MAX_HEALTH, Buff.ARMOR, Buff.TOUGHNESS,
                    Buff.KNOCKBACK_RESISTANCE, Buff.MOVEMENT_SPEED),
            Use.TRINKET, List.of(Buff.MAX_HEALTH, Buff.MOVEMENT_SPEED, Buff.LUCK,
                    Buff.ARMOR, Buff.ATTACK_DAMAGE)));

    /** Ability types whose trinkets grow in the main hand. */
    private static final Set<String> FOCI = Set.of("flash", "ward", "soul_bolt", "blink");

    /** A Memory's accumulated power: enchantments and buff points ready to pour out. */
    public record Plan(Map<Enchantment, Integer> enchantments, Map<Buff, Integer> buffs,
                       EquipmentSlot slot) {

        public boolean isEmpty() {
            return enchantments.isEmpty() && buffs.isEmpty();
        }

        public double amount(Buff b) {
            return b.step * buffs.getOrDefault(b, 0);
        }
    }

    /**
     * Levels 3 and 5 give an enchantment point, levels 2 and 4 a buff point; each tier beyond
     * the first adds three of each.
     */
    public static int enchantPoints(int tier, int level) {
        // Tier is clamped to at least 1, so tier 0 or below counts as tier 1. Example: tier 3,
        // level 5 gives 3*2 + 1 + 1 = 8 enchantment points.
        return 3 * (Math.max(1, tier) - 1) + (level >= 3 ? 1 : 0) + (level >= 5 ? 1 : 0);
    }

    public static int buffPoints(int tier, int level) {
        // Example: tier 2, level 3 gives 3*1 + 1 + 0 = 4 buff points; level 1 alone gives none.
        return 3 * (Math.max(1, tier) - 1) + (level >= 2 ? 1 : 0) + (level >= 4 ? 1 : 0);
    }

    public static Use useOf(MemoryDef def) {
        if (def.set() != null) return Use.ARMOR;
        if (def.curio() != null) return Use.TRINKET;
        return useOf(def.item(), def.ability() != null ? def.ability().type() : null);
    }

    /**
     * The ability argument is not read here; use comes only from the item's class, checked in this
     * order, so an item matching several classes takes the first.
     */
    public static Use useOf(Item item, @Nullable String ability) {
        if (item instanceof ArmorItem) return Use.ARMOR;
        if (item instanceof ShieldItem) return Use.SHIELD;
        if (item instanceof ProjectileWeaponItem) return Use.RANGED;
        if (item instanceof TieredItem || item instanceof TridentItem) return Use.MELEE;
        return Use.TRINKET;
    }

    /** Where a Memory's growth pours: first raw modifier's slot, else by use. */
    public static EquipmentSlot slotOf(MemoryDef def, Use use) {
        // Explicit modifiers win over any use-based slot, and only the first one's slot counts.
        if (!def.attributes().isEmpty()) return def.attributes().get(0).slot();
        boolean focus = def.ability() != null && FOCI.contains(def.ability().type())
                && use == Use.TRINKET;
        return slotOf(def.item(), use, focus);
    }

    public static EquipmentSlot slotOf(Item item, Use use, boolean focus) {
        return switch (use) {
            case ARMOR -> item instanceof ArmorItem armor ? armor.m_40402_() : EquipmentSlot.CHEST;
            case SHIELD -> EquipmentSlot.OFFHAND;
            case TRINKET -> focus ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
            default -> EquipmentSlot.MAINHAND;
        };
    }

    /**
     * The Memory's power at one tier and level. Everything is rolled from seeds derived from
     * the id, so the same Memory grows the same way on every server; enchantment points with
     * nowhere to go become buff points instead.
     */
    public static Plan plan(ResourceLocation id, String salt, ItemStack stack, Use use,
                            EquipmentSlot slot, int tier, int level) {
        return plan(id, salt, stack, use, slot, tier, level, false);
    }

    /**
     * {@code custom}: the mod's own enchantments join the pool and the buff roll is salted too.
     */
    public static Plan plan(ResourceLocation id, String salt, ItemStack stack, Use use,
                            EquipmentSlot slot, int tier, int level, boolean custom) {
        // A fresh map of the stack's current enchantments; later steps read it, but the stack
        // itself is never changed here.
        Map<Enchantment, Integer> own = EnchantmentHelper.m_44831_(stack);
        List<Enchantment> pool = candidates(stack, own,
                new Random(seed(id, "enchant" + salt)), custom);
        int points = enchantPoints(tier, level);
        // Caps rise by one per tier beyond the first, matching enchantPoints; tier 0 or below
        // gives no bonus.
        int capBonus = Math.max(0, tier - 1);
        Map<Enchantment, Integer> added = new LinkedHashMap<>();
        int extraBuffs = 0;
        // Nothing to enchant at all: every enchantment point becomes a buff point.
        if (pool.isEmpty() && own.isEmpty()) {
            extraBuffs = points;
            points = 0;
        }
        for (int p = 0; p < points; p++) {
            // New enchantments are tried first each point, so up to three land before any level is
            // raised.
            if (!newEnchantment(pool, own, added)) {
                // No room for another new enchantment: +1 to the lowest added one under cap,
                // else to the lowest own one under cap.
                Enchantment raise = null;
                // Ties keep the first found, and added is insertion ordered, so the choice is
                // repeatable for the same seed.
                int lowest = Integer.MAX_VALUE;
                for (Map.Entry<Enchantment, Integer> e : added.entrySet()) {
                    int now = own.getOrDefault(e.getKey(), 0) + e.getValue();
                    if (now < cap(e.getKey(), capBonus) && now < lowest) {
                        raise = e.getKey();
                        lowest = now;
                    }
                }
                if (raise == null) {
                    // Reached only when no added enchantment is under cap; lowest is still
                    // MAX_VALUE here, so any own entry under cap can win.
                    for (Map.Entry<Enchantment, Integer> e : own.entrySet()) {
                        int now = e.getValue() + added.getOrDefault(e.getKey(), 0);
                        if (now < cap(e.getKey(), capBonus) && now < lowest) {
                            raise = e.getKey();
                            lowest = now;
                        }
                    }
                }
                if (raise != null) added.merge(raise, 1, Integer::sum);
                else extraBuffs++; // everything at cap: becomes a buff point
            }
        }

        List<Buff> buffPool = new ArrayList<>(POOLS.get(use));
        // Without custom, the buff shuffle ignores salt, so differently salted plans of one id
        // share the same buff order.
        Collections.shuffle(buffPool, new Random(seed(id, custom ? "buff" + salt : "buff")));
        // At most three kinds; points go round-robin, so 7 points over three kinds give 3, 2, 2 in
        // shuffled order.
        int kinds = Math.min(MAX_BUFF_KINDS, buffPool.size());
        Map<Buff, Integer> buffs = new LinkedHashMap<>();
        int bp = buffPoints(tier, level) + extraBuffs;
        for (int p = 0; p < bp; p++) {
            // Empty pools would make kinds zero and this modulo throw, but every Use has a pool of
            // at least four.
            buffs.merge(buffPool.get(p % kinds), 1, Integer::sum);
        }
        return new Plan(added, buffs, slot);
    }

    /** Adds the first fitting new enchantment from the pool (≤3 new per memory). */
    private static boolean newEnchantment(List<Enchantment> pool, Map<Enchantment, Integer> own,
                                          Map<Enchantment, Integer> added) {
        // Counts only truly new entries; raised own enchantments in added do not use up the three
        // slots.
        long grown = added.keySet().stream().filter(e -> !own.containsKey(e)).count();
        if (grown >= MAX_NEW_ENCHANTMENTS) return false;
        for (Enchantment e : pool) {
            if (added.containsKey(e) || own.containsKey(e)) continue;
            boolean fits = true;
            // Compatibility is checked one way only, against both the stack's own and already
            // added enchantments.
            for (Enchantment other : own.keySet()) if (!e.m_44695_(other)) fits = false;
            for (Enchantment other : added.keySet()) if (!e.m_44695_(other)) fits = false;
            if (fits) {
                added.put(e, 1);
                return true;
            }
        }
        return false;
    }

    /** Max level plus capBonus; single-level enchantments stay at 1. */
    private static int cap(Enchantment e, int capBonus) {
        // Example: Sharpness with max 5 at tier 3 caps at 7; a max-level-1 enchantment never goes
        // above 1.
        return e.m_6586_() <= 1 ? 1 : e.m_6586_() + capBonus;
    }

    private static List<Enchantment> candidates(ItemStack stack, Map<Enchantment, Integer> own,
                                                Random random, boolean custom) {
        List<Map.Entry<ResourceLocation, Enchantment>> all = new ArrayList<>();
        for (Map.Entry<ResourceKey<Enchantment>, Enchantment> e
                : ForgeRegistries.ENCHANTMENTS.getEntries()) {
            ResourceLocation key = e.getKey().m_135782_();
            Enchantment ench = e.getValue();
            // Vanilla enchantments always; the mod's own only in custom plans.
            boolean ours = custom && key.m_135827_().equals("shadowslave");
            // Namespaces other than the vanilla one and, for custom plans, this mod's are skipped.
            if (!key.m_135827_().equals("minecraft") && !ours) continue;
            // Enchantments that this check flags are excluded, as are the two listed below.
            if (ench.m_6589_()) continue;
            if (ench == Enchantments.f_44962_
                    || ench == Enchantments.f_44986_) continue; // these two never grow
            // Own enchantments are left out so the pool holds only new candidates.
            if (own.containsKey(ench)) continue;
            if (!ench.m_6081_(stack)) continue;
            all.add(Map.entry(key, ench));
        }
        // Registry iteration order can differ between setups; sorting by id first makes the seeded
        // shuffle give the same list everywhere.
        all.sort(Comparator.comparing(e -> e.getKey().toString())); // stable order before the seeded shuffle
        List<Enchantment> out = new ArrayList<>();
        for (Map.Entry<ResourceLocation, Enchantment> e : all) out.add(e.getValue());
        Collections.shuffle(out, random);
        return out;
    }

    private static long seed(ResourceLocation id, String what) {
        UUID u = UUID.nameUUIDFromBytes((id + "/growth/" + what)
                .getBytes(StandardCharsets.UTF_8));
        // Folding both halves of the name-based UUID gives a 64-bit seed fixed by id and purpose
        // alone.
        return u.getMostSignificantBits() ^ u.getLeastSignificantBits();
    }

    /** Adds the plan's enchantment levels on top of the stack's own. */
    public static void enchant(ItemStack stack, Plan plan) {
        if (plan.enchantments().isEmpty()) return;
        Map<Enchantment, Integer> all = EnchantmentHelper.m_44831_(stack);
        // Plan levels add to the stack's current levels, so applying the same plan twice doubles
        // them.
        plan.enchantments().forEach((e, n) -> all.merge(e, n, Integer::sum));
        EnchantmentHelper.m_44865_(all, stack);
    }

    /**
     * The standard growth modifier: its uuid is fixed by id, buff and {@code where}, so the
     * same growth always maps to the same modifier.
     */
    public static AttributeModifier modifier(ResourceLocation id, Buff b, double amount,
                                             String where) {
        // Same inputs always yield the same uuid, so reapplying replaces rather than stacks the
        // modifier.
        UUID uuid = UUID.nameUUIDFromBytes((id + "/growth/" + b.id + "/" + where)
                .getBytes(StandardCharsets.UTF_8));
        return new AttributeModifier(uuid, "Memory growth " + b.id, amount, b.operation);
    }

    /** The growth plan at ANY point — crafted Memories grow by recipe, data Memories by json. */
    @Nullable
    public static Plan planFor(MemoryEntry entry, int tier, int level) {
        if (entry.isCrafted()) return CraftedMemories.growth(entry, tier, level);
        MemoryDef def = MemoryLoader.get(entry.id);
        return def == null ? null : def.growth(tier, level);
    }

    /** One chat line when a level-up moved growth: exactly the power that was gained. */
    public static void announce(ServerPlayer sp, MemoryEntry entry, int tierBefore, int levelBefore) {
        Plan before = planFor(entry, tierBefore, levelBefore);
        Plan after = planFor(entry, entry.tier, entry.level);
        // A missing definition at either step stays silent rather than announcing a partial gain.
        if (before == null || after == null) return;
        MutableComponent gained = gained(before, after);
        // Only the root text is tested; the root is built empty and parts go in as siblings, so
        // this is empty whatever was gained.
        if (gained.m_7360_().isEmpty()) return;
        sp.m_213846_(Component.m_237110_("memory.shadowslave.growth.gained",
                entry.displayName(), gained)
                .m_130940_(ChatFormatting.DARK_GREEN));
    }

    /** What growth grew between two plans. */
    public static MutableComponent gained(Plan before, Plan after) {
        List<Component> parts = new ArrayList<>();
        after.enchantments().forEach((e, n) -> {
            int was = before.enchantments().getOrDefault(e, 0);
            // Only enchantments whose added level rose are listed; a drop or no change adds
            // nothing.
            if (n > was) parts.add(Component.m_237110_(
                    was == 0 ? "memory.shadowslave.growth.new_enchantment"
                            : "memory.shadowslave.growth.more_enchantment", Component.m_237115_(e.m_44704_())));
        });
        after.buffs().forEach((b, n) -> {
            int was = before.buffs().getOrDefault(b, 0);
            if (n > was) parts.add(Component.m_237110_("memory.shadowslave.growth.buff",
                    format(b, (n - was) * b.step), Component.m_237115_(b.translationKey())));
        });
        MutableComponent out = Component.m_237119_();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) out.m_130946_(", ");
            out.m_7220_(parts.get(i));
        }
        return out;
    }

    public static String format(Buff b, double amount) {
        if (b.operation != AttributeModifier.Operation.ADDITION) {
            // Non-addition buffs show as percent: 0.045 becomes "+4.5%".
            return String.format("+%.1f%%", amount * 100);
        }
        // Whole amounts print plainly, e.g. 2.0 as "+2"; others use three significant digits with
        // trailing zeros removed, e.g. 0.075 as "+0.075".
        return amount == Math.rint(amount)
                ? String.format("+%d", (long) amount) : String.format("+%.3g", amount).replaceAll("0+$", "");
    }

    /** Tooltip line about the next growth step. */
    public static MutableComponent nextLine(int tier, int level) {
        if (level < 5) {
            // The next level is odd for levels 2 and 4, which matches levels 3 and 5 giving
            // enchantment points.
            boolean enchant = (level + 1) % 2 == 1;
            return Component.m_237110_(enchant ? "memory.shadowslave.growth.next_enchantment"
                    : "memory.shadowslave.growth.next_buff", level + 1);
        }
        // Past level 5, ascending is offered until tier 8, after which growth is shown as
        // complete.
        if (tier < 8) {
            return Component.m_237115_("memory.shadowslave.growth.next_ascend");
        }
        return Component.m_237115_("memory.shadowslave.growth.complete");
    }

    private MemoryGrowth() {
    }
}
