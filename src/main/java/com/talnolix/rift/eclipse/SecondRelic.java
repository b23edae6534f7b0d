/*
 * An item that binds its configured aspect id as the player's second aspect when used. m_7203_
 * acts only on the server. It checks in order that soul data exists with rank at least
 * DualAspect.BIND_RANK, that the aspect is not already bound, and that DualAspect.bind succeeds.
 * Each failed check shows a grey message and returns m_19100_ without consuming the item. On
 * success it consumes one item unless f_35937_ is set, then plays particles and a sound and sends
 * a message naming the aspect.
 */
package com.talnolix.rift.eclipse;

import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A relic that binds a second aspect. Right-click at or above the bind rank
 * attunes that aspect.
 */
public class SecondRelic extends Item {
    /**
     * The aspect id is set at construction, so each relic instance binds exactly one aspect.
     */
    private final ResourceLocation aspect;

    public SecondRelic(Properties props, ResourceLocation aspect) {
        super(props);
        this.aspect = aspect;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack st = player.m_21120_(hand);
        // Nothing binds off the server. The level's f_46443_ flag is passed straight into the
        // result.
        if (level.f_46443_ || !(player instanceof ServerPlayer sp))
            return InteractionResultHolder.m_19092_(st, level.f_46443_);

        // Missing soul data gets the same rank message as a rank that is too low.
        SoulData soul = SoulDataHelper.get(sp).orElse(null);
        if (soul == null || !soul.getRank().atLeast(DualAspect.BIND_RANK)) {
            sp.m_5661_(Component.m_237110_("ssriftbound.eclipse.rank",
                    Component.m_237115_(DualAspect.BIND_RANK.translationKey()))
                    .m_130940_(ChatFormatting.GRAY), true);
            return InteractionResultHolder.m_19100_(st);
        }
        // Calling equals on aspect means a null from DualAspect.second simply compares unequal.
        if (aspect.equals(DualAspect.second(sp))) {
            sp.m_5661_(Component.m_237115_("ssriftbound.eclipse.already")
                    .m_130940_(ChatFormatting.GRAY), true);
            return InteractionResultHolder.m_19100_(st);
        }
        // Any false result from bind is reported with the single "first" message, whatever the
        // cause.
        if (!DualAspect.bind(sp, aspect)) {
            sp.m_5661_(Component.m_237115_("ssriftbound.eclipse.first")
                    .m_130940_(ChatFormatting.GRAY), true);
            return InteractionResultHolder.m_19100_(st);
        }

        // The item is used up only after every check has passed, and a true f_35937_ leaves the
        // stack unchanged.
        if (!sp.m_150110_().f_35937_) st.m_41774_(1);

        sp.m_284548_().m_8767_(ParticleTypes.f_123745_,
                sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 50, 0.6, 1.0, 0.6, 0.08);
        sp.m_284548_().m_8767_(ParticleTypes.f_123809_,
                sp.m_20185_(), sp.m_20186_() + 1.5, sp.m_20189_(), 60, 0.6, 1.0, 0.6, 0.5);
        sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11736_,
                SoundSource.PLAYERS, 1f, 0.6f);

        // The name key is built as aspect.<namespace>.<path>, so an id a:b gives aspect.a.b.
        sp.m_213846_(Component.m_237110_("ssriftbound.eclipse.bound",
                Component.m_237115_("aspect." + aspect.m_135827_() + "." + aspect.m_135815_()))
                .m_130944_(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC));

        return InteractionResultHolder.m_19092_(st, false);
    }
}
