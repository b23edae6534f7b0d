/*
 * Records story progress as boolean flags, "<key>.seen" and "<key>.done", in a compound under the
 * player's persistent data that is created on first access. Chapter lists from StoryChapters drive
 * counting and the list of missing chapters. blocks combines them with the config switches to gate
 * tier-3 and tier-4 use, and can tell the player what is still missing.
 */
package com.talnolix.rift.story;

import com.talnolix.rift.RiftConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Per-player story progress: which reliquary chapters have been seen and completed,
 *  stored in the player's persistent data. */
public final class Story {
    private Story() {}

    private static final String TAG = "ssr_story";

    /**
     * Creates the "PlayerPersisted" and "ssr_story" compounds when absent, so every caller gets a
     * writable tag.
     */
    private static CompoundTag tag(Player p) {
        CompoundTag root = p.getPersistentData();
        if (!root.m_128425_("PlayerPersisted", 10)) root.m_128365_("PlayerPersisted", new CompoundTag());
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        if (!persisted.m_128425_(TAG, 10)) persisted.m_128365_(TAG, new CompoundTag());
        return persisted.m_128469_(TAG);
    }

    public static boolean seen(Player p, StoryChapters.Chapter c) { return tag(p).m_128471_(c.key() + ".seen"); }
    public static boolean done(Player p, StoryChapters.Chapter c) { return tag(p).m_128471_(c.key() + ".done"); }

    public static void markSeen(Player p, StoryChapters.Chapter c) { tag(p).m_128379_(c.key() + ".seen", true); }

    /**
     * Completing implies having seen, so both flags are set.
     */
    public static void markDone(Player p, StoryChapters.Chapter c) {
        tag(p).m_128379_(c.key() + ".seen", true);
        tag(p).m_128379_(c.key() + ".done", true);
    }

    /** Erases all reliquary story progress. */
    public static void clear(Player p) {
        CompoundTag t = tag(p);
        // Keys are copied before removal so the loop does not iterate the set it modifies.
        for (String k : new java.util.ArrayList<>(t.m_128431_())) t.m_128473_(k);
    }

    public static int count(Player p) {
        int n = 0;
        // Counts completed chapters of any tier, not just tier 3.
        for (StoryChapters.Chapter c : StoryChapters.ALL) if (done(p, c)) n++;
        return n;
    }

    /** Chapters up to the given tier not yet completed. */
    public static java.util.List<StoryChapters.Chapter> missing(Player p, int tier) {
        java.util.List<StoryChapters.Chapter> out = new java.util.ArrayList<>();
        // Example: tier 3 lists only undone tier-3 chapters, while tier 4 covers every chapter in
        // ALL.
        for (StoryChapters.Chapter c : StoryChapters.ALL) if (c.tier() <= tier && !done(p, c)) out.add(c);
        return out;
    }

    /**
     * Tiers other than 3 and 4 are never required.
     */
    public static boolean required(int tier) {
        return tier == 3 ? RiftConfig.STORY_REQUIRE_THIRD.get()
            : tier == 4 && RiftConfig.STORY_REQUIRE_FOURTH.get();
    }

    /** Comma-separated list of chapter area names. */
    public static Component names(java.util.List<StoryChapters.Chapter> list) {
        MutableComponent out = Component.m_237119_();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) out.m_7220_(Component.m_237113_(", ").m_130940_(net.minecraft.ChatFormatting.DARK_GRAY));
            out.m_7220_(Component.m_237115_(list.get(i).area()).m_130940_(net.minecraft.ChatFormatting.GRAY));
        }
        return out;
    }

    /** Gate for tiers 3/4. Returns true if the use must be blocked. Threshold required for
     *  tier 3 (count), full list for 4. */
    public static boolean blocks(ServerPlayer player, int tier, boolean notify) {
        // Tiers below 3, and tiers whose config switch is off, never block.
        if (tier < 3 || !required(tier)) return false;
        if (tier == 3) {
            int have = count(player);
            int need = THIRD_NEEDS;
            if (have >= need) return false;
            // Example: with 7 chapters done, the message gets 3 remaining, 10 needed and 7 done.
            if (notify) player.m_213846_(Component.m_237110_("ssriftbound.story.locked.3",
                    need - have, need, have)
                .m_130944_(net.minecraft.ChatFormatting.DARK_PURPLE, net.minecraft.ChatFormatting.ITALIC));
            return true;
        }
        // Only tier 4 reaches this point, since required is false for every other tier; it needs
        // every chapter of tier 4 or lower done.
        java.util.List<StoryChapters.Chapter> rem = missing(player, 4);
        if (rem.isEmpty()) return false;
        if (notify) player.m_213846_(Component.m_237110_("ssriftbound.story.locked." + 4, names(rem))
            .m_130944_(net.minecraft.ChatFormatting.DARK_PURPLE, net.minecraft.ChatFormatting.ITALIC));
        return true;
    }

    /** Completed chapters required before a tier-3 rune may be used. */
    public static final int THIRD_NEEDS = 10;
}
