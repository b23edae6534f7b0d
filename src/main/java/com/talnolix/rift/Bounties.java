/*
 * Tracks each player's bounty progress in their persistent data and pays coins when a bounty
 * completes. Each boss kill goes through progress, which first rolls the stored day and week
 * forward, then credits today's matching target and the weekly contract. board performs the same
 * roll before building its status lines. Daily targets come only from the day number, so progress
 * and board always agree on today's three bosses.
 */
package com.talnolix.rift;

import com.talnolix.economy.Currency;
import com.talnolix.economy.Wallet;
import com.talnolix.rift.relic.Relics;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Bounty Board: three daily hunts rotate deterministically by day, plus a weekly
 * contract of 3 distinct boss kinds — pays coins and a relic.
 */
public final class Bounties {
    private Bounties() {}

    /**
     * A roster entry: boss is matched against the registry path passed to progress, label appears
     * in chat and coins is the unscaled payout.
     */
    public record Target(String boss, String label, int coins) {}

    public static final List<Target> ROSTER = List.of(
            new Target("cinder_regent", "Cinder Regent", 40),
            new Target("huntmaster", "Huntmaster", 30),
            new Target("detention_warden", "Detention Warden", 30),
            new Target("bone_colossus", "Bone Colossus", 40),
            new Target("pallid_regent", "Pallid Regent", 40),
            new Target("antler_king", "Antler King", 35),
            new Target("gem_queen", "Gem Queen", 35),
            new Target("anvil_king", "Anvil King", 40),
            new Target("stinger_regent", "Stinger Regent", 35),
            new Target("marble_warden", "Marble Warden", 30),
            new Target("pit_lord", "Pit Lord", 40),
            new Target("unspooled", "The Unspooled", 60),
            new Target("vault_warden", "Vault Warden", 35),
            new Target("ember_magistrate", "Ember Magistrate", 60),
            new Target("rift_warden", "Rift Warden", 55),
            new Target("ashen_warden", "Warden of the Ashen Bastion", 65),
            new Target("banner_eater", "Banner-Eater", 55),
            new Target("whitewind_matriarch", "Whitewind Matriarch", 55));

    private static final String TAG = "ssr_bounty";
    private static final int DAILY = 3;
    private static final int WEEKLY_NEED = 3;
    private static final int WEEKLY_COINS = 250;

    /**
     * Creates each missing compound on the way down, so callers always get a writable bounty
     * compound rather than a detached one.
     */
    private static CompoundTag root(Player p) {
        CompoundTag data = p.getPersistentData();
        if (!data.m_128425_(Player.PERSISTED_NBT_TAG, Tag.TAG_COMPOUND)) {
            data.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        }
        CompoundTag persisted = data.m_128469_(Player.PERSISTED_NBT_TAG);
        if (!persisted.m_128425_(TAG, Tag.TAG_COMPOUND)) {
            persisted.m_128365_(TAG, new CompoundTag());
        }
        return persisted.m_128469_(TAG);
    }

    /**
     * Whole days of game time, for example 50000 ticks gives day 2.
     */
    private static long day(ServerPlayer p) {
        return p.f_8924_.m_129783_().m_46467_() / 24000L;
    }

    /** Today's three daily bosses — deterministic so every player gets the same board. */
    public static List<Target> today(long day) {
        // Seeding from the day means the same day always yields the same picks. Day 2 gives seed
        // 15851.
        Random r = new Random(day * 7919L + 13);
        List<Target> pool = new ArrayList<>(ROSTER);
        List<Target> out = new ArrayList<>();
        for (int i = 0; i < DAILY; i++) {
            // Removing each pick from the pool makes the three targets distinct.
            out.add(pool.remove(r.nextInt(pool.size())));
        }
        return out;
    }

    private static void roll(ServerPlayer p) {
        CompoundTag r = root(p);
        long d = day(p);
        // The presence check forces a reset on a fresh record even when the stored day happens to
        // match. A new day clears done, so each daily target can pay again.
        if (r.m_128454_("day") != d || !r.m_128441_("day")) {
            r.m_128356_("day", d);
            r.m_128365_("done", new CompoundTag());
        }
        // Weeks are counted from the day number, so day 15 is week 2. A new week clears the kill
        // set and the paid flag together.
        long w = d / 7;
        if (r.m_128454_("week") != w || !r.m_128441_("week")) {
            r.m_128356_("week", w);
            r.m_128365_("wk", new CompoundTag());
            r.m_128379_("wkpaid", false);
        }
    }

    private static void pay(ServerPlayer p, int coins, String why) {
        // The season multiplier scales the base payout before rounding, so 40 coins at a 1.5
        // multiplier pays 60.
        int paid = (int) Math.round(coins * Seasons.coinMul(p.f_8924_));
        Wallet.add(p, Currency.COINS, paid);
        p.m_213846_(Component.m_237113_("Bounty complete: " + why + " (+" + paid + " coins)")
                .m_130940_(ChatFormatting.GOLD));
    }

    /** Boss kills credit bounties (daily + weekly kinds). */
    public static void progress(ServerPlayer p, String boss) {
        roll(p);
        CompoundTag r = root(p);
        CompoundTag done = r.m_128469_("done");

        for (Target t : today(r.m_128454_("day"))) {
            // The done flag stops a second kill of the same target on the same day from paying
            // twice.
            if (t.boss().equals(boss) && !done.m_128471_(boss)) {
                done.m_128379_(boss, true);
                pay(p, t.coins(), t.label());
            }
        }

        CompoundTag wk = r.m_128469_("wk");
        // Any boss kind counts here, not only roster bosses. Repeat kills rewrite the same key, so
        // the key count equals the number of distinct kinds.
        wk.m_128379_(boss, true);
        // wkpaid limits the coins and relic to once per week.
        if (!r.m_128471_("wkpaid") && wk.m_128431_().size() >= WEEKLY_NEED) {
            r.m_128379_("wkpaid", true);
            pay(p, WEEKLY_COINS, "weekly: 3 different bosses");
            // weekly contract also hands out a relic
            Relics.award(p, Seasons.now(p.f_8924_));
        }
    }

    public static List<Component> board(ServerPlayer p) {
        roll(p);
        CompoundTag r = root(p);
        CompoundTag done = r.m_128469_("done");
        List<Component> out = new ArrayList<>();
        out.add(Component.m_237113_("Riftbound Bounty Board").m_130940_(ChatFormatting.GOLD));
        for (Target t : today(r.m_128454_("day"))) {
            boolean d = done.m_128471_(t.boss());
            out.add(Component.m_237113_((d ? "[done] " : "[open] ") + "Slay " + t.label() + " - " + t.coins() + " coins")
                    .m_130940_(d ? ChatFormatting.DARK_GRAY : ChatFormatting.GRAY));
        }
        // The weekly set can grow past three, so the shown count is capped at the requirement.
        int n = r.m_128469_("wk").m_128431_().size();
        out.add(Component.m_237113_((r.m_128471_("wkpaid") ? "[done] " : "[open] ")
                        + "Weekly: slay 3 different bosses (" + Math.min(n, WEEKLY_NEED) + "/" + WEEKLY_NEED + ") - "
                        + WEEKLY_COINS + " coins")
                .m_130940_(r.m_128471_("wkpaid") ? ChatFormatting.DARK_GRAY : ChatFormatting.AQUA));
        return out;
    }
}
