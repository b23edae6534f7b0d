// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.Level;

public class PotionItem extends Item {
    public PotionItem(Properties p) { super(p); }
    @Override public int m_8105_(ItemStack stack) { return 32; }
    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.DRINK; }
    @Override public String m_5671_(ItemStack stack) { return PotionUtils.m_43579_(stack).m_43492_(m_5524_() + ".effect."); }
    @Override public boolean m_5812_(ItemStack stack) { return super.m_5812_(stack) || !PotionUtils.m_43547_(stack).isEmpty(); }

    /** Drunk: the player starts using it at once. */
    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    /** Drunk up: its effects on the drinker (instant ones act at once), one used, the empty bottle left. */
    @Override public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        // Unlike the game, drinking here awards no use statistic, fires no consume-item
        // advancement trigger and sends no drink game event.
        Player player = entity instanceof Player p ? p : null;
        if (!level.f_46443_)
            for (MobEffectInstance e : PotionUtils.m_43547_(stack)) {
                if (e.m_19544_().m_8093_()) e.m_19544_().m_6742_(entity, e.m_19564_());
                else entity.m_7292_(new MobEffectInstance(e));
            }
        boolean creative = player != null && player.m_150110_().f_35937_;
        if (player != null && !creative) stack.m_41774_(1);
        if (!creative) {
            if (stack.m_41619_()) return new ItemStack(Items.f_42590_);
            if (player != null) player.m_150109_().m_36054_(new ItemStack(Items.f_42590_));
        }
        return stack;
    }
}
