package com.talnolix.item;

import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.FixedAspects;
import com.talnolix.aspect.SecondAspect;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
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
 * Severed Thread: re-rolls the player's Aspect to a different one. Needs at
 * least Sleeper rank and a sneak-use; the item is consumed unless the player
 * has instant build.
 *
 * A fixed Aspect cannot be re-rolled. A player with a fixed Aspect who is
 * allowed a second Aspect can instead sneak-use it to release that second one.
 */
public class SeveredThreadItem extends Item {

    public SeveredThreadItem(Properties pProperties) {
        super(pProperties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        // Only the server changes Aspects; the client passes so the swing comes from the server
        // result.
        if (level.m_5776_() || !(player instanceof ServerPlayer sp)) {
            return InteractionResultHolder.m_19090_(stack);
        }

        // Needs a Sleeper with an Aspect.
        SoulData soul = SoulDataHelper.get(sp).orElse(null);
        // Both the rank and an existing Aspect are required, since the old Aspect names the roll
        // in the message below.
        if (soul == null || !soul.getRank().atLeast(Rank.SLEEPER) || soul.getAspect() == null) {
            Spell.whisper(sp, "item.shadowslave.severed_thread.no_aspect");
            return InteractionResultHolder.m_19100_(stack);
        }

        // Fixed Aspects cannot be re-rolled.
        if (FixedAspects.of(sp.m_20148_()) != null) {
            // With a second Aspect allowed, sneaking releases it instead.
            boolean second = SecondAspect.allowed(sp) != null;
            // The stack is only spent when release() reports success; a failed release falls
            // through to the fixed-Aspect message.
            if (second && sp.m_6144_() && SecondAspect.release(sp)) {
                // Instant build (creative) keeps the item.
                if (!sp.m_150110_().f_35937_) stack.m_41774_(1);
                return InteractionResultHolder.m_19096_(stack);
            }
            // The message depends on whether a second Aspect is allowed.
            Spell.whisper(sp, second ? "item.shadowslave.severed_thread.fixed_second"
                    : "item.shadowslave.severed_thread.fixed");
            return InteractionResultHolder.m_19100_(stack);
        }

        // Without sneaking, only warn.
        if (!sp.m_6144_()) {
            Spell.whisper(sp, "item.shadowslave.severed_thread.warn");
            return InteractionResultHolder.m_19100_(stack);
        }

        // Roll up to 20 times for an Aspect different from the current one.
        ResourceLocation old = soul.getAspect();
        ResourceLocation rolled = old;
        // The 20-try cap bounds the loop when the roll can only yield the current Aspect.
        for (int i = 0; i < 20 && rolled.equals(old); i++) {
            rolled = Aspects.roll(sp.m_217043_(), soul);
        }
        // After 20 identical rolls the item fails silently and is not consumed.
        if (rolled.equals(old)) {
            return InteractionResultHolder.m_19100_(stack);
        }

        // Applied before the item is consumed and effects play, so a throw here leaves the stack
        // intact.
        Abilities.changeAspect(sp, rolled);

        if (!sp.m_150110_().f_35937_) stack.m_41774_(1);
        ServerLevel sl = sp.m_284548_();
        sl.m_8767_(ParticleTypes.f_123809_, sp.m_20185_(), sp.m_20186_() + 1.0,
                sp.m_20189_(), 60, 0.5, 0.8, 0.5, 0.6);
        sp.m_6330_(SoundEvents.f_12513_, SoundSource.PLAYERS, 0.7F, 1.3F);

        Spell.say(sp, "item.shadowslave.severed_thread.used",
                Component.m_237115_(Aspects.translationKey(old)),
                Component.m_237115_(Aspects.translationKey(rolled)));
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip,
                        TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.shadowslave.severed_thread.tooltip").m_130940_(ChatFormatting.GRAY));
    }
}
