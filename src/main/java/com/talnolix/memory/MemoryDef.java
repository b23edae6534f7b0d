/*
 * Turns data-pack memory JSON into immutable MemoryDef values and makes item stacks from them.
 * parse reads the JSON, with parseSet for armour sets, and rejects unknown items, enchantments and
 * attributes. createStacks or createStack then build each stack in order: enchantments, the
 * MemoryGrowth plan, JSON bonuses scaled by MemoryEntry.power, and optional armour curves. finish
 * then writes a compound under TAG (id, owner, nonce, tier, level, curio or relic data) plus name
 * and lore. The static readers (memoryId, owner, nonce, tier, level, curioSlot, isRelic) read that
 * same compound back, so the keys written in finish and the keys read there must stay in step.
 */
package com.talnolix.memory;

import com.google.common.collect.Multimap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talnolix.aspect.Aspects;
import com.talnolix.registry.ModItems;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.DyeableLeatherItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * One memory's data, as read from a data pack JSON. The base item's own attributes carry
 * the base stats; every attribute entry here is a bonus on top. Armor above tier
 * {@code armor.length} grows by one extra block per tier.
 */
public record MemoryDef(ResourceLocation id, Item item, Rarity rarity, int color,
                        Map<Enchantment, Integer> enchantments, List<Attr> attributes, List<Drop> drops,
                        /** Optional Curios slot, stamped onto the stack together with
                         *  {@code CurioAttributeModifiers}. */
                        @Nullable String curio,
                        /** Full-set definition. {@link #createStacks} emits a piece per armour slot instead
                         *  of one stack. Null = an ordinary single-item memory. */
                        @Nullable ArmorSet set,
                        /** An activated ability with its chance, power and cooldown. */
                        @Nullable Ability ability) {

    /** An activated ability with its chance, power and cooldown. */
    public record Ability(String type, float chance, float power, int cooldown) {
        /** @return the ability's translation key. */
        public String translationKey() { return "memory.shadowslave.ability." + type; }
    }

    /**
     * The armour a memory can be. Values are level 1's: {@code [tier][piece]}. Tiers past
     * the table keep growing by the last block's increment.
     */
    public record ArmorSet(int[][] armor, double[] toughness, double[] knockback,
                           /** Full-set bonus descriptor; empty when absent. */
                           String bonus) {

        /**
         * The index into this array is the piece number used by armor(), by the armour rows and by
         * the pieces array in createStacks, so all three must keep the same head, chest, legs,
         * feet order.
         */
        static final EquipmentSlot[] SLOTS =
                {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

        /**
         * The tier is clamped into 1..armor.length to pick a row, and the piece is clamped to the
         * row's last entry, so a short row repeats its last value. Past the table, each extra tier
         * adds the gap between the last two rows for that piece, floored at zero. Example: armor
         * {{1,2,2,1},{2,4,3,2}}, tier 4, piece 1: base 4, extra 2, previous 2, block 2, result 8.
         * A one-row table never grows.
         */
        int armor(int tier, int piece) {
            var row = armor[Math.min(armor.length, Math.max(1, tier)) - 1];
            int base = row[Math.min(piece, row.length - 1)];
            int extra = Math.max(0, tier - armor.length);
            if (extra == 0 || armor.length < 2) return base;
            var prev = armor[armor.length - 2];
            int block = Math.max(0, base - prev[Math.min(piece, prev.length - 1)]);
            return base + extra * block;
        }

        /**
         * Works like armor() but for one scalar per tier. An empty curve gives 0, and createStacks
         * then skips that modifier. Example: curve {1.0, 1.5} at tier 3 gives base 1.5, extra 1,
         * block 0.5, result 2.0.
         */
        double pick(double[] curve, int tier) {
            if (curve.length == 0) return 0;
            double base = curve[Math.min(curve.length, Math.max(1, tier)) - 1];
            int extra = Math.max(0, tier - curve.length);
            if (extra == 0 || curve.length < 2) return base;
            double block = Math.max(0.0, base - curve[curve.length - 2]);
            return base + extra * block;
        }
    }

    /**
     * One JSON bonus. Its amount is multiplied by MemoryEntry.power before it reaches a stack or a
     * worn modifier.
     */
    public record Attr(Attribute attribute, double amount, AttributeModifier.Operation operation, EquipmentSlot slot) {}

    /**
     * A parsed drop entry: entity id, chance and optional condition. It is only stored here.
     */
    public record Drop(ResourceLocation entity, float chance, @Nullable String condition) {}

    /** NBT marker stamped on every generated memory. */
    public static final String TAG = "shadowslave_memory";

    /** Key inside {@link #TAG} set true on relic memories. */
    public static final String RELIC = "relic";

    /** True for the memories the hope pack defines — {@code shadowslave:relic_*}. These are
     *  always stamped as relics on stack creation. */
    public boolean isHopeRelic() {
        // Both the namespace and the path prefix must match, so a relic_ path under any other
        // namespace is not a hope relic.
        return id.m_135827_().equals("shadowslave") && id.m_135815_().startsWith("relic_");
    }

    /** Whether a stack is a boss relic, by its NBT marker — usable anywhere there is no {@link MemoryDef}. */
    public static boolean isRelic(ItemStack stack) {
        // Any of three marks counts: the RELIC flag, a curio slot named relic, or a stored id with
        // the hope-relic prefix. The last one still catches hope relics whose flag is absent. A
        // stack with no TAG compound is never a relic.
        CompoundTag tag = stack.m_41737_(TAG);
        return tag != null && (tag.m_128471_(RELIC) || "relic".equals(tag.m_128461_("curio"))
                || tag.m_128461_("id").startsWith("shadowslave:relic_"));
    }

    /** A display-only stack that <em>looks like</em> {@code e}, for UI. */
    public static ItemStack icon(MemoryEntry e) {
        // An entry with a crafted value shows that instead and gets no mark. Otherwise the mark
        // holds only id and tier, so owner() returns null, nonce() returns 0 and level() returns 1
        // for icons.
        if (e.crafted != null) return ItemStack.m_41712_(e.crafted.m_6426_());
        var item = net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(e.item);
        if (item == null) return ItemStack.f_41583_;
        ItemStack s = new ItemStack(item);
        CompoundTag mark = new CompoundTag();
        mark.m_128359_("id", e.id.toString());
        mark.m_128405_("tier", e.tier);
        s.m_41784_().m_128365_(TAG, mark);
        return s;
    }

    /** Charms get no equipment-slot attribute modifiers on the stack itself; everything else
     *  treats them like any other memory. */
    public boolean isCharm() {
        // createStack leaves the slot set empty for charms, and finish adds the charm-only lore
        // line.
        return "charm".equals(curio);
    }

    /** @return the base item's id, or {@code minecraft:air} if it is not registered. */
    public ResourceLocation itemId() {
        // Falls back to minecraft:air so callers never get a null id.
        ResourceLocation key = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(item);
        return key != null ? key : new ResourceLocation("minecraft", "air");
    }

    /** @return the translation key shared by every piece of one memory. */
    public static String nameKey(ResourceLocation memory) {
        // Example: a memory shadowslave:blade gives memory.shadowslave.blade, which finish uses as
        // the stack's name for every piece.
        return "memory." + memory.m_135827_() + "." + memory.m_135815_();
    }

    /**
     * Single item, or — for a memory with a {@link #set()} — one piece per armour slot, all
     * stamped with the same nonce.
     */
    public List<ItemStack> createStacks(java.util.UUID owner, MemoryEntry entry, long nonce) {
        // Without a set the result is a one-element list from createStack, using the entry's tier
        // and level.
        if (set == null) return List.of(createStack(owner, entry.tier, entry.level, nonce));
        List<ItemStack> out = new ArrayList<>();
        // Listed in the order of ArmorSet.SLOTS, so pieces[piece] and SLOTS[piece] describe the
        // same armour slot.
        net.minecraft.world.item.Item[] pieces = {
                ModItems.MEMORY_HELMET.get(), ModItems.MEMORY_CHESTPLATE.get(),
                ModItems.MEMORY_LEGGINGS.get(), ModItems.MEMORY_BOOTS.get()};
        // Level scaling applies only to armour, not to toughness or knockback. Level 1 gives 1.0
        // and level 5 gives 1.2. The result is rounded to one decimal: armour 8 at level 3 is 8 ×
        // 1.1, stored as 8.8.
        double scale = 1.0 + 0.05 * (entry.level - 1);
        for (int piece = 0; piece < 4; piece++) {
            EquipmentSlot slot = ArmorSet.SLOTS[piece];
            ItemStack stack = new ItemStack(pieces[piece]);
            // Derived from the memory id and slot, so regenerating the same piece yields the same
            // modifier id. Toughness and knockback hash this UUID with their own suffixes so that
            // the three modifiers do not share an id.
            UUID base = UUID.nameUUIDFromBytes((id + "/set/" + slot.m_20751_()).getBytes(StandardCharsets.UTF_8));
            stack.m_41643_(Attributes.f_22284_, new AttributeModifier(base, "Memory armor",
                    Math.round(set.armor(entry.tier, piece) * scale * 10) / 10.0, AttributeModifier.Operation.ADDITION), slot);
            double toughness = set.pick(set.toughness(), entry.tier);
            // Only positive values are added, so a set with no toughness curve puts no toughness
            // modifier on its pieces.
            if (toughness > 0) stack.m_41643_(Attributes.f_22285_, new AttributeModifier(UUID.nameUUIDFromBytes((base + "/t").getBytes(StandardCharsets.UTF_8)), "Memory toughness", toughness, AttributeModifier.Operation.ADDITION), slot);
            double knockback = set.pick(set.knockback(), entry.tier);
            if (knockback > 0) stack.m_41643_(Attributes.f_22278_, new AttributeModifier(UUID.nameUUIDFromBytes((base + "/k").getBytes(StandardCharsets.UTF_8)), "Memory knockback", knockback, AttributeModifier.Operation.ADDITION), slot);
            // JSON bonuses are filtered to this piece's slot, so a bonus for another slot is not
            // added here.
            addBonuses(stack, slot, entry.tier, entry.level);
            // Only enchantments this piece accepts are applied. The level rises with tier: a JSON
            // level of 2 at tier 3 becomes 4.
            for (var e : enchantments.entrySet())
                if (e.getKey().m_6081_(stack)) stack.m_41663_(e.getKey(), e.getValue() + entry.tier - 1);
            // The slot-name suffix gives each piece its own growth plan.
            var growth = com.talnolix.memory.MemoryGrowth.plan(id, "/" + slot.m_20751_(), stack,
                    com.talnolix.memory.MemoryGrowth.Use.ARMOR, slot, entry.tier, entry.level);
            com.talnolix.memory.MemoryGrowth.enchant(stack, growth);
            // Growth buffs go only on the chestplate, so wearing the full set counts them once.
            if (slot == EquipmentSlot.CHEST)
                growth.buffs().forEach((b, n) -> stack.m_41643_(b.attribute(), com.talnolix.memory.MemoryGrowth.modifier(id, b, growth.amount(b), slot.m_20751_()), slot));
            // Every piece is finished with the same owner, tier, level and nonce.
            finish(stack, owner, entry.tier, entry.level, nonce);
            out.add(stack);
        }
        return out;
    }

    /**
     * Enchantments come first because the growth plan is computed from the already-enchanted
     * stack.
     */
    public ItemStack createStack(UUID owner, int tier, int level, long nonce) {
        ItemStack stack = new ItemStack(item);
        for (var e : enchantments.entrySet()) stack.m_41663_(e.getKey(), e.getValue() + tier - 1);
        var growth = growth(stack, tier, level);
        com.talnolix.memory.MemoryGrowth.enchant(stack, growth);

        // The EnumSet removes duplicates, so a slot named by several bonuses and by the growth
        // plan is processed only once. Charms skip this and get no slot modifiers.
        boolean charm = isCharm();
        Set<EquipmentSlot> slots = EnumSet.noneOf(EquipmentSlot.class);
        if (!charm) {
            for (Attr a : attributes) slots.add(a.slot());
            if (!growth.buffs().isEmpty()) slots.add(growth.slot());
        }
        for (EquipmentSlot slot : slots) {
            // The base item's own attributes plus the JSON's bonuses.
            Multimap<Attribute, AttributeModifier> base = item.m_7167_(slot);
            // Copies the item's default modifiers for this slot onto the stack, so the base stats
            // stay alongside the JSON bonuses.
            base.forEach((attr, mod) -> stack.m_41643_(attr, mod, slot));
            addBonuses(stack, slot, tier, level);
            // Growth buffs attach only to the slot the plan chose.
            if (slot == growth.slot())
                growth.buffs().forEach((b, n) -> stack.m_41643_(b.attribute(), com.talnolix.memory.MemoryGrowth.modifier(id, b, growth.amount(b), slot.m_20751_()), slot));
        }

        // The default colour of -1 means no dye. Items that are not dyeable ignore the colour.
        if (color >= 0 && stack.m_41720_() instanceof DyeableLeatherItem dyeable)
            dyeable.m_41115_(stack, color);

        finish(stack, owner, tier, level, nonce);
        return stack;
    }

    /** The growth this memory has at a tier/level. */
    public com.talnolix.memory.MemoryGrowth.Plan growth(int tier, int level) {
        // Rebuilds an enchanted throwaway stack so the plan sees the same input createStack would
        // give it. wornModifiers relies on this.
        ItemStack stack = new ItemStack(item);
        for (var e : enchantments.entrySet()) stack.m_41663_(e.getKey(), e.getValue() + tier - 1);
        return growth(stack, tier, level);
    }

    private com.talnolix.memory.MemoryGrowth.Plan growth(ItemStack stack, int tier, int level) {
        var use = com.talnolix.memory.MemoryGrowth.useOf(this);
        // Set memories plan against the chest slot with a /chest suffix, mirroring the chest piece
        // in createStacks.
        if (set != null) return com.talnolix.memory.MemoryGrowth.plan(id, "/chest", stack, use, EquipmentSlot.CHEST, tier, level);
        return com.talnolix.memory.MemoryGrowth.plan(id, "", stack, use, com.talnolix.memory.MemoryGrowth.slotOf(this, use), tier, level);
    }

    /** Adds the JSON bonuses for one slot, scaled by tier and level. */
    private void addBonuses(ItemStack stack, EquipmentSlot slot, int tier, int level) {
        // One multiplier serves every bonus: each amount times MemoryEntry.power(tier, level).
        double mult = MemoryEntry.power(tier, level);
        for (Attr a : attributes) {
            // Only bonuses declared for this slot are added. Others wait for their own slot's
            // call.
            if (a.slot() != slot) continue;
            // Per slot: one memory can carry the same attribute on two slots, and
            // two modifiers sharing an id keep only the last.
            UUID uuid = UUID.nameUUIDFromBytes((id + "/"
                    + a.attribute().m_22087_() + "/" + a.slot().m_20751_()).getBytes(StandardCharsets.UTF_8));
            // The modifier name uses only the memory id's path. Identity comes from the UUID
            // above.
            stack.m_41643_(a.attribute(), new AttributeModifier(uuid, "Memory " + id.m_135815_(),
                    a.amount() * mult, a.operation()), a.slot());
        }
    }

    /**
     * Order matters here. The mark is filled in, and its RELIC flag possibly set, before it is
     * stored under TAG. writeLore replaces the lore before the optional lines are appended.
     */
    private void finish(ItemStack stack, UUID owner, int tier, int level, long nonce) {
        CompoundTag root = stack.m_41784_();
        root.m_128379_("Unbreakable", true);

        CompoundTag mark = new CompoundTag();
        mark.m_128359_("id", id.toString());
        // Stored as a UUID, which owner() reads back. Icons made by icon() carry no owner.
        mark.m_128362_("owner", owner);
        mark.m_128356_("nonce", nonce);
        mark.m_128405_("tier", tier);
        mark.m_128405_("level", level);
        // Three cases: an explicit curio writes modifiers for that slot; a non-set TRINKET memory
        // becomes a relic worn in the relic slot; a hope relic not yet flagged is handled below.
        if (curio != null) {
            // The curio slot and its worn modifiers are stamped on the item itself.
            mark.m_128359_("curio", curio);
            net.minecraft.nbt.ListTag curioMods = new net.minecraft.nbt.ListTag();
            // Each entry copies one of wornModifiers' results, so the curio list and wornModifiers
            // agree on amount, operation and UUID.
            for (WornModifier w : wornModifiers(tier, level)) {
                CompoundTag m = new CompoundTag();
                m.m_128359_("Slot", curio);
                // The registry id, not the translation key.
                m.m_128359_("AttributeName", String.valueOf(ForgeRegistries.ATTRIBUTES.getKey(w.attribute())));
                m.m_128359_("Name", w.modifier().m_22214_());
                m.m_128347_("Amount", w.modifier().m_22218_());
                m.m_128405_("Operation", w.modifier().m_22217_().m_22235_());
                // Same uuid as wornModifiers produces, so both refer to one modifier.
                m.m_128362_("UUID", w.modifier().m_22209_());
                curioMods.add(m);
            }
            // The list is stored only when it has entries, so a curio with no bonuses and no
            // growth buffs gets no CurioAttributeModifiers key.
            if (!curioMods.isEmpty()) root.m_128365_("CurioAttributeModifiers", curioMods);
        } else if (set == null && com.talnolix.memory.MemoryGrowth.useOf(this) == com.talnolix.memory.MemoryGrowth.Use.TRINKET) {
            // Trinket memories are marked as relics and worn through the relic curio slot.
            mark.m_128379_(RELIC, true);
            net.minecraft.nbt.ListTag curioMods = new net.minecraft.nbt.ListTag();
            // Same entries as the curio branch, but placed in the relic slot.
            for (WornModifier w : wornModifiers(tier, level)) {
                CompoundTag m = new CompoundTag();
                m.m_128359_("Slot", RELIC);
                m.m_128359_("AttributeName", String.valueOf(ForgeRegistries.ATTRIBUTES.getKey(w.attribute())));
                m.m_128359_("Name", w.modifier().m_22214_());
                m.m_128347_("Amount", w.modifier().m_22218_());
                m.m_128405_("Operation", w.modifier().m_22217_().m_22235_());
                m.m_128362_("UUID", w.modifier().m_22209_());
                curioMods.add(m);
            }
            if (!curioMods.isEmpty()) root.m_128365_("CurioAttributeModifiers", curioMods);
        }
        // Skipped when the trinket branch already flagged the stack. For a hope relic with an
        // explicit curio, the curio-slot entries stay and relic-slot entries with the same UUIDs
        // are appended.
        if (isHopeRelic() && !mark.m_128471_(RELIC)) {
            // Hope-pack relics are always relics: their worn modifiers go into the relic curio slot.
            mark.m_128379_(RELIC, true);
            // Reads any existing list of compound entries (NBT type 10) so the explicit curio's
            // entries are kept.
            net.minecraft.nbt.ListTag mods = root.m_128437_("CurioAttributeModifiers", 10);
            for (WornModifier w : wornModifiers(tier, level)) {
                CompoundTag m = new CompoundTag();
                m.m_128359_("Slot", RELIC);
                m.m_128359_("AttributeName", String.valueOf(ForgeRegistries.ATTRIBUTES.getKey(w.attribute())));
                m.m_128359_("Name", w.modifier().m_22214_());
                m.m_128347_("Amount", w.modifier().m_22218_());
                m.m_128405_("Operation", w.modifier().m_22217_().m_22235_());
                m.m_128362_("UUID", w.modifier().m_22209_());
                mods.add(m);
            }
            if (!mods.isEmpty()) root.m_128365_("CurioAttributeModifiers", mods);
        }
        // Stored last so the RELIC flag set above is included.
        root.m_128365_(TAG, mark);

        // Every piece of one memory shares the name from nameKey, coloured by rarity and not
        // italic.
        stack.m_41714_(Component.m_237115_(nameKey(id)).m_130940_(rarity.f_43022_).m_130938_(s -> s.m_131155_(false)));
        // writeLore replaces the whole lore list, so it must run before the lines appended below.
        writeLore(stack, "memory.shadowslave.lore", tier, level);
        if (com.talnolix.memory.Memories.isSupreme(id)) {
            // The supreme line goes in at index 0, above the first lore line. Type 8 selects
            // string entries.
            ListTag lore = stack.m_41698_("display").m_128437_("Lore", 8);
            lore.add(0, StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237115_("memory.shadowslave.supreme")
                    .m_130938_(s -> s.m_131140_(ChatFormatting.GOLD).m_131136_(true).m_131155_(false)))));
            stack.m_41698_("display").m_128365_("Lore", lore);
        }
        // Appended after the growth line and before any resonance and ability lines.
        if (isCharm()) {
            ListTag lore = stack.m_41698_("display").m_128437_("Lore", 8);
            lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237115_("memory.shadowslave.charm_only")
                    .m_130938_(s -> s.m_131140_(ChatFormatting.DARK_AQUA).m_131155_(false)))));
            stack.m_41698_("display").m_128365_("Lore", lore);
        }
        // Adds two lines: one naming the aspect, and one keyed by this memory's path.
        var resonance = BossResonance.aspectFor(id);
        if (resonance != null) {
            ListTag lore = stack.m_41698_("display").m_128437_("Lore", 8);
            lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                    Component.m_237110_("memory.shadowslave.resonance",
                                    Component.m_237115_(Aspects.translationKey(resonance)))
                            .m_130938_(s -> s.m_131140_(ChatFormatting.GOLD).m_131155_(false)))));
            lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                    Component.m_237115_("memory.shadowslave.resonance." + id.m_135815_())
                            .m_130938_(s -> s.m_131140_(ChatFormatting.YELLOW).m_131155_(false)))));
            stack.m_41698_("display").m_128365_("Lore", lore);
        }
        // Added last, so it appears at the bottom of the lore.
        if (ability != null) {
            ListTag lore = stack.m_41698_("display").m_128437_("Lore", 8);
            lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                    Component.m_237115_(ability.translationKey())
                            .m_130938_(s -> s.m_131140_(ChatFormatting.AQUA).m_131155_(false)))));
            stack.m_41698_("display").m_128365_("Lore", lore);
        }
    }

    /** One worn modifier: the attribute and the modifier applied to it. */
    public record WornModifier(Attribute attribute, AttributeModifier modifier) {}

    /** Every modifier this memory grants when worn as a curio, at a tier/level. */
    public List<WornModifier> wornModifiers(int tier, int level) {
        // Covers every JSON bonus whatever its Attr slot, because a worn curio has no equipment
        // slot. UUIDs hash the id with /curio/ and the attribute, unlike the per-slot ids in
        // addBonuses.
        double mult = MemoryEntry.power(tier, level);
        List<WornModifier> out = new ArrayList<>();
        for (Attr a : attributes) {
            UUID uuid = UUID.nameUUIDFromBytes((id + "/curio/" + a.attribute().m_22087_())
                    .getBytes(StandardCharsets.UTF_8));
            out.add(new WornModifier(a.attribute(),
                    new AttributeModifier(uuid, "Memory " + id.m_135815_(), a.amount() * mult, a.operation())));
        }
        // Adds the same growth buffs createStack puts on the stack, tagged worn so their ids
        // differ from the slot-bound ones.
        MemoryGrowth.Plan growth = growth(tier, level);
        growth.buffs().forEach((b, n) -> out.add(new WornModifier(b.attribute(),
                MemoryGrowth.modifier(id, b, growth.amount(b), "worn"))));
        return out;
    }

    /** Writes the memory's lore block from scratch: first line, tier line, then the next-growth line. */
    public static void writeLore(ItemStack stack, String firstLineKey, int tier, int level) {
        // Replaces any existing lore. Tier or level changes are redrawn by calling this again.
        CompoundTag display = stack.m_41698_("display");
        ListTag lore = new ListTag();
        lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237115_(firstLineKey)
                .m_130938_(s -> s.m_131140_(ChatFormatting.DARK_PURPLE).m_131155_(true)))));
        lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(tierLine(tier, level)
                .m_130938_(s -> s.m_131140_(ChatFormatting.GRAY).m_131155_(false)))));
        lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(com.talnolix.memory.MemoryGrowth.nextLine(tier, level)
                .m_130938_(s -> s.m_131140_(ChatFormatting.DARK_GREEN).m_131155_(false)))));
        display.m_128365_("Lore", lore);
    }

    /** @return the tier and level line for a memory stack, for lore editing elsewhere. */
    public static MutableComponent tierLine(int tier, int level) {
        // The tier is shown through a per-tier translation key, and the level is passed as a raw
        // number.
        return Component.m_237110_("memory.shadowslave.tier_level",
                Component.m_237115_("memory.shadowslave.tier." + tier), level);
    }

    @Nullable
    public static ResourceLocation memoryId(ItemStack stack) {
        CompoundTag mark = mark(stack);
        // Null only when the stack has no TAG compound.
        return mark == null ? null : ResourceLocation.m_135820_(mark.m_128461_("id"));
    }

    @Nullable
    public static UUID owner(ItemStack stack) {
        CompoundTag mark = mark(stack);
        // Null when the mark exists but has no owner, as for icons.
        return mark != null && mark.m_128403_("owner") ? mark.m_128342_("owner") : null;
    }

    public static long nonce(ItemStack stack) {
        CompoundTag mark = mark(stack);
        // Returns 0 for stacks that are not memories, so 0 cannot tell an unmarked stack apart.
        return mark == null ? 0L : mark.m_128454_("nonce");
    }

    /** The Curios slot a memory is stamped for, or null. */
    @Nullable
    public static String curioSlot(ItemStack stack) {
        // Only stacks given an explicit curio carry this key. Trinket and hope relics are flagged
        // through RELIC instead and return null here.
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(TAG)) return null;
        String slot = tag.m_128469_(TAG).m_128461_("curio");
        return slot.isEmpty() ? null : slot;
    }

    public static int level(ItemStack stack) {
        CompoundTag mark = mark(stack);
        // Never below 1: a missing level or a level of 0 reads as 1.
        return mark == null ? 1 : Math.max(1, mark.m_128451_("level"));
    }

    public static int tier(ItemStack stack) {
        CompoundTag mark = mark(stack);
        // Same clamping as level(): a missing or 0 tier reads as 1.
        return mark == null ? 1 : Math.max(1, mark.m_128451_("tier"));
    }

    public static boolean isMemory(ItemStack stack) {
        // A stack is a memory when it carries the TAG compound, even an icon stack.
        return mark(stack) != null;
    }

    @Nullable
    private static CompoundTag mark(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Shared lookup for the readers. Null when the stack has no tag or no TAG entry.
        return tag != null && tag.m_128441_(TAG) ? tag.m_128469_(TAG) : null;
    }

    /** Parses one memory JSON file. */
    public static MemoryDef parse(ResourceLocation id, JsonElement element) {
        // Throws when the element is not an object. item is required.
        JsonObject json = GsonHelper.m_13918_(element, "memory");
        ResourceLocation itemId = new ResourceLocation(GsonHelper.m_13906_(json, "item"));
        var item = net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(itemId);
        // Unknown items and air are rejected.
        if (item == null || !net.minecraftforge.registries.ForgeRegistries.ITEMS.containsKey(itemId) || itemId.m_135815_().equals("air"))
            throw new IllegalArgumentException("Unknown item " + itemId);
        // Matched case-insensitively. Both a missing rarity and an unknown name give UNCOMMON.
        Rarity rarity = switch (GsonHelper.m_13851_(json, "rarity", "uncommon").toLowerCase(Locale.ROOT)) {
            case "common" -> Rarity.COMMON;
            case "uncommon" -> Rarity.UNCOMMON;
            case "rare" -> Rarity.RARE;
            case "epic" -> Rarity.EPIC;
            default -> Rarity.UNCOMMON;
        };
        // The default -1 means no dye in createStack.
        int color = GsonHelper.m_13824_(json, "color", -1);

        // The LinkedHashMap keeps JSON order only while parsing. Map.copyOf at the end does not
        // guarantee iteration order.
        Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();
        JsonObject enchJson = GsonHelper.m_13841_(json, "enchantments", new JsonObject());
        for (var e : enchJson.entrySet()) {
            var ench = net.minecraftforge.registries.ForgeRegistries.ENCHANTMENTS.getValue(new ResourceLocation(e.getKey()));
            if (ench == null) throw new IllegalArgumentException("Unknown enchantment " + e.getKey());
            // Each value must be an integer level. It is raised by tier - 1 when applied.
            enchantments.put(ench, e.getValue().getAsInt());
        }

        List<Attr> attributes = new ArrayList<>();
        for (JsonElement el : GsonHelper.m_13832_(json, "attributes", new JsonArray())) {
            JsonObject a = GsonHelper.m_13918_(el, "attribute");
            ResourceLocation attrId = new ResourceLocation(GsonHelper.m_13906_(a, "attribute"));
            Attribute attr = net.minecraftforge.registries.ForgeRegistries.ATTRIBUTES.getValue(attrId);
            if (attr == null) throw new IllegalArgumentException("Unknown attribute " + attrId);
            AttributeModifier.Operation op;
            // Uppercased, so it must match an Operation constant name. Otherwise valueOf throws
            // and the whole memory fails to load.
            op = AttributeModifier.Operation.valueOf(GsonHelper.m_13851_(a, "operation", "addition").toUpperCase(Locale.ROOT));
            // Defaults to mainhand when the JSON gives no slot.
            EquipmentSlot slot = EquipmentSlot.m_20747_(GsonHelper.m_13851_(a, "slot", "mainhand"));
            attributes.add(new Attr(attr,
                    GsonHelper.m_144784_(a, "amount"), op, slot));
        }

        List<Drop> drops = new ArrayList<>();
        // Each drop requires entity and chance. condition is optional and stays null when absent.
        for (JsonElement el : GsonHelper.m_13832_(json, "drops", new JsonArray())) {
            JsonObject d = GsonHelper.m_13918_(el, "drop");
            drops.add(new Drop(new ResourceLocation(GsonHelper.m_13906_(d, "entity")),
                    GsonHelper.m_13915_(d, "chance"),
                    d.has("condition") ? GsonHelper.m_13906_(d, "condition") : null));
        }
        // A curio value of charm makes isCharm true.
        String curio = json.has("curio") ? GsonHelper.m_13906_(json, "curio") : null;
        ArmorSet set = json.has("set") ? parseSet(GsonHelper.m_13930_(json, "set")) : null;
        Ability ability = null;
        // type is required. chance and power default to 1 and cooldown to 0.
        if (json.has("ability")) {
            JsonObject a = GsonHelper.m_13930_(json, "ability");
            ability = new Ability(GsonHelper.m_13906_(a, "type"),
                    GsonHelper.m_13820_(a, "chance", 1.0f),
                    GsonHelper.m_13820_(a, "power", 1.0f),
                    GsonHelper.m_13824_(a, "cooldown", 0));
        }
        // Immutable copies, so the caller's lists cannot change the definition afterwards.
        return new MemoryDef(id, item, rarity, color, Map.copyOf(enchantments),
                List.copyOf(attributes), List.copyOf(drops), curio, set, ability);
    }

    /** {@code armor} is each tier's block across the four slots; the other curves are scalars
     *  applied to every piece, tiers past their length growing by their last increment. */
    private static ArmorSet parseSet(JsonObject json) {
        // armor is required, and each row must be a JSON array of integers. Rows may differ in
        // length because armor() clamps the piece index.
        JsonArray rows = GsonHelper.m_13933_(json, "armor");
        int[][] armor = new int[rows.size()][];
        for (int t = 0; t < rows.size(); t++) {
            JsonArray row = rows.get(t).getAsJsonArray();
            armor[t] = new int[row.size()];
            for (int p = 0; p < row.size(); p++) armor[t][p] = row.get(p).getAsInt();
        }
        // An empty table is rejected because armor() indexes armor[length - 1] and would fail.
        if (armor.length == 0) throw new IllegalArgumentException("A set needs at least one tier of armor values");
        return new ArmorSet(armor, doubles(json, "toughness"), doubles(json, "knockback"),
                GsonHelper.m_13851_(json, "bonus", ""));
    }

    /**
     * A missing key gives an empty array, which pick() reads as 0 for every tier.
     */
    private static double[] doubles(JsonObject json, String key) {
        JsonArray arr = GsonHelper.m_13832_(json, key, new JsonArray());
        double[] out = new double[arr.size()];
        for (int i = 0; i < arr.size(); i++) out[i] = arr.get(i).getAsDouble();
        return out;
    }
}
