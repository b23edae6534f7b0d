/*
 * On use, the server side launches a small fireball along the player's look, plays a sound, and
 * damages the stack by one unless the player's f_35937_ ability flag is set. The cooldown is
 * applied on both sides, and the result reports client-side status through m_19092_.
 */
package com.talnolix.rift.item;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A wand-like item: fires small fireballs on cooldown, losing durability per shot. */
public class RiftScepter extends Item {
    public RiftScepter(Properties props) { super(props); }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!level.f_46443_) {
            Vec3 look = player.m_20154_();
            SmallFireball fireball = new SmallFireball(level, player, look.f_82479_, look.f_82480_, look.f_82481_);
            // The spawn point is offset from the player by one look vector. Looking straight along
            // +x puts it one block ahead, 0.1 below m_20188_.
            fireball.m_6034_(player.m_20185_() + look.f_82479_, player.m_20188_() - 0.1 + look.f_82480_, player.m_20189_() + look.f_82481_);
            level.m_7967_(fireball);
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11705_, SoundSource.PLAYERS, 1.0F, 1.0F);
            // When the stack breaks, the callback signals the break for the hand that held it.
            if (!player.m_150110_().f_35937_)
                stack.m_41622_(1, player, p -> p.m_21190_(hand));
        }
        // The cooldown is set outside the server check, so the client also blocks reuse for 15
        // ticks.
        player.m_36335_().m_41524_(this, 15);
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }
}
