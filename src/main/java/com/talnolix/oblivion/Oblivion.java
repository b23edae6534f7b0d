/*
 * Runs the Vanished Archive arena and tracks a player's progress through its story. Story flags
 * live in one compound inside the player's persisted data, and read() and reward() write to it
 * through story(). During a run, vanish() moves item stacks from inventories into a persisted
 * TAKEN list, and giveBack() empties that list back to the player. The ArenaDef passes reward,
 * vanish and giveBack to the arena code as callbacks. The arena is added at server start, /archive
 * starts a run, and login returns any items still held.
 */
package com.talnolix.oblivion;

import com.talnolix.TalnoLix;
import com.talnolix.arena.ArenaContent;
import com.talnolix.arena.ArenaDef;
import com.talnolix.arena.Arenas;
import com.talnolix.creature.CreatureRank;
import com.talnolix.economy.Wallet;
import com.talnolix.hope.OldGods;
import com.talnolix.keys.Keys;
import com.talnolix.lore.LoreBooks;
import com.talnolix.memory.MemoryDef;
import com.talnolix.registry.ModItems;
import com.talnolix.soul.Rank;
import com.talnolix.untethered.Untethered;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Vanished Archive: an arena whose waves take items from the players' inventories,
 * handed back when the run ends. Reading three oblivion books marks the trail;
 * reading the last book marks the answer.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Oblivion {
    private Oblivion() {}

    public static final String STORY = "shadowslave_oblivion_story";
    public static final String TAKEN = "shadowslave_archive_taken";
    public static final ResourceLocation LAST_BOOK = TalnoLix.id("oblivion/what_forgetting_cannot_reach");

    /**
     * Creates the persisted sub-compound if it is absent, so every caller gets a compound that is
     * attached to the player's data.
     */
    static CompoundTag persisted(net.minecraft.world.entity.player.Player p) {
        CompoundTag root = p.getPersistentData();
        if (!root.m_128441_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG)) {
            root.m_128365_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG, new CompoundTag());
        }
        return root.m_128469_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG);
    }

    /**
     * Sets flag to true under STORY and creates the STORY compound first if needed. Setting a flag
     * that is already set changes nothing.
     */
    public static void story(ServerPlayer sp, String flag) {
        CompoundTag per = persisted(sp);
        if (!per.m_128441_(STORY)) per.m_128365_(STORY, new CompoundTag());
        per.m_128469_(STORY).m_128379_(flag, true);
    }

    /** Three distinct oblivion books read mark the trail; the last book marks the answer. */
    public static void read(ServerPlayer sp, ResourceLocation book) {
        // Ignores any book outside the "shadowslave" namespace or outside the "oblivion/" path.
        if (!book.m_135827_().equals("shadowslave") || !book.m_135815_().startsWith("oblivion/")) return;
        // The last book sets "answer" and returns before the read_ keys are counted, so it never
        // counts toward the trail.
        if (book.equals(LAST_BOOK)) { story(sp, "answer"); return; }
        CompoundTag st = persisted(sp).m_128469_(STORY);
        // substring(9) drops the nine characters of "oblivion/", so "oblivion/first_page" is
        // stored as "read_first_page". Reading the same book again only rewrites the same key.
        st.m_128379_("read_" + book.m_135815_().substring(9), true);
        // When STORY was absent, the compound read above is not attached to the player's data, so
        // it is written back here.
        persisted(sp).m_128365_(STORY, st);
        int n = 0;
        // Counts distinct read_ keys. A third different book brings n to 3 and sets "trail", and
        // every later book sets it again.
        for (String k : st.m_128431_()) if (k.startsWith("read_")) n++;
        if (n >= 3) story(sp, "trail");
    }

    /** While a wave or the boss is up, each player of the run loses one random main-inventory item (not a key, not a memory) to the Archive. */
    static void vanish(Arenas.Run run, List<ServerPlayer> in) {
        if (run.wave < 0 && !run.bossUp) return;   // only while a wave or the boss is up
        // Timing comes from the game time of the first player's level. For example, 800 % 400 = 0
        // passes and 820 % 400 = 20 does not.
        if (in.isEmpty() || in.get(0).m_9236_().m_46467_() % 400 >= 20) return;   // only in the first 20 ticks of every 400
        for (ServerPlayer p : in) {
            List<Integer> slots = new ArrayList<>();
            for (int i = 9; i < p.m_150109_().f_35974_.size(); i++) {   // main inventory, not hotbar
                ItemStack s = p.m_150109_().f_35974_.get(i);
                // Keeps only non-empty stacks that are neither keys nor memories, so these stay
                // out of the random pick.
                if (!s.m_41619_() && Keys.keyOf(s) == 0 && !MemoryDef.isMemory(s)) slots.add(i);
            }
            if (slots.isEmpty()) continue;
            // Picks one eligible slot uniformly at random, so at most one stack is taken per
            // player per call.
            int i = slots.get(p.m_217043_().m_188503_(slots.size()));
            ItemStack s = p.m_150109_().f_35974_.get(i);
            // Type 10 asks for a list of compound tags, which matches the cast in giveBack.
            ListTag taken = persisted(p).m_128437_(TAKEN, 10);
            // Saves the stack before the slot is cleared. The local s still refers to the removed
            // stack, so the message below can still show its name.
            taken.add(s.m_41739_(new CompoundTag()));
            persisted(p).m_128365_(TAKEN, taken);
            p.m_150109_().f_35974_.set(i, ItemStack.f_41583_);
            p.m_213846_(Component.m_237110_("oblivion.shadowslave.vanished", s.m_41786_())
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
    }

    /** Returns everything the Archive took. */
    public static void giveBack(ServerPlayer p) {
        // Rebuilds each saved stack and gives it through Wallet.give, so stacks taken over several
        // waves are returned one by one.
        ListTag taken = persisted(p).m_128437_(TAKEN, 10);
        if (taken.isEmpty()) return;
        for (net.minecraft.nbt.Tag t : taken) Wallet.give(p, ItemStack.m_41712_((CompoundTag) t));
        // Removes the list only after every stack has been given. The count in the message comes
        // from the local list, which is still full.
        persisted(p).m_128473_(TAKEN);
        p.m_213846_(Component.m_237110_("oblivion.shadowslave.returned", taken.size())
                .m_130940_(ChatFormatting.GRAY));
    }

    /**
     * Runs as the arena's clear callback. It sets the "archive" flag, gives two divine soul shards
     * and, when the lore registry has the last book, a copy of that book.
     */
    static void reward(ServerPlayer p, Arenas.Run run) {
        story(p, "archive");
        Wallet.give(p, new ItemStack(ModItems.DIVINE_SOUL_SHARD.get(), 2));
        LoreBooks.Book last = LoreBooks.get(LAST_BOOK);
        if (last != null) Wallet.give(p, LoreBooks.stack(last));
        // An Untethered player whose patron is Oblivion gets a different message and the extra
        // "patron" story flag.
        boolean patron = Untethered.is(p) && Untethered.patron(p) == OldGods.Patron.OBLIVION;
        p.m_213846_((patron
                ? Component.m_237115_("oblivion.shadowslave.patron_speaks")
                : Component.m_237115_("oblivion.shadowslave.cleared")).m_130940_(ChatFormatting.DARK_PURPLE));
        if (patron) story(p, "patron");
    }

    /**
     * The last three arguments are the callbacks: reward, the wave effect vanish, and a lambda
     * that fits giveBack to the (player, run) shape and ignores the run.
     */
    public static final ArenaDef ARCHIVE = new ArenaDef("vanished_archive", 5, Rank.DIVINE, null, CreatureRank.UNHOLY,
            List.of(new ArenaDef.Wave(List.of(TalnoLix.id("unnamed_shade"), TalnoLix.id("pale_wanderer")), 6, 2),
                    new ArenaDef.Wave(List.of(TalnoLix.id("unnamed_maw"), TalnoLix.id("unnamed_shade")), 8, 2),
                    new ArenaDef.Wave(List.of(TalnoLix.id("unnamed_wing"), TalnoLix.id("unwritten_scribe")), 8, 2)),
            TalnoLix.id("unwritten_scribe"), 1.2, 30.0, 1.3, 0.5, 24000L,
            Blocks.f_152559_, Blocks.f_152562_, BossEvent.BossBarColor.PURPLE,
            Oblivion::reward, Oblivion::vanish, (p, run) -> giveBack(p));

    /**
     * Registers the arena before the server finishes starting, so it is listed in ArenaContent
     * before any command can start it.
     */
    @SubscribeEvent public static void onAboutToStart(net.minecraftforge.event.server.ServerAboutToStartEvent e) { ArenaContent.add(ARCHIVE); }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // a player who logs in outside a run gets back whatever the Archive still holds
        if (e.getEntity() instanceof ServerPlayer sp && Arenas.runOf(sp) == null) giveBack(sp);
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("archive")
                .executes(ctx -> {
                    // Arenas.start returns null on success, or a translation key giving the
                    // reason. That key is formatted with the arena's maxGroup and the name of its
                    // minimum rank.
                    String why = Arenas.start(ctx.getSource().m_81375_(), ARCHIVE);
                    if (why != null) {
                        ctx.getSource().m_81352_(Component.m_237110_(why, ARCHIVE.maxGroup(), Component.m_237115_(ARCHIVE.minRank().translationKey())));
                        // Returns 0 when the run is refused and 1 when it starts, so the command's
                        // result shows whether it worked.
                        return 0;
                    }
                    return 1;
                }));
    }
}
