/*
 * Turns a soul shard into soul fragments when used on the server. Use is refused below Sleeper
 * rank and at capacity. perShardFragments scales the supplied base value by the commoner-origin
 * bonus, the clan multiplier and the fragment_gain trait multiplier. m_7203_ then works out how
 * many shards are needed to reach capacity, writes the new total through SoulDataHelper, consumes
 * shards and reports the result. Any fragments past capacity are discarded rather than stored.
 */
package com.talnolix.item;

import com.talnolix.clan.ClanPerks;
import com.talnolix.config.SoulConfig;
import com.talnolix.quest.Quests;
import com.talnolix.soul.Origin;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.soul.SoulStats;
import com.talnolix.spell.Spell;
import com.talnolix.trait.Traits;
import com.talnolix.util.Guide;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A soul shard: absorbing it adds soul fragments, up to the capacity of the
 * player's rank. Sneak-use absorbs as many shards from the stack as fit.
 *
 * Each tier's base fragment value comes from the supplier it is built with.
 */
public class SoulShardItem extends Item {
    /**
     * Read on every use, so a change to the configured value takes effect without rebuilding the
     * item.
     */
    private final Supplier<Integer> fragments;

    public SoulShardItem(Supplier<Integer> fragments, Properties properties) {
        super(properties);
        this.fragments = fragments;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // On the client the use passes without effect; all state changes happen on the server.
        if (level.m_5776_()) return InteractionResultHolder.m_19090_(stack);
        if (!(player instanceof ServerPlayer sp)) return InteractionResultHolder.m_19090_(stack);

        SoulData data = SoulDataHelper.get(sp).orElse(null);
        // A player without soul data gets a failed use and no message.
        if (data == null) return InteractionResultHolder.m_19100_(stack);

        // Shards stay sealed below Sleeper rank.
        if (!data.getRank().atLeast(Rank.SLEEPER)) {
            Spell.whisper(sp, "spell.shadowslave.shard.sealed");
            return InteractionResultHolder.m_19100_(stack);
        }
        int capacity = SoulStats.capacity(data.getRank());
        int current = data.getFragments();
        if (current >= capacity) {
            // Already at capacity.
            Spell.whisper(sp, "spell.shadowslave.shard.saturated");
            return InteractionResultHolder.m_19100_(stack);
        }
        int perShard = perShardFragments(data);
        // Rounding in perShardFragments can yield zero or less with small multipliers. Returning
        // here avoids dividing by zero below.
        if (perShard <= 0) return InteractionResultHolder.m_19100_(stack);

        boolean sneaking = sp.m_6144_();
        int wanted = sneaking ? stack.m_41613_() : 1;
        int needed = capacity - current;
        // This is ceiling division: the fewest shards that reach capacity. With capacity 100,
        // current 70 and 8 per shard, needed is 30 and usable is (30+7)/8 = 4.
        int usable = (needed + perShard - 1) / perShard;
        // Without sneaking at most one shard is used. With a sneak-use on a stack of 10 and the
        // numbers above, used is 4. after is then min(100, 70+32) = 100, so the 2 spare fragments
        // are lost.
        int used = Math.min(wanted, usable);
        int after = Math.min(capacity, current + perShard * used);
        // A final copy is needed because the lambda cannot capture a reassignable local.
        final int fragsAfter = after;
        SoulDataHelper.modify(sp, d -> d.setFragments(fragsAfter));
        // Players whose abilities have instant build keep their shards.
        if (!sp.m_150110_().f_35937_) stack.m_41774_(used);

        ServerLevel sl = sp.m_284548_();
        // The particle count grows with shards used but is capped, ranging from 7 to 26.
        sl.m_8767_(ParticleTypes.f_123746_,
                sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 6 + Math.min(used, 20), 0.3, 0.5, 0.3, 0.02);

        if (after >= capacity) {
            sp.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.8F, 0.7F);
            Spell.say(sp, "spell.shadowslave.core.saturated");
            Guide.grant(sp, "core_saturated");
        } else {
            sp.m_6330_(SoundEvents.f_144050_, SoundSource.PLAYERS, 0.7F, 1.2F);
            // Arguments are the fragments actually gained, the new total and the capacity.
            Spell.whisper(sp, "spell.shadowslave.shard.absorbed",
                    after - current, after, capacity);
        }
        // Reports the number of shards consumed, not fragments gained.
        Quests.event(sp, "shard_absorbed", used);
        return InteractionResultHolder.m_19096_(stack);
    }

    /** Per-shard gain with every acceleration factor applied. */
    private int perShardFragments(SoulData data) {
        // Worked example: a base of 10 for a commoner with a 0.25 bonus and both multipliers at
        // 1.0 gives 12.5, which Math.round turns into 13.
        double frag = fragments.get();
        if (data.getOrigin() == Origin.COMMONER) {
            frag *= 1.0 + SoulConfig.COMMONER_FRAGMENT_BONUS.get();
        }
        frag *= ClanPerks.fragmentMultiplier(data);
        frag *= Traits.multiplier(data, "fragment_gain");
        return (int) Math.round(frag);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.shadowslave.soul_shard.tooltip").m_130940_(ChatFormatting.GRAY));
    }
}
