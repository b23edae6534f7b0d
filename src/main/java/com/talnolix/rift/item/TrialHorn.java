package com.talnolix.rift.item;

import com.talnolix.rift.dream.realm.NightSiege;
import com.talnolix.rift.dream.realm.RealmTrial;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Starts a Realm Trial inside the dream realm, or the night siege outside it. The horn goes on cooldown only when
 *  one actually starts. */
public class TrialHorn extends Item {

    public TrialHorn(Properties p) { super(p); }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(
            Level level, Player player, InteractionHand hand) {
        // All the logic runs on the server; the client only reports success so the arm swing
        // plays.
        ItemStack stack = player.m_21120_(hand);
        if (!level.f_46443_ && player instanceof ServerPlayer sp) {
            // While on cooldown the use passes silently, with no message.
            if (player.m_36335_().m_41519_(this))
                return InteractionResultHolder.m_19100_(stack);
            // in the dream it blows a Realm Trial; in the waking world, the night siege
            boolean started = RealmTrial.inRealm(sp) ? RealmTrial.start(sp) : NightSiege.trial(sp);
            // The cooldown is set only when a trial or siege actually began, so a refused start
            // can be retried at once.
            if (started) {
                // 24000 ticks is one full Minecraft day.
                player.m_36335_().m_41524_(this, 24000); // one shout per day
            } else {
                player.m_5661_(Component.m_237115_("ssriftbound.trial.refused"), true);
            }
            // On the server the stack is returned as consumed but without the swing flag.
            return InteractionResultHolder.m_19092_(stack, false);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }
}
