package com.talnolix.sixth;

import com.talnolix.domain.War;
import com.talnolix.dream.DreamDimensions;
import com.talnolix.economy.Wallet;
import com.talnolix.hope.RuinsOfHope;
import com.talnolix.registry.ModItems;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.south.FalconScott;
import com.talnolix.south.SouthernQuadrant;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Story threads for Divine-rank players: the Ruins of Hope shrine, the
    Godgrave and a safe spot in the Southern Quadrant each mark a thread;
    finding all three unlocks the Seventh and pays divine soul shards. */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NextAct {

    /** Key of the story data inside the player's persisted data. */
    public static final String TAG = "shadowslave_next_act";

    private NextAct() {}

    /**
     * Kept under the persisted tag, so the story survives death and respawn.
     */
    public static CompoundTag story(Player p) {
        CompoundTag root = p.getPersistentData();
        if (!root.m_128441_(Player.PERSISTED_NBT_TAG)) {
            root.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        }
        CompoundTag per = root.m_128469_(Player.PERSISTED_NBT_TAG);
        if (!per.m_128441_(TAG)) per.m_128365_(TAG, new CompoundTag());
        return per.m_128469_(TAG);
    }

    public static void flag(ServerPlayer sp, String flag) {
        story(sp).m_128379_(flag, true);
    }

    /** Mark a thread, once, with its flavor line. */
    static boolean thread(ServerPlayer sp, String flag, String key) {
        CompoundTag tag = story(sp);
        // A thread already found returns false, so its line is only sent once.
        if (tag.m_128471_(flag)) return false;
        tag.m_128379_(flag, true);
        sp.m_213846_(Component.m_237115_(key)
                .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC));
        return true;
    }

    /** Checked every 100 ticks for Divine players; found threads stay
        marked. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer sp)
                || sp.f_19797_ % 100 != 47) return;
        Rank rank = SoulDataHelper.get(sp).map(SoulData::getRank)
                .orElse(Rank.NONE);
        if (!rank.atLeast(Rank.DIVINE)) return;
        // Marks the player as Divine even when no thread is found this time.
        flag(sp, "divine");

        boolean changed = false;
        // Within 32 blocks of the Ruins of Hope shrine.
        if (sp.m_9236_().m_46472_() == DreamDimensions.DREAM_REALM) {
            BlockPos shrine = RuinsOfHope.shrine();
            if (shrine != null
                    && sp.m_20183_().m_123314_(shrine, 32)) {
                changed |= thread(sp, "thread_hope",
                        "next_act.shadowslave.thread_hope");
            }
            // Inside the Godgrave.
            if (War.inGodgrave(sp)) {
                changed |= thread(sp, "thread_war",
                        "next_act.shadowslave.thread_war");
            }
        }
        // A safe spot in the Southern Quadrant.
        if (SouthernQuadrant.in(sp) && FalconScott.safe(sp.m_20183_())) {
            changed |= thread(sp, "thread_south",
                    "next_act.shadowslave.thread_south");
        }
        CompoundTag tag = story(sp);
        // Requires a thread found this time, so the reward comes on the check that completes the
        // set; the seventh flag stops a second payout.
        if (changed && tag.m_128471_("thread_hope")
                && tag.m_128471_("thread_south")
                && tag.m_128471_("thread_war")
                && !tag.m_128471_("seventh")) {
            tag.m_128379_("seventh", true);
            sp.m_213846_(Component.m_237115_("next_act.shadowslave.seventh")
                    .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
            Wallet.give(sp,
                    new ItemStack(ModItems.DIVINE_SOUL_SHARD.get(), 3));
        }
    }
}
