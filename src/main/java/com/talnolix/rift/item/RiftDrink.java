package com.talnolix.rift.item;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * A drink: drunk like a potion, it grants its effects and leaves an empty bottle. The effects are
 * a supplier because the effect registry is not ready when items are built.
 */
public class RiftDrink extends Item {

    private final Supplier<List<MobEffectInstance>> effects;

    public RiftDrink(Properties properties, Supplier<List<MobEffectInstance>> effects) {
        super(properties);
        this.effects = effects;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // This only starts drinking; the effects come when the use finishes, after m_8105_'s 32
        // ticks.
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        // Effects are given only on the server side of the level.
        if (!level.m_5776_()) {
            // Each drinker gets fresh copies, so a shared instance never carries a used-up timer.
            for (MobEffectInstance e : effects.get()) entity.m_7292_(new MobEffectInstance(e));
        }
        // Creative players keep the drink and get no bottle.
        if (entity instanceof Player p && p.m_150110_().f_35937_) return stack;
        stack.m_41774_(1);
        // On the last drink the bottle takes the emptied stack's place in hand.
        if (stack.m_41619_()) return new ItemStack(Items.f_42590_);
        // The rest of the stack stays in hand, so the bottle goes to the inventory or the ground.
        if (entity instanceof Player p && !p.m_150109_().m_36054_(new ItemStack(Items.f_42590_))) {
            // When the inventory cannot take the bottle, it is dropped instead. A drinker that is
            // not a player gets no bottle.
            p.m_36176_(new ItemStack(Items.f_42590_), false);
        }
        return stack;
    }

    @Override
    public int m_8105_(ItemStack stack) {
        // As long as a potion.
        return 32;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.DRINK;
    }
}
