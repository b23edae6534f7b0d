/*
 * Closes a won run of the seventh nightmare and keeps records of it. won() ends the run, rewards
 * each winner through reward(), and updates a world-wide Data record. Per-player story flags live
 * in a compound under STORY inside the player's persisted seventh-nightmare data. The first win
 * also places the Witness NPC. onStarted registers talk() as the Witness's dialogue and puts the
 * Witness back after a restart when a win is on record.
 */
package com.talnolix.seventh;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.Abilities;
import com.talnolix.config.SoulConfig;
import com.talnolix.memory.Memories;
import com.talnolix.npc.Npcs;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The end of the seventh nightmare: story flags, rewards for the winners, the world's saved memory of
 * who won, and the Witness.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Ending {

    private Ending() {}

    public static final String STORY = "shadowslave_seventh_story";

    /**
     * Memory granted to the player by reward() on every win, including repeat wins.
     */
    public static final ResourceLocation UNWRITTEN_NAME = TalnoLix.id("the_unwritten_name");
    public static final String WITNESS = "seventh_witness";

    public static void story(ServerPlayer sp, String flag) {
        CompoundTag per = SeventhNightmare.persisted(sp);
        // The sub-compound is created on first use, so later flags go into the same STORY
        // compound.
        if (!per.m_128441_(STORY)) per.m_128365_(STORY, new CompoundTag());
        per.m_128469_(STORY).m_128379_(flag, true);
    }

    public static boolean has(ServerPlayer sp, String flag) {
        return SeventhNightmare.persisted(sp).m_128469_(STORY).m_128471_(flag);
    }

    /** Has anyone, anywhere in the world's history, ever broken the ring? */
    public static boolean ringBroken(MinecraftServer server) {
        // True once any run has stored names in first, which only the first win does.
        return !Data.get(server).first.isEmpty();
    }

    /** World-wide record: the first ever, the win count. */
    public static final class Data extends SavedData {
        /**
         * Names of every player in the first winning run; never cleared after that win.
         */
        public final List<String> first = new ArrayList<>();
        /**
         * Stays -1 until the first win, including when an older save has no firstAt key.
         */
        public long firstAt = -1L;
        public int wins;

        static Data load(CompoundTag tag) {
            Data d = new Data();
            // Entries are read as strings, matching the StringTag entries written by m_7176_.
            for (Tag t : tag.m_128437_("first", 8)) d.first.add(t.m_7916_());
            d.firstAt = tag.m_128441_("firstAt") ? tag.m_128454_("firstAt") : -1L;
            d.wins = tag.m_128451_("wins");
            return d;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag list = new ListTag();
            for (String s : first) list.add(StringTag.m_129297_(s));
            tag.m_128365_("first", list);
            tag.m_128356_("firstAt", firstAt);
            tag.m_128405_("wins", wins);
            return tag;
        }

        public static Data get(MinecraftServer server) {
            // Stored under the key shadowslave_seventh, created empty through Data::new when no
            // saved copy exists.
            return server.m_129783_().m_8895_()
                    .m_164861_(Data::load, Data::new, "shadowslave_seventh");
        }
    }

    static void won(MinecraftServer server, ServerLevel dream, SeventhNightmare.Run run,
                    List<ServerPlayer> in) {
        run.phase = SeventhNightmare.Phase.WON;
        // The run ends 200 ticks after the win.
        run.endAt = SeventhNightmare.now(server) + 200L;

        // Any of the run's mobs still in the dream are discarded at once.
        for (Mob m : SeventhNightmare.mobs(dream, run)) m.m_146870_();

        Data data = Data.get(server);
        // Checked before any names are added, so only the run that finds the record empty counts
        // as first.
        boolean first = data.first.isEmpty();
        List<String> names = new ArrayList<>();
        for (ServerPlayer sp : in) {
            names.add(sp.m_36316_().getName());
            reward(sp);
        }
        // Only the first winning run records names and a timestamp and places the Witness; later
        // wins just add to wins.
        if (first) {
            data.first.addAll(names);
            data.firstAt = SeventhNightmare.now(server);
            placeWitness(server);
        }
        data.wins++;
        data.m_77762_();

        // The first win and later wins use different keys, each taking the names joined with ", ",
        // such as "A, B".
        Component all = Component.m_237110_(first ? "seventh.shadowslave.first"
                        : "seventh.shadowslave.won_all", String.join(", ", names))
                .m_130944_(ChatFormatting.WHITE, ChatFormatting.BOLD);
        // The announcement and sound go to every player on the server, not only to the winners.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            p.m_213846_(all);
            p.m_6330_(SoundEvents.f_12496_, SoundSource.MASTER, 1, 0.6F);
        }
        dream.m_5594_(null, run.center(), SoundEvents.f_11860_, SoundSource.MASTER, 3, 1.4F);
        TalnoLix.LOGGER.info("Shadow Slave: the Unknown was faced down by {} (first: {})",
                names, first);
    }

    /** Records the win for {@code sp} and grants its rewards. */
    static void reward(ServerPlayer sp) {
        CompoundTag rec = SeventhNightmare.record(sp);
        rec.m_128379_("won", true);
        // Counts this player's own wins, separate from the world-wide count in Data.
        rec.m_128405_("wins", rec.m_128451_("wins") + 1);
        // A win removes any failedAt value left from an earlier failed attempt.
        rec.m_128473_("failedAt");
        story(sp, "ring");

        // Only players whose soul data is present and ranks below GODSLAYER rise; orElse(false)
        // skips players without data.
        boolean rose = SoulDataHelper.get(sp).map(d -> !d.getRank().atLeast(Rank.GODSLAYER)).orElse(false);
        if (rose) {
            SoulDataHelper.modify(sp, d -> {
                d.setRank(Rank.GODSLAYER);
                // Rising to GODSLAYER also sets fragments to 0 and refills abilities.
                d.setFragments(0);
            });
            Abilities.refill(sp);
            Spell.say(sp, "seventh.shadowslave.godslayer");
        }
        Memories.grant(sp, UNWRITTEN_NAME, true, 7);

        sp.m_213846_(Component.m_237115_("seventh.shadowslave.won")
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.ITALIC));
    }

    /** In the overworld, a few blocks from the world spawn. */
    static void placeWitness(MinecraftServer server) {
        ServerLevel level = server.m_129783_();
        // The spot is 6 blocks along x and -10 along z from the level's spawn position, then moved
        // to the surface height there.
        BlockPos origin = level.m_220360_().m_7918_(6, 0, -10);
        BlockPos at = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, origin);
        Npcs.place(server, WITNESS, Level.f_46428_, at, 180, VillagerProfession.f_35589_,
                "npc.shadowslave.witness", ChatFormatting.WHITE);
    }

    static void talk(ServerPlayer sp) {
        // Players who have not won get a single line and no story flag.
        if (!SeventhNightmare.record(sp).m_128471_("won")) {
            sp.m_213846_(Component.m_237115_("seventh.shadowslave.witness.not_yet")
                    .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            return;
        }

        for (int i = 1; i <= 4; i++) {
            sp.m_213846_(Component.m_237115_("seventh.shadowslave.witness." + i)
                    .m_130944_(ChatFormatting.WHITE, ChatFormatting.ITALIC));
        }
        if (SoulConfig.BOOK_TWO.get()) {
            // With BOOK_TWO on, three more lines follow, picked by whether the player has been
            // reborn, such as "booktwo.shadowslave.witness.reborn.2".
            String which = Rebirth.count(sp) > 0 ? "reborn" : "not_reborn";
            for (int i = 1; i <= 3; i++) {
                sp.m_213846_(Component.m_237115_("booktwo.shadowslave.witness."
                                + which + "." + i)
                        .m_130944_(ChatFormatting.WHITE, ChatFormatting.ITALIC));
            }
        }
        // The epilogue flag is set only after a winner has heard the full dialogue.
        story(sp, "epilogue");
    }

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        // The talk handler is registered on each server start.
        Npcs.onTalk(WITNESS, Ending::talk);
        // once the ring has been broken, the witness is placed again if it has no post
        Data d = Data.get(event.getServer());
        if (!d.first.isEmpty() && Npcs.post(event.getServer(), WITNESS) == null) {
            placeWitness(event.getServer());
        }
    }
}
