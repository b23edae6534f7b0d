/*
 * Lets a player feed one of their echoes either a memory or another echo, and turns the food's
 * worth into echo xp. Both verbs first resolve the target through echoAt, which rejects absent
 * soul data, an index outside the echo list and an echo already at level 5. They then check the
 * food, remove it from the soul and pass its worth to fed, which adds the xp, whispers the result,
 * raises the quest event, plays sound and particles and refreshes the soul data. Worth depends on
 * config values, read on every call.
 */
package com.talnolix.memory;

import com.talnolix.config.SoulConfig;
import com.talnolix.quest.Quests;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;

import org.jetbrains.annotations.Nullable;

public final class EchoFeeding {

    /** Base xp for feeding, from the config; 20 while the config is not loaded. */
    private static int feedMemory() {
        // Reading a config value before the config is loaded throws IllegalStateException, so the
        // fallback keeps worth math usable early on.
        try { return SoulConfig.ECHO_FEED_MEMORY.get(); }
        catch (IllegalStateException notLoaded) { return 20; }
    }

    private static int feedEcho() {
        try { return SoulConfig.ECHO_FEED_ECHO.get(); }
        catch (IllegalStateException notLoaded) { return 20; }
    }

    /** A memory's worth, in xp. */
    public static int memoryWorth(int tier, int level) {
        // Scales the base by tier and by the entry's power; with the fallback base of 20, a tier 2
        // memory is worth round(40 * power(2, level)).
        return (int) Math.round(feedMemory() * tier * MemoryEntry.power(tier, level));
    }

    /** An echo's worth, in xp: its stage and level count, and half of its current xp. */
    public static int echoWorth(EchoEntry e) {
        // Example with base 20: stage 1, level 2 and 30 xp gives 20 * 2 * 3 + 15 = 135.
        return feedEcho() * (e.stage + 1) * (e.level + 1) + e.xp / 2;
    }

    /** How much more xp the echo can take before reaching the top level. */
    public static int room(EchoEntry e) {
        if (e.level >= 5) return 0;
        // Starts with what is left of the current level, then adds the full cost of each later
        // level below 5; at level 3 that is the rest of level 3 plus xpToNext(stage, 4).
        int n = EchoGrowth.xpToNext(e.stage, e.level) - e.xp;
        for (int l = e.level + 1; l < 5; l++) n += EchoGrowth.xpToNext(e.stage, l);
        // Clamped so that xp already past the threshold never gives a negative room.
        return Math.max(0, n);
    }

    // --- verbs -----------------------------------------------------------------------------------

    /** Offers a known memory, on the body or in the vault. Consumed whole. */
    public static void feedMemory(ServerPlayer sp, int target, ResourceLocation id) {
        // A null soul makes echoAt return null, so data is non-null past the early return.
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        EchoEntry echo = echoAt(sp, data, target);
        if (echo == null) return;

        MemoryEntry memory = data.findMemory(id);
        boolean inVault = false;
        // The body is searched before the vault, and inVault records which list to remove from.
        if (memory == null) { memory = data.findStored(id); inVault = true; }
        // The id is in neither list, so the client view is out of date; it is only re-sent and
        // nothing is fed.
        if (memory == null) { MemoryVault.changed(sp); return; } // stale view

        if (MemoryTrading.bound(memory)) {
            Spell.whisper(sp, "echo.shadowslave.feed.bound", memory.displayName());
            return;
        }

        int worth = memoryWorth(memory.tier, memory.level);

        // Effectively final copy so the removal lambdas can capture it.
        MemoryEntry eaten = memory;
        if (inVault) {
            SoulDataHelper.modify(sp, soul -> soul.getVault().remove(eaten));
            MemoryVault.changed(sp);
        } else {
            // Dismiss takes the body index, so it runs before the entry is removed from the list.
            Memories.dismiss(sp, data.getMemories().indexOf(eaten));
            SoulDataHelper.modify(sp, soul -> soul.getMemories().remove(eaten));
        }

        fed(sp, target, echo, eaten.displayName(), worth);
    }

    /** Offers another echo: it is removed and its worth goes to the target. */
    public static void feedEcho(ServerPlayer sp, int target, int index, ResourceLocation type) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        EchoEntry echo = echoAt(sp, data, target);
        if (echo == null || index == target || index < 0 || index >= data.getEchoes().size()) return;

        EchoEntry food = data.getEchoes().get(index);
        // The index came from the client; a mismatched type means it now points at a different
        // echo.
        if (!food.type.equals(type)) return; // the list moved since the screen was opened

        if (Echoes.bound(food.type)) {
            // a bound echo cannot be fed away
            Spell.whisper(sp, "echo.shadowslave.bound", EchoGrowth.name(food));
            return;
        }
        int worth = echoWorth(food);
        // Removing the food can shift the target's position, so the index is looked up again by
        // identity; if the target is gone, the worth is lost.
        Echoes.remove(sp, index);
        int now = data.getEchoes().indexOf(echo);
        if (now >= 0) fed(sp, now, echo, EchoGrowth.name(food), worth);
    }

    @Nullable
    private static EchoEntry echoAt(ServerPlayer sp, @Nullable SoulData data, int target) {
        if (data == null || target < 0 || target >= data.getEchoes().size()) return null;
        EchoEntry echo = data.getEchoes().get(target);
        if (echo.level >= 5) {
            Spell.whisper(sp, "echo.shadowslave.feed.full", EchoGrowth.name(echo));
            return null;
        }
        return echo;
    }

    private static void fed(ServerPlayer sp, int target, EchoEntry echo, Component what, int worth) {
        // Level is taken before the xp is added so that reaching level 5 in this feeding can be
        // detected.
        int before = echo.level;
        EchoGrowth.addXp(sp, target, worth);

        Spell.whisper(sp, "echo.shadowslave.feed.done", what, EchoGrowth.name(echo), worth);
        Quests.event(sp, "echo_fed");
        if (echo.level >= 5 && before < 5 && echo.stage < 6)
            Spell.whisper(sp, "echo.shadowslave.feed.ready", EchoGrowth.name(echo));

        // Particles appear only over spawned mobs whose echo index is the target.
        sp.m_6330_(SoundEvents.f_12404_, SoundSource.PLAYERS, 1.0f, 0.6f);
        for (Mob mob : Echoes.findEchoes(sp)) {
            if (Echoes.indexOf(mob) != target) continue;
            sp.m_284548_().m_8767_(ParticleTypes.f_123746_,
                    mob.m_20185_(), mob.m_20186_() + 0.8, mob.m_20189_(), 20, 0.3, 0.5, 0.3, 0.04);
        }
        SoulDataHelper.refresh(sp);
    }

    private EchoFeeding() {}
}
