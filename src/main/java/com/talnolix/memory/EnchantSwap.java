/*
 * Implements the /enchants command, which moves non-curse enchantments between the held item and a
 * per-player pool of up to 64 entries stored in the player's soul data. list shows both sides with
 * clickable buttons whose numbers match the 1-based command arguments; take, put, book and discard
 * each re-read the soul data, validate the index and ownership, charge XP or a book, then change
 * the item and the pool and notify MemoryVault. When the held item is an owned memory, take and
 * put also write a per-item edit record onto its MemoryEntry. applyEdits replays that record onto
 * freshly built stacks, so lifted or granted enchants persist.
 */
package com.talnolix.memory;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.talnolix.config.SoulConfig;
import com.talnolix.item.YamatoGrowth;
import com.talnolix.item.YamatoItem;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * {@code /enchants} — lift an enchantment off the thing in your hand into your
 * **pool**, and put one from the pool back onto the held item for an XP cost.
 *
 * <ul>
 *   <li>the pool holds up to 64 enchantments;
 *   <li>both directions cost a configurable amount of your XP levels;
 *   <li>memories record the enchant changes made to them — taking one off marks that exact
 *       enchant removed from the memory, re-granting it clears the mark; vanilla gear lifts
 *       whatever is there;
 *   <li>pool enchants can also be bound into an enchanted book or discarded;
 *   <li>curses can't be lifted.
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EnchantSwap {

    private EnchantSwap() {}

    // ------------------------------------------------------------------ memory edit map

    /** The memory's mutable record of how its enchants differ from its snapshot. */
    private static CompoundTag edits(MemoryEntry entry, ItemStack stack) {
        // Creates the record lazily, so entries that never had an enchant change keep a null
        // record. Edits are keyed by the item's registry id string, so two stacks of the same item
        // within one memory share one record.
        if (entry.enchantEdits == null) entry.enchantEdits = new CompoundTag();
        var key = String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
        if (!entry.enchantEdits.m_128441_(key)) entry.enchantEdits.m_128365_(key, new CompoundTag());
        return entry.enchantEdits.m_128469_(key);
    }

    /**
     * Applies a memory's enchant edits to the given stacks: recorded removals first, then
     * recorded additions (keeping the higher level).
     */
    public static void applyEdits(MemoryEntry entry, List<ItemStack> stacks) {
        if (entry.enchantEdits == null || entry.enchantEdits.m_128456_()) return;
        for (ItemStack stack : stacks) {
            var key = String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
            if (!entry.enchantEdits.m_128441_(key)) continue;
            var t = entry.enchantEdits.m_128469_(key);
            Map<Enchantment, Integer> all = new LinkedHashMap<>(EnchantmentHelper.m_44831_(stack));
            // Removals run first and additions after. An enchant that is both marked removed and
            // recorded as added therefore ends up present, which is why rememberRemoved and
            // rememberAdded each clear the opposite mark.
            for (Tag id : t.m_128437_("removed", 8)) {
                var e = ench(id.m_7916_());
                if (e != null) all.remove(e);
            }
            var added = t.m_128469_("added");
            for (String id : added.m_128431_()) {
                var e = ench(id);
                // merge keeps the higher level. With Sharpness 3 on the stack and 5 recorded, the
                // result is 5; with 6 on the stack it stays 6. Ids that no longer resolve to a
                // registered enchantment are skipped silently.
                if (e != null) all.merge(e, added.m_128451_(id), Math::max);
            }
            // Writes the rebuilt map back onto the stack, replacing its enchantments as a whole.
            EnchantmentHelper.m_44865_(all, stack);
        }
    }

    /** Marks a just-lifted enchant as removed in its source memory's record (re-putting clears it). */
    private static void rememberRemoved(MemoryEntry entry, ItemStack stack, ResourceLocation id) {
        var t = edits(entry, stack);
        // The removal also cancels any added level recorded for it — otherwise applyEdits
        // would add it straight back after removing it.
        var added = t.m_128469_("added");
        if (added.m_128441_(id.toString())) {
            added.m_128473_(id.toString());
            t.m_128365_("added", added);
        }
        ListTag removed = t.m_128437_("removed", 8);
        // The removed list holds each id at most once, however often the same enchant is lifted.
        if (removed.stream().noneMatch(x -> x.m_7916_().equals(id.toString())))
            removed.add(StringTag.m_129297_(id.toString()));
        // The list is put back explicitly because the getter may hand back a detached list when
        // the key was absent.
        t.m_128365_("removed", removed);
    }

    /** Records a re-given enchant on the memory, at the level it was given at. */
    private static void rememberAdded(MemoryEntry entry, ItemStack stack, ResourceLocation id, int level) {
        var t = edits(entry, stack);
        ListTag removed = t.m_128437_("removed", 8);
        // Re-granting clears the removal mark. Otherwise applyEdits would strip the enchant again
        // before re-adding it, and the later add would still win.
        removed.removeIf(x -> x.m_7916_().equals(id.toString()));
        t.m_128365_("removed", removed);
        var added = t.m_128469_("added");
        // Overwrites any earlier recorded level, so the last put decides the level, not the
        // highest one.
        added.m_128405_(id.toString(), level);
        t.m_128365_("added", added);
    }

    @Nullable
    private static Enchantment ench(String id) {
        // Returns null both for a malformed id string and for an id with no registered
        // enchantment.
        var rl = ResourceLocation.m_135820_(id);
        return rl == null ? null : ForgeRegistries.ENCHANTMENTS.getValue(rl);
    }

    /** The memory the held stack carries, but only when the player owns it and its nonce matches. */
    @Nullable
    static MemoryEntry entryOf(ServerPlayer sp, SoulData data, ItemStack stack) {
        var id = MemoryDef.memoryId(stack);
        // Stacks without a memory id, or stamped with another player's UUID, never resolve to an
        // entry.
        if (id == null || !sp.m_20148_().equals(MemoryDef.owner(stack))) return null;
        var e = data.findMemory(id);
        // A nonce of 0 is never accepted, and a stack whose nonce differs from the stored entry is
        // rejected. A stale copy of a memory therefore gets no access to the entry.
        return e != null && e.nonce != 0L && e.nonce == MemoryDef.nonce(stack) ? e : null;
    }

    // ------------------------------------------------------------------ rules

    private static boolean isBook(ItemStack s) { return s.m_150930_(Items.f_42690_); }

    /**
     * Enchanted books keep their enchants as stored enchantments rather than as regular ones, so
     * books are read through the book helper. take and list can then lift from books too.
     */
    private static Map<Enchantment, Integer> on(ItemStack s) {
        return isBook(s) ? EnchantmentHelper.m_44882_(EnchantedBookItem.m_41163_(s))
                : EnchantmentHelper.m_44831_(s);
    }

    /** Enchants movable off a stack — curses excluded. */
    private static List<Map.Entry<Enchantment, Integer>> removable(ItemStack s) {
        // Keeps the iteration order of on(), so index i here is the same number list prints and
        // take consumes.
        List<Map.Entry<Enchantment, Integer>> out = new ArrayList<>();
        for (var e : on(s).entrySet())
            if (!e.getKey().m_6589_()) out.add(e);
        return out;
    }

    private static boolean canReceive(ServerPlayer sp, ItemStack s) {
        // Books never receive, so put only ever writes regular item enchantments.
        if (s.m_41619_() || isBook(s)) return false;
        // An unowned Yamato, or one owned by this player.
        if (s.m_41720_() instanceof YamatoItem)
            return YamatoItem.owner(s) == null || sp.m_20148_().equals(YamatoItem.owner(s));
        if (MemoryDef.isMemory(s))
            // Only the soldier's owner may tamper with it.
            return SoulDataHelper.get(sp).map(d -> entryOf(sp, d, s) != null).orElse(false);
        return SoulConfig.ENCHANT_PUT_ANY.get(); // whether any other item may receive enchants
    }

    // ------------------------------------------------------------------ commands

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Every subcommand accepts 1..64 and subtracts 1 before calling. The handlers get a
        // zero-based index, and the upper bound matches the pool size limit.
        event.getDispatcher().register(Commands.m_82127_("enchants")
                .executes(ctx -> list(ctx.getSource().m_81375_()))
                .then(Commands.m_82127_("take").then(Commands.m_82129_("n", IntegerArgumentType.integer(1, 64))
                        .executes(ctx -> take(ctx.getSource().m_81375_(),
                                IntegerArgumentType.getInteger(ctx, "n") - 1))))
                .then(Commands.m_82127_("put").then(Commands.m_82129_("n", IntegerArgumentType.integer(1, 64))
                        .executes(ctx -> put(ctx.getSource().m_81375_(),
                                IntegerArgumentType.getInteger(ctx, "n") - 1))))
                .then(Commands.m_82127_("book").then(Commands.m_82129_("n", IntegerArgumentType.integer(1, 64))
                        .executes(ctx -> book(ctx.getSource().m_81375_(),
                                IntegerArgumentType.getInteger(ctx, "n") - 1))))
                .then(Commands.m_82127_("discard").then(Commands.m_82129_("n", IntegerArgumentType.integer(1, 64))
                        .executes(ctx -> discard(ctx.getSource().m_81375_(),
                                IntegerArgumentType.getInteger(ctx, "n") - 1)))));
    }

    private static MutableComponent button(String key, String command, ChatFormatting color) {
        // The hover text shows the exact command the click will run.
        return Component.m_237115_(key).m_130938_(s -> s.m_131140_(color)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                        Component.m_237113_(command))));
    }

    private static void say(ServerPlayer sp, String key, Object... args) {
        sp.m_213846_(Component.m_237110_("enchants.shadowslave." + key, args)
                .m_130940_(ChatFormatting.GRAY));
    }

    /**
     * Returns 0 only when the player has no soul data; otherwise 1, even if both lists are empty.
     */
    static int list(ServerPlayer sp) {
        var data = SoulDataHelper.get(sp).orElse(null);
        if (data == null) return 0;
        var held = sp.m_21205_();
        sp.m_213846_(Component.m_237115_("enchants.shadowslave.header").m_130940_(ChatFormatting.LIGHT_PURPLE));

        if (held.m_41619_()) {
            say(sp, "held_none");
        } else {
            // A held stack with only curses lists no take buttons and shows the held_empty notice
            // instead.
            var rem = removable(held);
            sp.m_213846_(Component.m_237110_("enchants.shadowslave.held", held.m_41786_())
                    .m_130940_(ChatFormatting.WHITE));
            if (rem.isEmpty()) say(sp, "held_empty");
            for (int i = 0; i < rem.size(); i++) {
                var e = rem.get(i);
                sp.m_213846_(Component.m_237113_("  " + (i + 1) + ". ").m_130940_(ChatFormatting.DARK_GRAY)
                        .m_7220_(e.getKey().m_44700_(e.getValue()).m_6881_().m_130940_(ChatFormatting.AQUA))
                        .m_130946_("  ")
                        .m_7220_(button("enchants.shadowslave.button.take", "/enchants take " + (i + 1), ChatFormatting.GOLD)));
            }
        }

        var store = data.getEnchantStore();
        sp.m_213846_(Component.m_237110_("enchants.shadowslave.stored", store.size(), 64)
                .m_130940_(ChatFormatting.WHITE));
        // Computed once, so every put button is shown or hidden together depending on whether the
        // held item may receive enchants.
        boolean receive = canReceive(sp, held);
        for (int i = 0; i < store.size(); i++) {
            var s = store.get(i);
            Enchantment e = ForgeRegistries.ENCHANTMENTS.getValue(s.id);
            var line = Component.m_237113_("  " + (i + 1) + ". ").m_130940_(ChatFormatting.DARK_GRAY)
                    .m_7220_(e == null ? Component.m_237113_(s.id.toString()) : e.m_44700_(s.level).m_6881_().m_130940_(ChatFormatting.AQUA))
                    .m_130946_("  ");
            if (receive)
                line.m_7220_(button("enchants.shadowslave.button.put", "/enchants put " + (i + 1), ChatFormatting.GREEN))
                        .m_130946_(" ");
            line.m_7220_(button("enchants.shadowslave.button.book", "/enchants book " + (i + 1), ChatFormatting.YELLOW))
                    .m_130946_(" ")
                    .m_7220_(button("enchants.shadowslave.button.discard", "/enchants discard " + (i + 1), ChatFormatting.RED));
            sp.m_213846_(line);
        }
        if (store.isEmpty()) say(sp, "stored_none");
        say(sp, "help");
        return 1;
    }

    /** Lift removable enchant #n off the held item into the pool (at configured XP cost). */
    public static int take(ServerPlayer sp, int n) {
        // Checks run in this order: index, pool capacity, ownership, XP. Nothing is charged or
        // changed until all have passed.
        var data = SoulDataHelper.get(sp).orElse(null);
        if (data == null) return 0;
        var held = sp.m_21205_();
        var rem = removable(held);
        if (n < 0 || n >= rem.size()) { say(sp, "no_such"); return 0; }
        // The cap is checked before lifting, so a full pool rejects the take without touching XP.
        if (data.getEnchantStore().size() >= 64) {
            say(sp, "full", 64); return 0;
        }
        // Only the soldier's owner may tamper with it at all.
        MemoryEntry entry = null;
        // The assignment inside the condition leaves entry set for an owned memory, and null for
        // any item that is not a memory.
        if (MemoryDef.isMemory(held) && (entry = entryOf(sp, data, held)) == null) {
            say(sp, "not_yours"); return 0;
        }
        if (held.m_41720_() instanceof YamatoItem && YamatoItem.owner(held) != null
                && !sp.m_20148_().equals(YamatoItem.owner(held))) {
            say(sp, "not_yours"); return 0;
        }
        int cost = SoulConfig.ENCHANT_TAKE_XP.get();
        // The same ability flag that book treats as creative skips both the level check and the
        // deduction. Otherwise a player needs at least cost levels, for example 5 levels when the
        // config says 5.
        if (!sp.m_150110_().f_35937_ && sp.f_36078_ < cost) { say(sp, "xp", cost); return 0; }
        if (!sp.m_150110_().f_35937_ && cost > 0) sp.m_6749_(-cost);

        var e = rem.get(n).getKey();
        int level = rem.get(n).getValue();
        var id = ForgeRegistries.ENCHANTMENTS.getKey(e);
        if (id == null) return 0;

        // Copies the map so the removal does not affect the map returned by on().
        Map<Enchantment, Integer> all = new LinkedHashMap<>(on(held));
        all.remove(e);
        if (isBook(held)) {
            // Lifting the last enchant from a book replaces it with a plain book. Otherwise a new
            // enchanted book is built from the remaining enchants and swapped into the main hand.
            if (all.isEmpty()) {
                sp.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42517_));
            } else {
                var rest = new ItemStack(Items.f_42690_);
                all.forEach((k, v) -> EnchantedBookItem.m_41153_(rest, new EnchantmentInstance(k, v)));
                sp.m_21008_(InteractionHand.MAIN_HAND, rest);
            }
        } else {
            EnchantmentHelper.m_44865_(all, held);
        }
        // Copied into a final local because entry is assigned inside a condition above and so
        // cannot be captured by the lambda.
        var fe = entry;
        SoulDataHelper.modify(sp, d -> {
            d.getEnchantStore().add(new StoredEnchant(id, level, false));
            // Only owned memories record the removal; ordinary gear simply loses the enchant.
            if (fe != null) rememberRemoved(fe, held, id);
        });
        // Yamato items additionally report the change to YamatoGrowth, using the same id and
        // stack.
        if (held.m_41720_() instanceof YamatoItem) YamatoGrowth.removed(sp, held, id);
        sp.m_213846_(Component.m_237110_("enchants.shadowslave.taken",
                e.m_44700_(level).m_6881_().m_130940_(ChatFormatting.AQUA), held.m_41786_(), cost)
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
        sp.m_6330_(SoundEvents.f_11998_, SoundSource.PLAYERS, 1f, 1.1f);
        MemoryVault.changed(sp);
        return 1;
    }

    /** Grant pool enchant #n onto the held item (at configured XP cost scaled by its level). */
    public static int put(ServerPlayer sp, int n) {
        var data = SoulDataHelper.get(sp).orElse(null);
        if (data == null) return 0;
        // The index is checked against the pool size before anything else, so an empty pool always
        // answers no_such.
        if (n < 0 || n >= data.getEnchantStore().size()) { say(sp, "no_such"); return 0; }
        var held = sp.m_21205_();
        if (!canReceive(sp, held)) { say(sp, "cannot_receive"); return 0; }
        var s = data.getEnchantStore().get(n);
        Enchantment e = ForgeRegistries.ENCHANTMENTS.getValue(s.id);
        // A stored enchant whose id is no longer registered is dropped from the pool instead of
        // being granted.
        if (e == null) { SoulDataHelper.modify(sp, d -> d.getEnchantStore().remove(s)); say(sp, "gone"); return 0; }

        Map<Enchantment, Integer> all = new LinkedHashMap<>(EnchantmentHelper.m_44831_(held));
        // Rejects enchants that do not suit the item, then rejects any enchant that clashes with
        // one already on it. The enchant itself is skipped in the clash loop, so upgrading an
        // existing level is allowed.
        if (!e.m_6081_(held)) { say(sp, "does_not_suit", e.m_44700_(s.level)); return 0; }
        for (Enchantment other : all.keySet())
            if (other != e && !e.m_44695_(other)) {
                say(sp, "clashes", e.m_44700_(s.level), other.m_44700_(all.get(other))); return 0;
            }
        // Needs a strictly higher level. With Sharpness 4 held, a stored Sharpness 3 or 4 is
        // refused and a stored 5 goes ahead.
        if (all.getOrDefault(e, 0) >= s.level) { say(sp, "already", e.m_44700_(all.get(e))); return 0; }

        // Cost scales with level. With a configured 3 per level, a level 4 enchant costs 12
        // levels.
        int cost = SoulConfig.ENCHANT_PUT_XP.get() * s.level;
        if (!sp.m_150110_().f_35937_ && sp.f_36078_ < cost) { say(sp, "xp", cost); return 0; }
        if (!sp.m_150110_().f_35937_ && cost > 0) sp.m_6749_(-cost);

        // put replaces the existing level instead of merging, and the store entry is spent either
        // way.
        all.put(e, s.level);
        EnchantmentHelper.m_44865_(all, held);
        // canReceive already required entryOf to succeed for a memory, so entry is non-null
        // exactly when the item is a memory.
        MemoryEntry entry = MemoryDef.isMemory(held) ? entryOf(sp, data, held) : null; // yours — checked in canReceive
        SoulDataHelper.modify(sp, d -> {
            // Removes by object, not by index, so the entry captured earlier is the one taken out
            // of the modified data.
            d.getEnchantStore().remove(s);
            if (entry != null) rememberAdded(entry, held, s.id, s.level);
        });
        if (held.m_41720_() instanceof YamatoItem) YamatoGrowth.added(sp, held, s.id, s.level);
        sp.m_213846_(Component.m_237110_("enchants.shadowslave.put",
                e.m_44700_(s.level).m_6881_().m_130940_(ChatFormatting.AQUA), held.m_41786_(), cost)
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
        sp.m_6330_(SoundEvents.f_11887_, SoundSource.PLAYERS, 1f, 1f);
        MemoryVault.changed(sp);
        return 1;
    }

    /** Bind pool enchant #n into an enchanted book — consumes a plain book and the stored enchant. */
    static int book(ServerPlayer sp, int n) {
        var data = SoulDataHelper.get(sp).orElse(null);
        // Missing soul data and a bad index both give the no_such message.
        if (data == null || n < 0 || n >= data.getEnchantStore().size()) { say(sp, "no_such"); return 0; }
        var s = data.getEnchantStore().get(n);
        Enchantment e = ForgeRegistries.ENCHANTMENTS.getValue(s.id);
        // An unregistered stored enchant is left in the pool with no message; only put clears such
        // entries.
        if (e == null) return 0;
        // Needs a plain book in the inventory (creative waives it).
        if (!sp.m_150110_().f_35937_) {
            if (sp.m_150109_().m_18947_(Items.f_42517_) < 1) { say(sp, "need_book"); return 0; }
            // Removes exactly one plain book from the inventory, after checking that at least one
            // exists.
            sp.m_150109_().m_36022_(i -> i.m_150930_(Items.f_42517_), 1, sp.f_36095_.m_39730_());
        }
        var out = new ItemStack(Items.f_42690_);
        EnchantedBookItem.m_41153_(out, new EnchantmentInstance(e, s.level));
        // The pool entry is dropped only after the book has been taken, so a missing book leaves
        // the pool intact.
        SoulDataHelper.modify(sp, d -> d.getEnchantStore().remove(s)); // only once the book is paid for
        // If the inventory has no room, the book is dropped at the player instead of being lost.
        if (!sp.m_150109_().m_36054_(out)) sp.m_36176_(out, false);
        say(sp, "booked", e.m_44700_(s.level));
        MemoryVault.changed(sp);
        return 1;
    }

    /** Throw a pool enchant away. */
    static int discard(ServerPlayer sp, int n) {
        // Costs nothing and refunds nothing; the stored enchant is simply removed from the pool.
        var data = SoulDataHelper.get(sp).orElse(null);
        if (data == null || n < 0 || n >= data.getEnchantStore().size()) { say(sp, "no_such"); return 0; }
        var s = data.getEnchantStore().get(n);
        SoulDataHelper.modify(sp, d -> d.getEnchantStore().remove(s));
        say(sp, "discarded");
        MemoryVault.changed(sp);
        return 1;
    }
}
