package com.talnolix.booktwo;

import com.talnolix.aspect.Abilities;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Nightmare seal. It stores the rank the player held before sealing in its {@code true}
 * half, the lower rank the player is held at in its {@code sealed} half, and a count of
 * {@code shards}; each shard earns back a share of the gap between them.
 * <p>
 * While sealed, {@link #blocks} limits which slots may be used depending on the shards,
 * and {@link #blocksForm} locks Forms until all three shards are back.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NightmareSeal {
    /**
     * The key of the seal's compound inside the player's persisted data.
     */
    static final String KEY = "shadowslave_nightmare_seal";

    private NightmareSeal() {}

    static CompoundTag tag(Player p) {
        CompoundTag root = p.getPersistentData();
        // Creates the persisted compound if it is missing, so the seal has a place to live before
        // it is read.
        if (!root.m_128441_(Player.PERSISTED_NBT_TAG)) root.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        CompoundTag per = root.m_128469_(Player.PERSISTED_NBT_TAG);
        return per.m_128469_(KEY);
    }

    static void put(Player p, CompoundTag t) {
        p.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG).m_128365_(KEY, t);
    }

    /**
     * A player counts as sealed only while the compound holds a "true" entry. Release writes an
     * empty compound, which makes this false.
     */
    public static boolean sealed(Player p) { return tag(p).m_128441_("true"); }
    /** Shards banked; an unsealed player reads as fully restored. */
    public static int shards(Player p) { return sealed(p) ? tag(p).m_128451_("shards") : 3; }

    /** Seals the player at a lower rank, remembering the current rank as the true one. */
    static void seal(ServerPlayer sp, Rank to) {
        // A player with no soul data is remembered as Rank.NONE. Release then leaves the held rank
        // alone.
        Rank own = SoulDataHelper.get(sp).map(SoulData::getRank).orElse(Rank.NONE);
        CompoundTag t = new CompoundTag();
        t.m_128359_("true", own.id());
        t.m_128359_("sealed", to.id());
        t.m_128405_("shards", 0);
        put(sp, t);
        // The tag is stored before the rank changes, so anything reacting to the new rank already
        // sees the seal.
        setRank(sp, to);
        Spell.say(sp, "booktwo.shadowslave.seal.sealed", Component.m_237115_(to.translationKey()));
        show(sp);
    }

    /** A shard comes back: the rank climbs by a third of the gap per shard, fully at three. */
    static void shard(ServerPlayer sp) {
        if (!sealed(sp)) return;
        CompoundTag t = tag(sp);
        // Capped at 3, so extra shards after full restoration change nothing.
        int n = Math.min(3, t.m_128451_("shards") + 1);
        t.m_128405_("shards", n);
        put(sp, t);
        Rank own = Rank.byId(t.m_128461_("true"));
        Rank low = Rank.byId(t.m_128461_("sealed"));
        // Clamped at 0 in case the sealed rank is not below the true one.
        int gap = Math.max(0, own.ordinal() - low.ordinal());
        // With a gap of 5, one shard gives round(1.67) = 2 ranks back, two give round(3.33) = 3,
        // and three give all 5.
        int back = n >= 3 ? gap : (int) Math.round(gap * n / 3.0);
        Rank now = Rank.values()[Math.min(own.ordinal(), low.ordinal() + back)];
        setRank(sp, now);
        sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12376_, SoundSource.PLAYERS, 1.0F, 0.9F + 0.15F * n);
        Spell.say(sp, "booktwo.shadowslave.seal.shard_" + n, Component.m_237115_(now.translationKey()));
        show(sp);
    }

    /** Voids the seal and restores the true rank. */
    static void release(ServerPlayer sp) {
        if (!sealed(sp)) return;
        Rank own = Rank.byId(tag(sp).m_128461_("true"));
        put(sp, new CompoundTag());
        // A true rank of NONE leaves the held rank as it is.
        if (own != Rank.NONE) setRank(sp, own);
        sp.m_5661_(Component.m_237119_(), true);
    }

    /** Raises the stored true rank (never lowers it); the held rank stays as it is. */
    static void raiseTrue(ServerPlayer sp, Rank to) {
        if (!sealed(sp)) return;
        CompoundTag t = tag(sp);
        // Only a higher rank replaces the stored one. The tag is written back either way.
        if (Rank.byId(t.m_128461_("true")).ordinal() < to.ordinal()) t.m_128359_("true", to.id());
        put(sp, t);
    }

    private static void setRank(ServerPlayer sp, Rank r) {
        SoulDataHelper.modify(sp, d -> d.setRank(r));
        SoulDataHelper.refresh(sp);
        Abilities.sync(sp, true);
    }

    /** The seal on the action bar: a filled mark per shard banked, hollow ones for the rest. */
    static void show(ServerPlayer sp) {
        if (!sealed(sp)) return;
        int n = shards(sp);
        sp.m_5661_(Component.m_237110_("booktwo.shadowslave.seal.bar",
                "◆".repeat(n) + "◇".repeat(3 - n)).m_130940_(ChatFormatting.GOLD), true);
    }

    /** Slots from 1 are blocked with no shards, from 2 with one, from 5 with two or more. */
    public static boolean blocks(ServerPlayer sp, int slot) {
        if (!sealed(sp)) return false;
        int n = shards(sp);
        // With no shards only slot 0 is usable, with one shard slots 0 and 1, and with two or more
        // slots 0 to 4.
        int open = n == 0 ? 1 : (n == 1 ? 2 : 5);
        return slot >= open;
    }

    /** Forms stay locked until all three shards are back. */
    public static boolean blocksForm(ServerPlayer sp) {
        return sealed(sp) && shards(sp) < 3;
    }

    /** Logging in outside the Ashfall Shore releases the seal. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only players logging in outside the shore are released. A player inside keeps the seal
        // across the reconnect.
        if (event.getEntity() instanceof ServerPlayer sp && sealed(sp) && !AshfallShore.inside(sp)) {
            release(sp);
        }
    }
}
