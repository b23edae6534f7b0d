/*
 * Keeps a server-wide record of every player's rank, name, key count and untethered flag, and
 * builds the /ladder board from it. Logins and a periodic server tick both call record, which
 * rewrites a player's entry only when a value changed. When an already recorded player newly turns
 * divine, everyone online may be told, with the current divine count. Per-rank counts and the
 * board are both derived from the same stored records, so they always agree. Separate story flags
 * are set in each player's persistent data when they turn divine or open the board.
 */
package com.talnolix.rung;

import com.talnolix.config.SoulConfig;
import com.talnolix.gathering.Gathering;
import com.talnolix.keys.Keys;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.untethered.Untethered;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * THE LADDER - a read-only leaderboard of the climb.
 *
 * Every soul the server has seen is recorded with its rank, name, key count
 * and untethered state, kept as saved state under its own SavedData id.
 * {@code /ladder} shows the board; a soul reaching divine can be announced
 * to everyone online.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Ladder {

    private Ladder() {}

    /** One record per soul, filed under their stable uuid. */
    public static final class Data extends SavedData {
        /**
         * Keyed by the player's uuid string; each entry is a compound holding keys, name, rank id
         * and untethered.
         */
        final CompoundTag souls = new CompoundTag();

        /**
         * Loads the store through Data::load or creates an empty one through Data::new, under one
         * fixed id, so every caller on the server shares the same instance.
         */
        static Data get(MinecraftServer server) {
            return server.m_129783_().m_8895_()
                    .m_164861_(Data::load, Data::new, "shadowslave_ladder");
        }

        /**
         * Copies the saved "souls" compound into a fresh Data; if the tag is missing, the board
         * simply starts empty.
         */
        static Data load(CompoundTag t) {
            Data d = new Data();
            d.souls.m_128391_(t.m_128469_("souls"));
            return d;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag t) {
            t.m_128365_("souls", souls);
            return t;
        }
    }

    /** The story clause: one flag under the shared per-player bucket. */
    public static final String STORY = "shadowslave_rung_story";

    /**
     * Creates the "PlayerPersisted" bucket and the story compound on first use, then sets the
     * flag; calling it again with the same flag leaves it true and changes nothing.
     */
    public static void story(ServerPlayer sp, String flag) {
        CompoundTag root = sp.getPersistentData();
        if (!root.m_128441_("PlayerPersisted")) {
            root.m_128365_("PlayerPersisted", new CompoundTag());
        }
        CompoundTag per = root.m_128469_("PlayerPersisted");
        if (!per.m_128441_(STORY)) {
            per.m_128365_(STORY, new CompoundTag());
        }
        per.m_128469_(STORY).m_128379_(flag, true);
    }

    /** Number of recorded souls per rank. */
    public static Map<Rank, Integer> counts(MinecraftServer server) {
        // Every rank starts at zero, so later get calls never return null; announce and board
        // unbox these values directly.
        Map<Rank, Integer> out = new EnumMap<>(Rank.class);
        for (Rank r : Rank.values()) {
            out.put(r, 0);
        }
        CompoundTag souls = Data.get(server).souls;
        for (String k : souls.m_128431_()) {
            // An unknown or missing rank string falls back to NONE through rank, so it is still
            // counted.
            Rank r = rank(souls.m_128469_(k).m_128461_("rank"));
            out.merge(r, 1, Integer::sum);
        }
        return out;
    }

    static Rank rank(String id) {
        for (Rank r : Rank.values()) {
            if (r.id().equals(id)) {
                return r;
            }
        }
        return Rank.NONE;
    }

    /** Record one soul's rank, name, keys and untethered state. */
    static void record(ServerPlayer sp) {
        // Players without soul data are not recorded at all.
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null) {
            return;
        }
        Data d = Data.get(sp.f_8924_);
        // The compound read here may be a new, unattached one for a first-time player, which is
        // why it is put back under the uuid before marking dirty.
        CompoundTag me = d.souls.m_128469_(sp.m_20149_());
        // Null means the player has never been recorded; that keeps a first record from counting
        // as a rank change.
        Rank before = me.m_128441_("rank") ? rank(me.m_128461_("rank")) : null;
        Rank now = data.getRank();
        String name = sp.m_36316_().getName();
        boolean unt = Untethered.is(sp);
        int keys = Keys.count(sp);
        // Nothing changed since the last record: skip the write.
        if (before == now && name.equals(me.m_128461_("name"))
                && unt == me.m_128471_("untethered") && keys == me.m_128451_("keys")) {
            return;
        }
        // The record is written before announce runs, so the divine count it shows already
        // includes this player.
        me.m_128405_("keys", keys);
        me.m_128359_("name", name);
        me.m_128359_("rank", now.id());
        me.m_128379_("untethered", unt);
        d.souls.m_128365_(sp.m_20149_(), me);
        // Marks the store dirty so the changed entry gets saved.
        d.m_77762_();
        // Set on every changed record while divine, not only on the step up; repeated calls do no
        // harm.
        if (now == Rank.DIVINE) {
            story(sp, "counted");
        }
        // A recorded soul newly reaching divine is announced to everyone online.
        if (before != null && before != Rank.DIVINE && now == Rank.DIVINE
                && SoulConfig.LADDER_ANNOUNCE.get()) {
            // A player seen for the first time already divine has before == null and is recorded
            // silently.
            announce(sp);
        }
    }

    private static void announce(ServerPlayer sp) {
        // Counts every recorded divine soul, offline ones included.
        int n = counts(sp.f_8924_).get(Rank.DIVINE);
        Component msg = Component.m_237110_("rung.shadowslave.count",
                sp.m_5446_(), n).m_130940_(ChatFormatting.GOLD);
        for (ServerPlayer p : sp.f_8924_.m_6846_().m_11314_()) {
            p.m_213846_(msg);
            p.m_6330_(SoundEvents.f_11700_, SoundSource.MASTER, 0.7f, 0.6f);
        }
    }

    // --- Triggers ---

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            record(sp);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Fires when the tick count leaves remainder 51 on division by 100, such as ticks 51, 151
        // and 251, so online players are re-recorded once every 100 ticks.
        if (event.getServer().m_129921_() % 100 == 51) { // every 5s
            for (ServerPlayer sp : event.getServer().m_6846_().m_11314_()) {
                record(sp);
            }
        }
    }

    // --- Command ---

    /** The board, as lines for {@code /ladder}. */
    static List<Component> board(MinecraftServer server) {
        List<Component> out = new ArrayList<>();
        out.add(Component.m_237115_("rung.shadowslave.board")
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
        Map<Rank, Integer> counts = counts(server);
        CompoundTag souls = Data.get(server).souls;
        Rank[] shown = Rank.values();
        // Every rank but the first, highest first; the top two also list names.
        for (int i = shown.length - 1; i >= 1; i--) {
            Rank r = shown[i];
            MutableComponent line = Component.m_237113_("  ")
                    .m_7220_(Component.m_237115_(r.translationKey()))
                    .m_130946_(": " + counts.get(r));
            // Only the two highest ranks, and only when they are non-empty, list names; this scans
            // every record for each of them.
            if (i >= shown.length - 2 && counts.get(r) > 0) {
                List<String> names = new ArrayList<>();
                for (String k : souls.m_128431_()) {
                    if (rank(souls.m_128469_(k).m_128461_("rank")) == r) {
                        int kc = souls.m_128469_(k).m_128451_("keys");
                        // A player with 3 keys shows as their name followed by the key sign and 3;
                        // a player with none shows the bare name.
                        names.add(souls.m_128469_(k).m_128461_("name")
                                + (kc > 0 ? " \u26b7" + kc : ""));
                    }
                }
                // Sorting comes before the cap, so with 15 names the alphabetically first 12 are
                // shown, followed by ", ...".
                names.sort(String.CASE_INSENSITIVE_ORDER);
                line.m_7220_(Component.m_237113_("  (" + String.join(", ",
                        names.subList(0, Math.min(12, names.size())))
                        + (names.size() > 12 ? ", ..." : "") + ")")
                        .m_130940_(ChatFormatting.GRAY));
            }
            // The highest rank line is gold and the others white.
            out.add(line.m_130940_(i == shown.length - 1 ? ChatFormatting.GOLD : ChatFormatting.WHITE));
        }
        // Lanterns lit so far, out of seven.
        out.add(Component.m_237110_("rung.shadowslave.board_lanterns",
                Gathering.lanterns(server), 7)
                .m_130940_(ChatFormatting.GRAY));
        return out;
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.m_82127_("ladder").executes(ctx -> {
            CommandSourceStack src = ctx.getSource();
            // Each board line goes to the command source, so the command works from the console
            // too.
            for (Component c : board(src.m_81377_())) {
                src.m_243053_(c);
            }
            // Mark that the player has looked at the board.
            Entity e = src.m_81373_();
            // Only players get the story flag; a console or other non-player source just sees the
            // board.
            if (e instanceof ServerPlayer sp) {
                story(sp, "ladder");
            }
            return 1;
        }));
    }
}
