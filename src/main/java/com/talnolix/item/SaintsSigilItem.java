package com.talnolix.item;

import com.talnolix.dream.saint.Saints;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A Saint's sigil. Using it calls a Saint in front of the player or, once the way is open, offers
 * the trip straight away (see {@link Saints#useSigil}). It is never used up.
 */
public class SaintsSigilItem extends Item {

    public SaintsSigilItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // The stack is returned untouched on every path, so the sigil stays in hand whether or not
        // the Saint answers.
        ItemStack stack = player.m_21120_(hand);
        // Only the server summons; the client passes so the swing comes from the server result.
        if (level.m_5776_() || !(player instanceof ServerPlayer sp)) {
            return InteractionResultHolder.m_19090_(stack);
        }
        // Only the answer of useSigil picks between the two results; a false still leaves the
        // stack as it is.
        return Saints.useSigil(sp) ? InteractionResultHolder.m_19096_(stack)
                : InteractionResultHolder.m_19100_(stack);
    }
}
