package com.talnolix.memory;

import com.talnolix.compat.CuriosCompat;
import com.talnolix.config.SoulConfig;
import com.talnolix.creature.CreatureRank;
import com.talnolix.creature.Creatures;
import com.talnolix.entity.EclipseTyrant;
import com.talnolix.quest.Quests;
import com.talnolix.registry.ModItems;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;
import com.talnolix.util.Guide;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * <b>Accretion</b> — a memory grows by <em>eating</em>.
 *
 * <p>Kills feed the memories that are held, worn, or charm-slotted, and soul
 * shards carried in the inventory can be fed to a memory directly; each shard
 * kind is worth its configured amount.
 *
 * <p>Only <em>your</em> memory feeds from <em>your</em> kills, only while it's
 * something you made.
 */
public final class Accretion {

    /** Max shards converted per bulk feed. */
    private static final int FEED_BULK = 16;

    private Accretion() {}

    /** Server hook (death): credit your <em>used</em> memories with your kill. */
    public static void onKill(ServerPlayer sp, LivingEntity victim) {
        // Kill value is scaled by the configured multiplier and rounded to the nearest whole
        // point; a result of zero or less, such as a passive mob or a multiplier of 0, feeds
        // nothing.
        int xp = (int) Math.round(killValue(victim) * SoulConfig.ACCRETION_KILL_MULTIPLIER.get());
        if (xp <= 0) return;
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null) return;
        boolean changed = false;
        // Each distinct id is credited once per kill, even if it is both held and worn, because
        // inUse returns a set.
        for (ResourceLocation id : inUse(sp)) {
            MemoryEntry e = data.findMemory(id);
            if (e != null && add(sp, e, xp)) changed = true;
        }
        // The resync to the player is sent once after all memories are updated, and only if some
        // memory actually took xp.
        if (changed) SoulDataHelper.refresh(sp);
    }

    /**
     * What a kill is worth in memory-xp: the Eclipse Tyrant leads, then shard
     * guardians, then creatures by rank. Guardian minions and any other hostile
     * feed a trickle; everything else feeds nothing.
     */
    public static int killValue(LivingEntity victim) {
        if (victim instanceof EclipseTyrant) return 300;
        // Tag checks come before the rank lookup, so a tagged guardian is valued by its tag even
        // when it also has a creature rank.
        if (victim.m_19880_().contains("shadowslave.shard_guardian")) return 80;
        if (victim.m_19880_().contains("shadowslave.guardian_minion")) return 1;
        if (victim instanceof Mob m) {
            CreatureRank rank = Creatures.rankOf(m);
            if (rank != null) return switch (rank) {
                case DORMANT -> 6;
                case AWAKENED -> 18;
                case FALLEN -> 50;
                // Any rank other than the three named ones, including ranks added later, falls
                // through to the top value of 120.
                default -> 120;
            };
        }
        if (victim instanceof Enemy) return 2;
        return 0;
    }

    /** Memory ids the player has held, worn, or (own-slots) charm-slotted. */
    static Set<ResourceLocation> inUse(ServerPlayer sp) {
        // The linked set keeps first-seen order and drops duplicates across equipment, curios and
        // charm slots.
        Set<ResourceLocation> ids = new LinkedHashSet<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            addIfMine(sp, sp.m_6844_(slot), ids);
        }
        // The predicate always returns false so that the scan visits every curio slot instead of
        // stopping at the first match.
        CuriosCompat.anyMatch(sp, stack -> { addIfMine(sp, stack, ids); return false; });
        if (CharmSlots.ownSlots()) {
            SoulDataHelper.get(sp).ifPresent(d -> {
                for (MemoryEntry e : d.getMemories()) {
                    // A charm-slotted entry with a nonce of 0 is skipped, so only entries carrying
                    // a nonzero nonce count as in use.
                    if (e.charmSlotted && e.nonce != 0) ids.add(e.id);
                }
            });
        }
        return ids;
    }

    private static void addIfMine(ServerPlayer sp, ItemStack stack, Set<ResourceLocation> ids) {
        ResourceLocation id = MemoryDef.memoryId(stack);
        // The comparison is made from the player's UUID, so a stack whose owner is missing or is
        // someone else is never added.
        if (id != null && sp.m_20148_().equals(MemoryDef.owner(stack))) ids.add(id);
    }

    // ---- active feeding -------------------------------------------------------

    /**
     * Feed a memory from shards carried in the inventory — one shard or a full
     * batch. Dormant shards are used first, Corrupted last. A memory already at
     * max level refuses.
     */
    public static void feed(ServerPlayer sp, int index, boolean bulk) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null || index < 0 || index >= data.getMemories().size()) return;
        MemoryEntry entry = data.getMemories().get(index);
        // Level 5 is the cap; the message depends on whether tier 8, the last tier, has been
        // reached.
        if (entry.level >= 5) {
            Spell.whisper(sp, entry.tier >= 8
                    ? "memory.shadowslave.max_tier" : "memory.shadowslave.ready_to_reforge");
            return;
        }
        Inventory inv = sp.m_150109_();
        int fed = 0, gained = 0;
        List<Item> order = List.of(
                ModItems.DORMANT_SOUL_SHARD.get(), ModItems.AWAKENED_SOUL_SHARD.get(),
                ModItems.FALLEN_SOUL_SHARD.get(), ModItems.CORRUPTED_SOUL_SHARD.get());
        int[] values = {
                SoulConfig.ACCRETION_DORMANT_SHARD.get(), SoulConfig.ACCRETION_AWAKENED_SHARD.get(),
                SoulConfig.ACCRETION_FALLEN_SHARD.get(), SoulConfig.ACCRETION_CORRUPTED_SHARD.get()};
        // Shard kinds are consumed in list order, Dormant first and Corrupted last; values[k] must
        // stay aligned with order[k].
        for (int k = 0; k < order.size(); k++) {
            Item shard = order.get(k);
            for (int i = 0; i < inv.m_6643_(); i++) {
                ItemStack s = inv.m_8020_(i);
                while (s.m_150930_(shard) && !s.m_41619_()) {
                    // This stops the moment the memory hits the cap mid-batch, so surplus shards
                    // are never eaten; the limit is 16 shards in bulk and 1 otherwise.
                    if (entry.level >= 5 || fed >= (bulk ? FEED_BULK : 1)) break;
                    s.m_41774_(1);
                    fed++;
                    gained += values[k];
                    // The add method is called per shard so that each level-up fires its own
                    // growth moment; gained still counts the full shard value, including any xp
                    // zeroed at the cap.
                    add(sp, entry, values[k]);
                }
            }
        }
        if (fed == 0) {
            Spell.whisper(sp, "memory.shadowslave.no_shards");
            return;
        }
        // Particle count grows with the number of shards eaten, for example 6 + 16 = 22 for a full
        // bulk feed.
        sp.m_284548_().m_8767_(ParticleTypes.f_123746_, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(),
                6 + fed, 0.3, 0.5, 0.3, 0.02);
        sp.m_6330_(SoundEvents.f_144050_, SoundSource.PLAYERS, 0.8f, 0.8f);
        sp.m_5661_(Component.m_237110_("memory.shadowslave.accreted",
                new Object[]{entry.displayName(), gained, entry.level, entry.xp, entry.xpToNext()})
                .m_130940_(ChatFormatting.LIGHT_PURPLE), true);
        SoulDataHelper.refresh(sp);
    }

    /** Apply xp and fire the growth moment when levels come due; true if xp was applied. */
    public static boolean add(ServerPlayer sp, MemoryEntry entry, int amount) {
        // A capped memory or a non-positive amount is rejected without changes, so the caller sees
        // false.
        if (entry.level >= 5 || amount <= 0) return false;
        int levelBefore = entry.level;
        entry.xp += amount;
        boolean leveled = false;
        // One large gain can cross several levels; leftover xp carries into the next level, for
        // example 30 xp against a 20-point need leaves 10.
        while (entry.level < 5 && entry.xp >= entry.xpToNext()) {
            entry.xp -= entry.xpToNext();
            entry.level++;
            leveled = true;
        }
        // At the cap, leftover xp is discarded so that a maxed memory always shows 0 xp.
        if (entry.level >= 5) entry.xp = 0;
        if (leveled) {
            Guide.grant(sp, "memory_grown");
            Quests.event(sp, "memory_grown");
            sp.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.6f, 1.4f);
            Spell.say(sp, entry.level >= 5 && entry.tier < 8
                            ? "memory.shadowslave.grown_full" : "memory.shadowslave.grown",
                    entry.displayName(), MemoryDef.tierLine(entry.tier, entry.level));
            // The level before the gain is passed so the announcement can cover every level
            // crossed in one call.
            MemoryGrowth.announce(sp, entry, entry.tier, levelBefore);
            Memories.refreshSummoned(sp, entry);
        }
        return true;
    }
}
