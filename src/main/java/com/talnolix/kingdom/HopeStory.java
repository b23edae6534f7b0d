/*
 * Handles the kingdom's story through player interactions: right-clicking the bell block or the
 * wish altar, and handing items to an outlying citizen villager. Progress is kept per player as
 * boolean flags in two compound tags under the player's persisted data, reached through tag(). The
 * altar quest moves through heard, witnessed and granted. wishAltar sets heard and granted itself,
 * while witnessed() sets the middle stage and only counts after heard, so a follower needs an
 * altar visit, a witnessed() call and another visit to be granted.
 */
package com.talnolix.kingdom;

import com.talnolix.TalnoLix;
import com.talnolix.memory.Memories;
import com.talnolix.spell.Spell;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The kingdom's story: the shrine bell, the islander's bread offer, and
 * Hope's first wish at the altar.
 *
 * <h3>The wish altar</h3>
 * Hope's followers come to the altar three times: HEARD, WITNESSED, GRANTED.
 * The grant raises the patron boon memory by one tier and grants the
 * first-wish memory.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HopeStory {

    private HopeStory() {
    }

    /** Per-player story flags. */
    public static final String TAG = "shadowslave_kingdom_story";
    /** Per-player flags of Hope's quest. */
    public static final String HOPE_TAG = "shadowslave_hope_quest";

    /** Where the bell hangs in the kingdom. */
    public static final BlockPos BELL = new BlockPos(0, 3, 7);

    /**
     * Builds the persisted compound and the named sub-compound when they are missing, so callers
     * always get a tag whose writes are stored on the player. Data under Forge's PERSISTED_NBT_TAG
     * key is carried over when the player respawns.
     */
    static CompoundTag tag(Player p, String name) {
        CompoundTag root = p.getPersistentData();
        if (!root.m_128441_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG)) {
            root.m_128365_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG, new CompoundTag());
        }
        CompoundTag per = root.m_128469_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG);
        if (!per.m_128441_(name)) per.m_128365_(name, new CompoundTag());
        return per.m_128469_(name);
    }

    /**
     * A flag that was never set reads as false, so a new player has no flags.
     */
    public static boolean has(Player p, String flag) {
        return tag(p, TAG).m_128471_(flag);
    }

    public static void flag(ServerPlayer sp, String flag) {
        CompoundTag t = tag(sp, TAG);
        // Setting is idempotent: an existing true flag is left untouched.
        if (t.m_128471_(flag)) return;
        t.m_128379_(flag, true);
    }

    // Id of a relic memory.
    static net.minecraft.resources.ResourceLocation relic(String id) {
        // For example, relic("first_wish") becomes the mod id for "relic_first_wish".
        return TalnoLix.id("relic_" + id);
    }

    // ==================================================================
    //  The bell of the shrine
    // ==================================================================

    @SubscribeEvent
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        // The interaction event fires once per hand, so the main-hand filter keeps one click from
        // running the story twice.
        if (!(event.getEntity() instanceof ServerPlayer sp) || !KingdomOfHope.in(sp)
                || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        BlockPos pos = event.getPos();
        net.minecraft.server.level.ServerLevel level = sp.m_284548_();
        // Both the exact kingdom position and the block type there must match, so a different
        // block placed at BELL does nothing.
        if (pos.equals(BELL)
                && level.m_8055_(pos).m_60713_(net.minecraft.world.level.block.Blocks.f_50680_)) {
            // The event is not cancelled here, so the block's normal use still runs after rang.
            rang(sp);
            return;
        }
        // The wish altar.
        if (pos.equals(KingdomBuilder.wishAltar())
                && level.m_8055_(pos).m_60713_(net.minecraft.world.level.block.Blocks.f_50074_)) {
            // Cancelling stops the altar block's own use, so only the wish logic runs.
            event.setCanceled(true);
            wishAltar(sp);
        }
    }

    /** The player rang the bell: the memory arrives once per player, and
     * everyone is told when the bell mark is newly set. */
    public static void rang(ServerPlayer sp) {
        // The per-player "bell" flag limits the token memory to one grant per player, however
        // often the bell is rung.
        if (!has(sp, "bell")) {
            flag(sp, "bell");
            Memories.grant(sp, relic("bellringers_token"), true, 2);
        }
        if (KingdomOfHope.mark(sp.f_8924_, "bell")) {
            net.minecraft.network.chat.Component msg =
                    Component.m_237110_("kingdom.shadowslave.bell_mark", sp.m_5446_())
                            .m_130940_(ChatFormatting.LIGHT_PURPLE);
            for (ServerPlayer op : sp.f_8924_.m_6846_().m_11314_()) {
                op.m_213846_(msg);
            }
        }
        // Called on every ring, not only the first.
        TheBreaking.bellRung(sp);
    }

    // ==================================================================
    //  The islander
    // ==================================================================

    @SubscribeEvent
    public static void onUseEntity(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer sp) || !KingdomOfHope.in(sp)
                || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        if (!(event.getTarget() instanceof Villager vg)
                || !vg.m_19880_().contains("shadowslave_kingdom_citizen")) return;
        // Only citizens out beyond 44 blocks on x or z count as islanders.
        boolean islander = Math.abs(vg.m_20185_()) > 44 || Math.abs(vg.m_20189_()) > 44;
        // Each player can complete the islander offer only once; later clicks on islanders return
        // silently.
        if (!islander || has(sp, "islander")) return;
        ItemStack hand = sp.m_21205_();
        // At least 8 of the required item must be held in the main hand; with 7 or fewer nothing
        // is taken and the villager only asks.
        if (!hand.m_150930_(net.minecraft.world.item.Items.f_42406_) || hand.m_41613_() < 8) {
            sp.m_213846_(Component.m_237115_("kingdom.shadowslave.islander_asks")
                    .m_130940_(ChatFormatting.GRAY));
            return;
        }
        // The 8 items are removed unless m_7500_ reports true for the player.
        if (!sp.m_7500_()) hand.m_41774_(8);
        // Cancelled so the villager's own interaction does not follow the offer.
        event.setCanceled(true);
        flag(sp, "islander");
        Memories.grant(sp, relic("islanders_charm"), true, 2);
        Spell.say(sp, "kingdom.shadowslave.islander_thanks");
        sp.m_284548_().m_5594_(null, vg.m_20183_(),
                SoundEvents.f_12509_, SoundSource.NEUTRAL, 1.0F, 1.0F);
    }

    /** Is Hope this player's patron? */
    static boolean hopes(ServerPlayer sp) {
        // Only the HOPE patron counts; any other patron, or a different result from patron(),
        // fails this check.
        return com.talnolix.untethered.Untethered.patron(sp)
                == com.talnolix.hope.OldGods.Patron.HOPE;
    }

    // ==================================================================
    //  The first wish
    // ==================================================================

    static void wishAltar(ServerPlayer sp) {
        // Players without Hope as patron get the cold message and make no quest progress.
        if (!hopes(sp)) {
            sp.m_213846_(Component.m_237115_("kingdom.shadowslave.altar_cold")
                    .m_130940_(ChatFormatting.GRAY));
            return;
        }
        // Each visit advances at most one step. The first visit sets heard. Later visits only
        // whisper that Hope waits until witnessed() has set its flag. The next visit grants, and
        // any visit after that whispers the after line.
        CompoundTag q = tag(sp, HOPE_TAG);
        if (!q.m_128471_("heard")) {
            q.m_128379_("heard", true);
            Spell.say(sp, "kingdom.shadowslave.hope_1");
            Spell.say(sp, "kingdom.shadowslave.hope_2");
            sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11739_,
                    SoundSource.PLAYERS, 1.0F, 0.5F);
        } else if (!q.m_128471_("witnessed")) {
            Spell.whisper(sp, "kingdom.shadowslave.hope_waits");
        } else if (!q.m_128471_("granted")) {
            q.m_128379_("granted", true);
            Spell.say(sp, "kingdom.shadowslave.hope_3");
            Memories.grant(sp, relic("first_wish"), true, 4);
            // Raise the patron boon memory by one tier, up to 7.
            net.minecraft.resources.ResourceLocation boon =
                    com.talnolix.untethered.Trials.boon(com.talnolix.hope.OldGods.Patron.HOPE);
            // Only a boon memory the player already owns is raised, so a missing boon is not
            // created. For example, tier 6 becomes 7, and a tier-7 boon stays at 7.
            com.talnolix.soul.SoulDataHelper.modify(sp, d -> {
                com.talnolix.memory.MemoryEntry e = d.ownedMemory(boon);
                if (e != null && e.tier < 7) e.tier++;
            });
            // Broadcast to every player on the server, not only those in the kingdom.
            Component msg = Component.m_237110_("kingdom.shadowslave.hope_granted_all", sp.m_5446_())
                    .m_130940_(ChatFormatting.LIGHT_PURPLE);
            for (ServerPlayer op : sp.f_8924_.m_6846_().m_11314_()) {
                op.m_213846_(msg);
            }
            sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12496_,
                    SoundSource.PLAYERS, 1.0F, 1.0F);
            com.talnolix.TalnoLix.LOGGER.info(
                    "Shadow Slave: {} was granted Hope's first wish", sp.m_36316_().getName());
        } else {
            Spell.whisper(sp, "kingdom.shadowslave.hope_after");
        }
    }

    // ==================================================================
    //  Presence advancement
    // ==================================================================

    /** For Hope's followers who already heard the altar, marks the wish as
     * witnessed. */
    static void witnessed(ServerPlayer sp) {
        // Does nothing for non-followers or before heard is set, so calling it early cannot skip
        // the first altar visit.
        if (!hopes(sp)) return;
        CompoundTag q = tag(sp, HOPE_TAG);
        if (q.m_128471_("heard")) {
            q.m_128379_("witnessed", true);
        }
    }

}
