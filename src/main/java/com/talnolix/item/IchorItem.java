/*
 * A consumable that gives infected players a heritage trait or strengthens the one they already
 * hold. On the server, use checks infection and then branches. With a heritage present it calls
 * boost, which raises the stored ichor-boost count toward IchorBoost.maxBoosts. Otherwise it rolls
 * a heritage, swaps it in for the old legacy trait in the trait list and announces it with a quest
 * notice. Both branches consume one item outside creative and call effects, which picks gold or
 * crimson visuals from whether the trait's heritage is "divine".
 */
package com.talnolix.item;

import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;
import com.talnolix.trait.IchorBoost;
import com.talnolix.trait.TraitDef;
import com.talnolix.trait.Traits;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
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
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Heritage Ichor — drunk by an infected player to roll a heritage trait, replacing
 * the previous legacy trait. Drinking it while already holding a heritage strengthens it.
 */
public class IchorItem extends Item {

    public IchorItem(Properties properties) { super(properties); }

    @Override
    public boolean m_5812_(ItemStack stack) { return true; }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.m_5776_() || !(player instanceof ServerPlayer sp)) return InteractionResultHolder.m_19090_(stack);

        SoulData data = SoulDataHelper.get(sp).orElse(null);
        // Missing soul data and a non-infected rank share the same refusal message.
        if (data == null || !data.getRank().isInfected()) {
            Spell.whisper(sp, "item.shadowslave.ichor.not_infected");
            return InteractionResultHolder.m_19100_(stack);
        }

        // Already holding a heritage → drinking again strengthens it instead of changing it.
        ResourceLocation have = Traits.heritageOf(data);
        if (have != null) return boost(sp, data, stack, have);

        ResourceLocation heritage = Traits.rollHeritage(sp.m_217043_());
        // When the roll yields nothing, the item is kept and the player is told that no heritage
        // was found.
        if (heritage == null) {
            Spell.whisper(sp, "item.shadowslave.ichor.none");
            return InteractionResultHolder.m_19100_(stack);
        }

        // The old legacy trait is read before the modify so it can be removed inside the lambda
        // and still be named in the "replaced" message afterwards.
        ResourceLocation old = data.getLegacyTrait();
        SoulDataHelper.modify(sp, d -> {
            // The old trait is removed before the new one is added. If the roll returns the same
            // id as the old trait, it is removed and then added back, so it ends up in the list
            // exactly once.
            if (old != null) d.getTraits().remove(old);
            d.setLegacyTrait(heritage);
            if (!d.getTraits().contains(heritage)) d.getTraits().add(heritage);
        });
        if (!sp.m_150110_().f_35937_) stack.m_41774_(1);

        TraitDef def = Traits.get(heritage);
        // A missing definition or any heritage value other than "divine" is treated as demonic for
        // colours and messages.
        boolean divine = def != null && "divine".equals(def.heritage());

        // 50 dust particles mark a first draw; a boost uses 30.
        effects(sp, divine, 50);
        Spell.say(sp, "item.shadowslave.ichor.used", Traits.name(heritage),
                Component.m_237115_("soul_attribute.shadowslave.heritage." + (divine ? "divine" : "demonic")));
        if (old != null) Spell.say(sp, "item.shadowslave.ichor.replaced", Traits.name(old));
        // Consuming the last item leaves the stack empty, so the notice gets a fresh single item
        // as its icon; otherwise it gets a one-count copy.
        com.talnolix.notice.Notices.quest(sp, stack.m_41619_() ? new ItemStack(this) : stack.m_255036_(1),
                Component.m_237115_("notice.shadowslave.heritage." + (divine ? "divine" : "demonic")),
                Component.m_237115_(TraitDef.nameKey(heritage)));
        return InteractionResultHolder.m_19096_(stack);
    }

    /** Already aligned → each drink strengthens the trait, up to {@link IchorBoost#maxBoosts()}. */
    private InteractionResultHolder<ItemStack> boost(ServerPlayer sp, SoulData data, ItemStack stack, ResourceLocation heritage) {
        int max = com.talnolix.trait.IchorBoost.maxBoosts();
        // A maximum of zero or less turns boosting off, and drinking only reports the current
        // heritage.
        if (max <= 0) {
            Spell.whisper(sp, "item.shadowslave.ichor.has_heritage", Traits.name(heritage));
            return InteractionResultHolder.m_19100_(stack);
        }
        // At the cap the full bonus is reported; for example, max 3 with perDrink 0.05 shows "15".
        if (com.talnolix.trait.IchorBoost.boosts(data) >= max) {
            Spell.whisper(sp, "item.shadowslave.ichor.boost_full", Traits.name(heritage), percent(max * com.talnolix.trait.IchorBoost.perDrink()));
            return InteractionResultHolder.m_19100_(stack);
        }
        // Math.min keeps the count from going past max, even if the stored value changed since the
        // check above.
        SoulDataHelper.modify(sp, d -> d.setIchorBoosts(Math.min(com.talnolix.trait.IchorBoost.boosts(d) + 1, max)));
        if (!sp.m_150110_().f_35937_) stack.m_41774_(1);

        // The data is read again so the message shows the count after the increment; if it is
        // missing, the earlier snapshot is used.
        SoulData now = SoulDataHelper.get(sp).orElse(data);
        int n = com.talnolix.trait.IchorBoost.boosts(now);
        TraitDef def = Traits.get(heritage);
        boolean divine = def != null && "divine".equals(def.heritage());
        effects(sp, divine, 30);
        Spell.say(sp, "item.shadowslave.ichor.boosted", Traits.name(heritage), percent(n * com.talnolix.trait.IchorBoost.perDrink()), n, max);
        return InteractionResultHolder.m_19096_(stack);
    }

    /**
     * Converts a fraction to a whole percent, rounding half up: 0.125 becomes 12.5 and then "13".
     */
    private static String percent(double fraction) { return String.valueOf(Math.round(fraction * 100)); }

    /**
     * Gold for a divine draw, crimson for a demonic one, plus extra particles and sounds.
     * @param dust particle count — high for the first draw, low when it's just a strengthening.
     */
    private static void effects(ServerPlayer sp, boolean divine, int dust) {
        // RGB components lie in the range 0 to 1: warm gold for divine, dark crimson for demonic.
        org.joml.Vector3f color = divine ? new org.joml.Vector3f(1.0f, 0.85f, 0.30f)
                                         : new org.joml.Vector3f(0.60f, 0.05f, 0.10f);
        // Dust is centred one block above the player's feet and spread 0.5, 0.8 and 0.5 on the
        // three axes.
        sp.m_284548_().m_8767_(new DustParticleOptions(color, 1.4f),
                sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), dust, 0.5, 0.8, 0.5, 0.02);
        // A second burst of 24 particles, of a type chosen by heritage, comes on top of the dust.
        sp.m_284548_().m_8767_(divine ? ParticleTypes.f_123810_ : ParticleTypes.f_123745_,
                sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 24, 0.4, 0.7, 0.4, 0.04);
        sp.m_6330_(SoundEvents.f_11970_, SoundSource.PLAYERS, 1.0f, 0.7f);
        // The heritage-specific sound is quieter (0.6) and higher-pitched than the shared base
        // sound, which plays at 0.7 pitch.
        sp.m_6330_(divine ? SoundEvents.f_11739_ : SoundEvents.f_12554_,
                SoundSource.PLAYERS, 0.6f, divine ? 1.4f : 1.6f);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.shadowslave.ichor.tooltip").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("item.shadowslave.ichor.tooltip2").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
