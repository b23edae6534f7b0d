/*
 * Runs its effect only for a ServerPlayer: when that player's Madness is above zero it lowers
 * Madness by AMOUNT, takes one candle unless the player's f_35937_ ability flag is set, starts a
 * 100-tick cooldown on this item, then plays a sound and particles and shows the new Madness. At
 * zero or below it shows only a calm message. For any other player it returns the stack through
 * m_19090_ and changes nothing.
 */
package com.talnolix.unknown;

import java.util.List;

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
 * A coping item: lowers the player's Madness by a fixed amount on use, with a short
 * cooldown. Refuses to burn while the player is already calm.
 */
public class AnchoringCandleItem extends Item {
    /** One candle lowers Madness by this much. */
    public static final float AMOUNT = 25f;

    public AnchoringCandleItem(Properties props) { super(props); }

    @Override public InteractionResultHolder<ItemStack>
            m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (player instanceof ServerPlayer sp) {
            // The calm check runs before any state change, so a calm player keeps the candle and
            // gets no cooldown.
            if (Madness.get(sp) <= 0f) {
                sp.m_5661_(Component
                        .m_237115_("item.shadowslave.anchoring_candle.calm")
                        .m_130940_(ChatFormatting.GRAY), true);
                return InteractionResultHolder.m_19100_(stack);
            }
            Madness.lower(sp, AMOUNT);
            if (!sp.m_150110_().f_35937_) stack.m_41774_(1);
            sp.m_36335_().m_41524_(this, 100); // 5 seconds

            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_144098_,
                    SoundSource.PLAYERS, 1f, 0.6f);
            ((ServerLevel) level).m_8767_(ParticleTypes.f_123745_,
                    sp.m_20185_(), sp.m_20186_() + 1.2, sp.m_20189_(), 20, 0.3, 0.4, 0.3, 0.01);
            // Madness is read again after lowering, so the message shows the value after burning,
            // rounded to a whole number; for example 30.4 minus 25 shows 5.
            sp.m_5661_(Component
                    .m_237110_("item.shadowslave.anchoring_candle.used",
                            Math.round(Madness.get(sp)))
                    .m_130940_(ChatFormatting.AQUA), true);
            return InteractionResultHolder.m_19096_(stack);
        }
        return InteractionResultHolder.m_19090_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.shadowslave.anchoring_candle.tooltip")
                .m_130940_(ChatFormatting.GRAY));
    }
}
