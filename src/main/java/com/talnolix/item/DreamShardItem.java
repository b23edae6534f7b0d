/*
 * An item that, when a server-side player uses it, forces a pending CHANCE infection choice to
 * ACCEPT and infects the player at once. It runs its checks in order: soul data must exist, the
 * player must not already be infected, and the mode must be CHANCE. Each failed check except
 * missing data whispers a reason key and leaves the stack whole.
 */
package com.talnolix.item;

import com.talnolix.soul.InfectionMode;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Dream Shard — resolves the player's pending CHANCE choice to Accept and
 * infects them right away.
 */
public class DreamShardItem extends Item {

    public DreamShardItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // On the client, or for a non-server player, the stack is handed back untouched so that
        // only the server changes soul data.
        if (level.m_5776_() || !(player instanceof ServerPlayer sp)) return InteractionResultHolder.m_19090_(stack);

        SoulData data = SoulDataHelper.get(sp).orElse(null);
        // Missing soul data fails silently, with no whisper.
        if (data == null) return InteractionResultHolder.m_19100_(stack);
        if (data.getRank().isInfected()) {
            Spell.whisper(sp, "spell.shadowslave.dream_shard.already");
            return InteractionResultHolder.m_19100_(stack);
        }
        if (data.getInfectionMode() != InfectionMode.CHANCE) {
            Spell.whisper(sp, "spell.shadowslave.dream_shard.not_chance");
            return InteractionResultHolder.m_19100_(stack);
        }

        // The mode is stored as ACCEPT before Spell.infect runs, so the infection is applied to
        // data no longer in CHANCE mode.
        SoulDataHelper.modify(sp, d -> d.setInfectionMode(InfectionMode.ACCEPT));
        Spell.infect(sp);
        // Players with the instant-build (creative) ability keep the shard; everyone else loses
        // one from the stack.
        if (!sp.m_150110_().f_35937_) stack.m_41774_(1);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.shadowslave.dream_shard.tooltip").m_130940_(ChatFormatting.GRAY));
    }
}
