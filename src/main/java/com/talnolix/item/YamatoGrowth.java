package com.talnolix.item;

import com.talnolix.TalnoLix;
import com.talnolix.config.SoulConfig;
import com.talnolix.memory.Accretion;
import com.talnolix.memory.Memories;
import com.talnolix.memory.MemoryDef;
import com.talnolix.memory.MemoryEntry;
import com.talnolix.memory.MemoryGrowth;
import com.talnolix.registry.ModItems;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * The Yamato's growth: kills and fed soul shards level the blade 1-5 within
 * a tier, each level folding its plan's enchantments onto the blade; at
 * level 5 a reforge with the required soul rank and materials moves it to
 * the next tier at level 1. Tier {@link #MAX_TIER} is the limit unless a
 * GODSLAYER rank exists, which opens tier {@link #GODSLAYER_TIER}.
 *
 * <p>The growth tag is mirrored to the owner's {@code PlayerPersisted} data
 * and written back onto a blade by {@link #restore}.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class YamatoGrowth {

    /** Slot index reserved for the blade. */
    public static final int SLOT = 14;

    /** The highest regular tier (after six reforges). */
    public static final int MAX_TIER = 7;

    /** The extra tier opened when a GODSLAYER rank exists. */
    public static final int GODSLAYER_TIER = MAX_TIER + 1;

    /** Most shards consumed per feed. */
    private static final int FEED_MAX = 16;

    /** The growth data tag on the stack. */
    private static final String TAG = "Growth";

    /**
     * Key of the growth tag mirrored to the player's {@code PlayerPersisted}
     * data — see {@link #restore}.
     */
    private static final String PLAYER_KEY = "shadowslave_yamato_growth";

    /** The memory id of this sword. */
    static final ResourceLocation ID = TalnoLix.id("yamato");

    /**
     * Memoized plans keyed by "seed/tier/level"; an empty seed gives keys like "/3/2". Concurrent
     * so lookups from any thread share one cache, and plans are never evicted.
     */
    private static final Map<String, MemoryGrowth.Plan> PLANS = new ConcurrentHashMap<>();

    // -- the extra tier -----------------------------------------------------

    /** The GODSLAYER rank, if the rank enum has one (else null). */
    @Nullable
    public static Rank godslayerRank() {
        // Resolved by name instead of a hard enum reference.
        for (Rank r : Rank.values()) {
            if (r.name().equals("GODSLAYER")) return r;
        }
        return null;
    }

    /** The tier the reforges can actually reach. */
    public static int maxTier() {
        return godslayerRank() != null ? GODSLAYER_TIER : MAX_TIER;
    }

    // -- state accessors ----------------------------------------------------

    /** This blade's seed, or "" if it has none. */
    public static String seed(ItemStack stack) {
        CompoundTag g = stack.m_41737_(TAG);
        return g == null ? "" : g.m_128461_("seed");
    }

    /**
     * Gives the blade a seed once: a random one if it has not grown yet
     * (no tier, or tier 1 level 1), otherwise an empty one so an already
     * grown blade keeps the unseeded plan.
     */
    static void ensureSeed(ServerPlayer sp, ItemStack stack) {
        CompoundTag g = stack.m_41698_(TAG);
        if (g.m_128441_("seed")) return;
        // A blade with no tier yet, or still at tier 1 level 1, counts as fresh; anything further
        // along keeps the unseeded plan so its existing enchantments still match its plan.
        boolean fresh = !g.m_128441_("tier")
                || (g.m_128451_("tier") <= 1 && g.m_128451_("level") <= 1);
        // OR-ing in 1 keeps the random value nonzero, so a fresh blade's seed is never "0" and
        // never empty; an empty seed is reserved for already grown blades.
        g.m_128359_("seed", fresh ? Long.toHexString(sp.m_217043_().m_188505_() | 1L) : "");
    }

    public static int tier(ItemStack stack) {
        CompoundTag g = stack.m_41737_(TAG);
        // Missing or out-of-range stored tiers clamp into 1..maxTier(); a stored 0 reads as 1, and
        // a stored 8 reads as 7 when no GODSLAYER rank exists.
        return g == null ? 1 : Math.max(1, Math.min(maxTier(), g.m_128451_("tier")));
    }

    public static int level(ItemStack stack) {
        CompoundTag g = stack.m_41737_(TAG);
        // Level is clamped into 1..5 the same way, so readers never see 0 or 6.
        return g == null ? 1 : Math.max(1, Math.min(5, g.m_128451_("level")));
    }

    public static int xp(ItemStack stack) {
        CompoundTag g = stack.m_41737_(TAG);
        return g == null ? 0 : Math.max(0, g.m_128451_("xp"));
    }

    private static void set(ItemStack stack, int tier, int level, int xp) {
        CompoundTag g = stack.m_41698_(TAG);
        g.m_128405_("tier", tier);
        g.m_128405_("level", level);
        g.m_128405_("xp", xp);
    }

    // -- power --------------------------------------------------------------

    /**
     * The blade's overall growth power, as {@link MemoryEntry#power}
     * computes it for its tier and level.
     */
    public static double power(ItemStack stack) {
        return MemoryEntry.power(tier(stack), level(stack));
    }

    // -- growth mechanics (memoized; pure data) -----------------------------

    /**
     * The growth plan for this sword at a (tier, level). A non-empty seed is
     * passed as a suffix and marks the plan as seeded, so blades with
     * different seeds grow differently while a given seed always grows the
     * same way.
     */
    public static MemoryGrowth.Plan plan(String seed, int tier, int level) {
        // The suffix handed to MemoryGrowth is "/" + seed, or "" for no seed; the last argument
        // marks the plan as seeded only when the seed is non-empty.
        return PLANS.computeIfAbsent(seed + "/" + tier + "/" + level,
                k -> MemoryGrowth.plan(ID, seed.isEmpty() ? "" : "/" + seed,
                        new ItemStack(ModItems.YAMATO.get()),
                        MemoryGrowth.Use.MELEE, EquipmentSlot.MAINHAND,
                        tier, level, !seed.isEmpty()));
    }

    /** The unseeded plan. */
    public static MemoryGrowth.Plan plan(int tier, int level) {
        return plan("", tier, level);
    }

    public static MemoryGrowth.Plan plan(ItemStack stack) {
        return plan(seed(stack), tier(stack), level(stack));
    }

    // -- kills train it -----------------------------------------------------

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        // Only a player's kill of a mob trains the blade, and only while the
        // player holds it.
        net.minecraft.world.damagesource.DamageSource src = event.getSource();
        // Only a ServerPlayer as the attacking entity and a Mob victim count; other players,
        // animals that are not Mobs, and environmental kills give nothing.
        if (!(src.m_7639_() instanceof ServerPlayer sp)
                || !(event.getEntity() instanceof Mob victim)) return;
        // Nightmare mobs grant no growth.
        if (victim.m_19880_().contains("shadowslave.nightmare_mob")) return;
        ItemStack stack = held(sp);
        if (stack == null) return;
        // Kill value times the config multiplier, rounded; for example 3.0 × 1.5 = 4.5 rounds to
        // 5. A result of 0 or less banks nothing.
        int xp = (int) Math.round(Accretion.killValue(victim)
                * SoulConfig.ACCRETION_KILL_MULTIPLIER.get());
        if (xp > 0) add(sp, stack, xp);
    }

    /** The Yamato in either hand, or null. */
    @Nullable
    static ItemStack held(ServerPlayer sp) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = sp.m_21120_(hand);
            if (stack.m_41720_() instanceof YamatoItem) return stack;
        }
        return null;
    }

    /** Bank worth into the blade, growing as many whole levels as it earns. */
    public static boolean add(ServerPlayer sp, ItemStack stack, int amount) {
        ensureSeed(sp, stack); // seeds a blade that has none yet
        String seed = seed(stack);
        int tier = tier(stack);
        int level = level(stack);
        int xp = xp(stack);
        // The seed is ensured before this check, so even a refused add can write a seed onto the
        // stack.
        if (level >= 5 || amount <= 0) return false;
        int levelBefore = level;
        xp += amount;
        // Several levels can be gained in one add; for example with 100 xp to next and 250 banked,
        // a level 1 blade reaches level 3 with 50 left over. The loop stops at level 5.
        while (level < 5 && xp >= MemoryEntry.xpToNext(tier, level)) {
            xp -= MemoryEntry.xpToNext(tier, level);
            level++;
        }
        // Leftover xp is dropped at level 5, since xp only advances levels within a tier and a
        // reforge resets it anyway.
        if (level >= 5) xp = 0;
        set(stack, tier, level, xp);
        if (level != levelBefore) {
            // Growth applies the difference between the old level's plan and the new one, so
            // skipped intermediate levels are covered in one step.
            grow(stack, plan(seed, tier, levelBefore), plan(seed, tier, level), false);
            sp.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.6F, 1.4F);
            // At full level with a reforge still ahead, say so instead of the
            // plain level-up message.
            boolean finalLevel = level >= 5 && tier < maxTier();
            Spell.say(sp, finalLevel ? "item.shadowslave.yamato.grown_full"
                    : "memory.shadowslave.grown",
                    stack.m_41786_(), MemoryDef.tierLine(tier, level));
            announce(sp, stack, plan(seed, tier, levelBefore), plan(seed, tier, level));
        }
        // Mirroring runs on every successful add, even without a level change, so banked xp
        // survives.
        remember(sp, stack);
        return true;
    }

    /**
     * Apply growth to the stack's enchantments: an ascension first raises by
     * one every enchantment above its planned level (if it has more than one
     * level), then each enchantment the new plan adds over the old one is
     * merged on, skipping ids the bearer removed and new enchantments that
     * are incompatible with the present set.
     */
    private static void grow(ItemStack stack, MemoryGrowth.Plan before,
                             MemoryGrowth.Plan after, boolean ascend) {
        Map<Enchantment, Integer> all = EnchantmentHelper.m_44831_(stack);
        Set<String> removed = removedIds(stack);
        if (ascend) {
            for (Map.Entry<Enchantment, Integer> e : all.entrySet()) {
                int grown = before.enchantments().getOrDefault(e.getKey(), 0);
                // Only enchantments already above their planned level and with more than one
                // possible level are raised, so single-level enchantments never exceed level 1.
                if (e.getValue() > grown && e.getKey().m_6586_() > 1) {
                    e.setValue(e.getValue() + 1);
                }
            }
        }
        after.enchantments().forEach((e, n) -> {
            int add = n - before.enchantments().getOrDefault(e, 0);
            // Only the positive increase over the old plan is added, and ids the bearer removed
            // are skipped.
            if (add <= 0 || removed.contains(String.valueOf(ForgeRegistries.ENCHANTMENTS.getKey(e)))) return;
            // A new enchantment is skipped if any present enchantment is incompatible with it; an
            // enchantment already on the stack is merged regardless.
            if (!all.containsKey(e) && all.keySet().stream().anyMatch(other -> !other.m_44695_(e))) return;
            // Merging sums with any existing level, keeping levels gained beyond the plan.
            all.merge(e, add, Integer::sum);
        });
        EnchantmentHelper.m_44865_(all, stack);
    }

    private static void announce(ServerPlayer sp, ItemStack stack,
                                 MemoryGrowth.Plan before, MemoryGrowth.Plan after) {
        MutableComponent gained = MemoryGrowth.gained(before, after);
        // Nothing is sent when the plan difference produces no text.
        if (gained.m_7360_().isEmpty()) return;
        sp.m_213846_(Component.m_237110_("memory.shadowslave.growth.gained",
                stack.m_41786_(), gained).m_130940_(net.minecraft.ChatFormatting.DARK_GREEN));
    }

    // -- feeding shards and reforging ---------------------------------------

    /**
     * Reforges the held blade when it is at level 5, otherwise feeds it
     * soul shards.
     */
    public static void feedOrReforge(ServerPlayer sp) {
        ItemStack stack = held(sp);
        if (stack == null) return; // no blade in hand
        if (level(stack) >= 5) reforge(sp, stack);
        else feed(sp, stack);
    }

    private static void feed(ServerPlayer sp, ItemStack stack) {
        List<Item> order = List.of(ModItems.DORMANT_SOUL_SHARD.get(),
                ModItems.AWAKENED_SOUL_SHARD.get(), ModItems.FALLEN_SOUL_SHARD.get(),
                ModItems.CORRUPTED_SOUL_SHARD.get());
        int[] values = {SoulConfig.ACCRETION_DORMANT_SHARD.get(),
                SoulConfig.ACCRETION_AWAKENED_SHARD.get(),
                SoulConfig.ACCRETION_FALLEN_SHARD.get(),
                SoulConfig.ACCRETION_CORRUPTED_SHARD.get()};
        net.minecraft.world.entity.player.Inventory inv = sp.m_150109_();
        int startLevel = level(stack);
        int fed = 0, gained = 0;
        outer:
        for (int k = 0; k < order.size(); k++) {
            // Shard kinds are consumed in the listed order; every inventory slot is drained of a
            // kind before the next kind is tried.
            for (int i = 0; i < inv.m_6643_(); i++) {
                ItemStack shard = inv.m_8020_(i);
                while (shard.m_150930_(order.get(k)) && !shard.m_41619_()) {
                    // Stops at 16 shards, after one level gained, or at level 5, so one feed never
                    // crosses more than a single level even with large shard values.
                    if (fed >= FEED_MAX || level(stack) > startLevel
                            || level(stack) >= 5) break outer; // at most one level per feed
                    shard.m_41774_(1);
                    fed++;
                    gained += values[k];
                    // Each shard is banked separately, so the level check above sees the level
                    // change as soon as it happens.
                    add(sp, stack, values[k]);
                }
            }
        }
        if (fed == 0) {
            Spell.whisper(sp, "memory.shadowslave.no_shards");
            return;
        }
        sp.m_284548_().m_8767_(net.minecraft.core.particles.ParticleTypes.f_123746_,
                sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 6 + fed, 0.3, 0.5, 0.3, 0.02);
        sp.m_6330_(SoundEvents.f_144050_, SoundSource.PLAYERS, 0.8F, 0.8F);
        sp.m_5661_(Component.m_237110_("memory.shadowslave.accreted",
                stack.m_41786_(), gained, level(stack), xp(stack), xpToNext(stack))
                .m_130940_(net.minecraft.ChatFormatting.LIGHT_PURPLE), true);
    }

    private static void reforge(ServerPlayer sp, ItemStack stack) {
        ensureSeed(sp, stack);
        String seed = seed(stack);
        int tier = tier(stack);
        // At the top tier a level 5 blade can no longer reforge; feeding also refuses it because
        // add rejects level 5.
        if (tier >= maxTier()) {
            Spell.whisper(sp, "item.shadowslave.yamato.max_tier");
            return;
        }
        // The rank is checked before any materials are taken.
        Rank needed = reforgeRank(tier);
        // No soul data counts as failing the rank check.
        boolean rankOk = SoulDataHelper.get(sp).map(d -> d.getRank().atLeast(needed)).orElse(false);
        // With the config off, the rank requirement is skipped entirely.
        if (SoulConfig.REFORGE_NEEDS_RANK.get() && !rankOk) {
            Spell.whisper(sp, "memory.shadowslave.soul_too_weak",
                    net.minecraft.network.chat.Component.m_237115_(needed.translationKey()));
            return;
        }
        Item costItem = reforgeItem(tier);
        int cost = reforgeCost(tier);
        net.minecraft.world.entity.player.Inventory inv = sp.m_150109_();
        // Materials are counted before any are taken, so a short inventory loses nothing.
        if (inv.m_18947_(costItem) < cost) {
            Spell.whisper(sp, "memory.shadowslave.reforge_cost", cost,
                    net.minecraft.network.chat.Component.m_237115_(costItem.m_5524_()));
            return;
        }
        // Exactly cost matching items are removed across the inventory and crafting grid.
        inv.m_36022_(s -> s.m_150930_(costItem), cost, sp.f_36095_.m_39730_());

        // Both plans are computed before set changes the stack, because tier and level are read
        // from the old values.
        MemoryGrowth.Plan before = plan(seed, tier, 5);
        MemoryGrowth.Plan after = plan(seed, tier + 1, 1);
        set(stack, tier + 1, 1, 0); // next tier, back to level 1
        // Ascending raises surplus enchantments before the next tier's plan is merged, so newly
        // added ones are not raised twice.
        grow(stack, before, after, true); // raise the carried enchantments, then add the next tier's
        Spell.say(sp, "memory.shadowslave.reforged", stack.m_41786_(),
                net.minecraft.network.chat.Component.m_237115_(
                        "memory.shadowslave.tier." + (tier + 1)));
        announce(sp, stack, before, after);
        sp.m_6330_(SoundEvents.f_12471_, SoundSource.PLAYERS, 1.0F, 0.9F);
        sp.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.7F, 0.6F);
        remember(sp, stack);
    }

    /**
     * The rank a reforge from this tier needs. From {@link #MAX_TIER} on it
     * is GODSLAYER if that rank exists, else DIVINE; below that it is
     * {@link Memories#reforgeRank}.
     */
    public static Rank reforgeRank(int tier) {
        if (tier >= MAX_TIER) {
            Rank g = godslayerRank();
            return g != null ? g : Rank.DIVINE; // no GODSLAYER rank: DIVINE
        }
        return Memories.reforgeRank(tier);
    }

    /** The item a reforge consumes; tiers past 6 use tier 6's. */
    public static Item reforgeItem(int tier) {
        // Material lookups cap at tier 6, so the tier 7 reforge into GODSLAYER reuses tier 6's
        // item and cost.
        return Memories.reforgeItem(Math.min(tier, 6));
    }

    public static int reforgeCost(int tier) {
        return Memories.reforgeCost(Math.min(tier, 6));
    }

    // -- removed and re-added enchantments ----------------------------------

    /** Ids the bearer removed — skipped by every re-application. */
    private static Set<String> removedIds(ItemStack stack) {
        Set<String> out = new HashSet<>();
        CompoundTag g = stack.m_41737_(TAG);
        // Type 8 is the NBT string tag type; entries of other types are ignored.
        if (g != null) for (Tag t : g.m_128437_("removed", 8)) out.add(t.m_7916_());
        return out;
    }

    /** Records an enchantment the bearer removed, so growth won't re-add it. */
    public static void removed(ServerPlayer sp, ItemStack stack, ResourceLocation id) {
        CompoundTag g = stack.m_41698_(TAG);
        ListTag list = g.m_128437_("removed", 8);
        // Duplicate ids are not recorded twice.
        if (list.stream().noneMatch(t -> t.m_7916_().equals(id.toString()))) {
            list.add(net.minecraft.nbt.StringTag.m_129297_(id.toString()));
        }
        g.m_128365_("removed", list);
        CompoundTag added = g.m_128469_("added");
        // Removing also drops any matching "added" record, so restore will not reapply it.
        added.m_128473_(id.toString());
        g.m_128365_("added", added);
        remember(sp, stack);
    }

    /** Records an enchantment the bearer added, lifting any earlier removal. */
    public static void added(ServerPlayer sp, ItemStack stack, ResourceLocation id, int level) {
        CompoundTag g = stack.m_41698_(TAG);
        ListTag list = g.m_128437_("removed", 8);
        // Adding lifts an earlier removal so growth may touch the id again.
        list.removeIf(t -> t.m_7916_().equals(id.toString()));
        g.m_128365_("removed", list);
        CompoundTag added = g.m_128469_("added");
        added.m_128405_(id.toString(), level);
        g.m_128365_("added", added);
        remember(sp, stack);
    }

    // -- persistence --------------------------------------------------------

    /** The xp a level-up costs at the current level (0 at max). */
    public static int xpToNext(ItemStack stack) {
        return level(stack) >= 5
                ? 0 : MemoryEntry.xpToNext(tier(stack), level(stack));
    }

    /** Mirror the blade's whole growth into the player's persisted data. */
    private static void remember(ServerPlayer sp, ItemStack stack) {
        // Only the owner's blade is mirrored, so another player's Yamato
        // doesn't overwrite this player's growth.
        if (!sp.m_20148_().equals(YamatoItem.owner(stack))) return;
        CompoundTag persisted = sp.getPersistentData()
                .m_128469_("PlayerPersisted");
        // A copy is stored so later edits to the stack's tag do not alter the mirrored data.
        persisted.m_128365_(PLAYER_KEY, stack.m_41698_(TAG).m_6426_());
        sp.getPersistentData().m_128365_("PlayerPersisted", persisted);
    }

    /**
     * Writes the persisted growth back onto a blade, then replays the
     * enchantment application so the enchantments match the restored tier
     * and level. Silent — no messages or sounds.
     */
    static void restore(ServerPlayer sp, ItemStack stack) {
        CompoundTag persisted = sp.getPersistentData().m_128469_("PlayerPersisted");
        if (!persisted.m_128441_(PLAYER_KEY)) return; // nothing persisted
        CompoundTag g = persisted.m_128469_(PLAYER_KEY);
        int tier = Math.max(1, Math.min(maxTier(), g.m_128451_("tier")));
        int level = Math.max(1, Math.min(5, g.m_128451_("level")));
        // Stored keys merge into the existing tag; keys present only on the stack survive.
        stack.m_41698_(TAG).m_128391_(g.m_6426_());
        set(stack, tier, level, Math.max(0, g.m_128451_("xp")));
        String seed = seed(stack);
        // Replay the growth from tier 1 level 1 up to the restored tier and level.
        grow(stack, plan(seed, 1, 1), plan(seed, tier, level), false);
        // Re-apply enchantments the bearer added.
        CompoundTag added = g.m_128469_("added");
        if (!added.m_128456_()) {
            Map<Enchantment, Integer> all = EnchantmentHelper.m_44831_(stack);
            for (String k : added.m_128431_()) {
                ResourceLocation rl = ResourceLocation.m_135820_(k);
                Enchantment e = rl == null ? null : ForgeRegistries.ENCHANTMENTS.getValue(rl);
                // Added enchantments keep the higher of their recorded and current level; unknown
                // or malformed ids are skipped.
                if (e != null) all.merge(e, added.m_128451_(k), Math::max);
            }
            EnchantmentHelper.m_44865_(all, stack);
        }
    }

    private YamatoGrowth() {}
}
