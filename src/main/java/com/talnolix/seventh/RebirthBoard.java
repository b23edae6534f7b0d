/*
 * Tracks each player's rebirth count and shows it in several places. On login, record copies the
 * count from Rebirth into world saved data and updates a below-name scoreboard score. It then has
 * the player's names refreshed so onName and onTabName can prefix the star mark from mark. top
 * ranks the saved entries, including offline players, and both the /ss leaderboard rebirth command
 * and the sign board rebuilt every 1200 server ticks use it. A player tick handler draws dust and
 * motes around players with six or more rebirths.
 */
package com.talnolix.seventh;

import com.talnolix.clan.SpawnVillage;
import com.talnolix.command.AdminCommands;
import com.talnolix.config.SoulConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * The rebirth leaderboard: remembers each player's name and rebirth count,
 * prefixes their names with a star mark, trails particles behind players with
 * many rebirths, keeps a below-name score, and once a minute rebuilds a sign
 * board near the spawn village.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RebirthBoard {
    private RebirthBoard() {}

    /**
     * Name used both to look up and to create the scoreboard objective in score, so renaming it
     * leaves any existing objective and its scores behind.
     */
    static final String OBJECTIVE = "ss_rebirths";

    // ---- the board's memory ----

    static final class Data extends SavedData {
        /**
         * Keyed by player UUID; each tag holds a "name" string and a "count" int written by
         * record.
         */
        final Map<UUID, CompoundTag> souls = new HashMap<>();

        /**
         * Returns the one stored board under a fixed name, or a new empty Data when nothing is
         * saved yet, so record, top and buildBoard all work on the same map.
         */
        static Data get(MinecraftServer server) {
            return server.m_129783_().m_8895_().m_164861_(
                Data::load, Data::new, "shadowslave_rebirth_board");
        }

        /**
         * Keys that do not parse as a UUID are dropped one by one, so a bad entry loses only
         * itself instead of failing the whole load.
         */
        static Data load(CompoundTag tag) {
            Data data = new Data();
            CompoundTag list = tag.m_128469_("souls");
            for (String key : list.m_128431_()) {
                try {
                    data.souls.put(UUID.fromString(key), list.m_128469_(key));
                } catch (IllegalArgumentException ignored) {}
            }
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            CompoundTag list = new CompoundTag();
            souls.forEach((id, soul) -> list.m_128365_(id.toString(), soul));
            tag.m_128365_("souls", list);
            return tag;
        }
    }

    /** Stores the player's name and rebirth count, updates the score and refreshes their names. */
    public static void record(ServerPlayer player) {
        int rebirths = Rebirth.count(player);
        Data data = Data.get(player.f_8924_);
        // A tag created here is still empty, which is how the next check tells a new player from
        // one already stored.
        CompoundTag soul = data.souls.computeIfAbsent(player.m_20148_(), u -> new CompoundTag());
        // A player with zero rebirths and no earlier entry is removed again and never stored. A
        // player who already has an entry keeps it, with count written back as 0, which top then
        // skips.
        if (rebirths == 0 && soul.m_128456_()) {
            data.souls.remove(player.m_20148_());
            return;
        }
        // The name is rewritten on every record, so the board shows the latest profile name even
        // while the player is offline.
        soul.m_128359_("name", player.m_36316_().getName());
        soul.m_128405_("count", rebirths);
        // Marks the saved data as changed; without this the new name and count need not reach
        // disk.
        data.m_77762_();
        score(player, rebirths);
        // Refreshing makes Forge fire the name format events again, so onName and onTabName apply
        // the mark for the new count.
        player.refreshDisplayName();
        player.refreshTabListName();
    }

    /** The top {@code limit} players, most rebirths first, ties by name. */
    public static List<Map.Entry<String, Integer>> top(MinecraftServer server, int limit) {
        List<Map.Entry<String, Integer>> ranked = new ArrayList<>();
        for (CompoundTag soul : Data.get(server).souls.values()) {
            // Entries with count 0 never reach the ranking.
            if (soul.m_128451_("count") > 0) {
                ranked.add(Map.entry(soul.m_128461_("name"), soul.m_128451_("count")));
            }
        }
        // Higher count first via b minus a; equal counts fall back to case-insensitive name order.
        // For example, Ann 3, bob 5 and Cid 3 sort as bob 5, Ann 3, Cid 3.
        ranked.sort((a, b) -> a.getValue().equals(b.getValue())
            ? a.getKey().compareToIgnoreCase(b.getKey())
            : b.getValue() - a.getValue());
        // A limit above the entry count returns every entry; a negative limit would make subList
        // throw.
        return ranked.subList(0, Math.min(limit, ranked.size()));
    }

    /** {@code /ss leaderboard rebirth}: lists the top ten. */
    static int show(CommandSourceStack source) {
        List<Map.Entry<String, Integer>> board = top(source.m_81377_(), 10);
        source.m_288197_(() -> Component.m_237115_("rebirth.shadowslave.board.title")
            .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD), false);
        if (board.isEmpty()) {
            source.m_288197_(() -> Component.m_237115_("rebirth.shadowslave.board.empty")
                .m_130940_(ChatFormatting.GRAY), false);
        }
        for (int i = 0; i < board.size(); i++) {
            var row = board.get(i);
            // Copied into its own variable because the message lambda may only capture effectively
            // final values, which i is not.
            int place = i + 1;
            source.m_288197_(() -> Component.m_237113_(place + ". ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(mark(row.getValue()))
                .m_7220_(Component.m_237113_(row.getKey()).m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_("  " + row.getValue()).m_130940_(ChatFormatting.GOLD)), false);
        }
        // The number of rows shown becomes the command result; with nothing to show the result is
        // 0.
        return board.size();
    }

    // ---- the mark above the head ----

    /** Star prefix, coloured by rebirth count; two stars from twenty on. */
    public static MutableComponent mark(int rebirths) {
        // Zero or negative gives an empty component, so prefixing a name with it changes nothing.
        if (rebirths <= 0) {
            return Component.m_237119_();
        }
        String stars = rebirths >= 20 ? "★★ " : "★ ";
        // Tiers by count: 1–2 gray, 3–5 gold, 6–9 dark purple, 10–19 red, 20 and up gold with two
        // stars. For example, 7 gives a single dark purple star.
        ChatFormatting color = rebirths >= 20 ? ChatFormatting.GOLD
            : rebirths >= 10 ? ChatFormatting.RED
            : rebirths >= 6 ? ChatFormatting.DARK_PURPLE
            : rebirths >= 3 ? ChatFormatting.GOLD
            : ChatFormatting.GRAY;
        return Component.m_237113_(stars).m_130940_(color);
    }

    @SubscribeEvent
    public static void onName(PlayerEvent.NameFormat event) {
        // Only server-side players get a mark, and only while the REBIRTH_MARKS option is on.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !SoulConfig.REBIRTH_MARKS.get()) {
            return;
        }
        int rebirths = Rebirth.count(player);
        if (rebirths > 0) {
            event.setDisplayname(mark(rebirths).m_7220_(event.getDisplayname()));
        }
    }

    @SubscribeEvent
    public static void onTabName(PlayerEvent.TabListNameFormat event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !SoulConfig.REBIRTH_MARKS.get()) {
            return;
        }
        int rebirths = Rebirth.count(player);
        if (rebirths > 0) {
            event.setDisplayName(mark(rebirths).m_7220_(player.m_7755_()));
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Recording on every login keeps the stored name and the below-name score current for
            // each session.
            record(player);
        }
    }

    // ---- the scoreboard ----

    static void score(ServerPlayer player, int rebirths) {
        // With marks off, the scoreboard is left exactly as it is, including any scores set
        // earlier.
        if (!SoulConfig.REBIRTH_MARKS.get()) {
            return;
        }
        Scoreboard board = player.f_8924_.m_129896_();
        Objective objective = board.m_83477_(OBJECTIVE);
        if (objective == null) {
            // Created on first use, so the objective exists once any marked player has been
            // recorded.
            objective = board.m_83436_(OBJECTIVE, ObjectiveCriteria.f_83588_,
                Component.m_237115_("rebirth.shadowslave.board.below")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE),
                ObjectiveCriteria.RenderType.INTEGER);
        }
        // The slot is filled only when empty, so another objective already shown there is not
        // replaced.
        if (board.m_83416_(2) == null) {
            board.m_7136_(2, objective);   // the below-name display slot
        }
        // A count of zero removes the player's score instead of showing 0.
        if (rebirths > 0) {
            board.m_83471_(player.m_6302_(), objective).m_83402_(rebirths);
        } else {
            board.m_83479_(player.m_6302_(), objective);
        }
    }

    // ---- trail particles ----

    private static final DustParticleOptions SHADOW =
        new DustParticleOptions(new Vector3f(0.18F, 0.12F, 0.28F), 1.2F);
    /**
     * Dust colours are red, green and blue in the 0–1 range, followed by the particle scale.
     */
    private static final DustParticleOptions GILT =
        new DustParticleOptions(new Vector3f(1.0F, 0.82F, 0.35F), 0.9F);

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // Runs once per player tick, in the end phase only, and skips players for whom m_5833_ or
        // m_20145_ is true.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)
                || player.m_5833_() || player.m_20145_()) {
            return;
        }
        // Working only on every fourth tick of the player's own counter keeps the particle rate
        // down.
        if (player.f_19797_ % 4 != 0 || !SoulConfig.REBIRTH_MARKS.get()) {
            return;
        }
        int rebirths = Rebirth.count(player);
        // Below six rebirths no particles are drawn at all.
        if (rebirths < 6) {
            return;
        }
        ServerLevel level = player.m_284548_();
        // Six rebirths: shadow dust at the feet while moving.
        boolean moving = player.m_20184_().m_165925_() > 0.002;
        if (moving) {
            level.m_8767_(SHADOW, player.m_20185_(), player.m_20186_() + 0.15, player.m_20189_(),
                rebirths >= 20 ? 3 : 1, 0.15, 0.05, 0.15, 0);
        }
        // Ten rebirths: motes circling above the head.
        if (rebirths >= 10 && player.f_19797_ % 8 == 0) {
            // The tick count divided by eight, taken modulo 12, gives twelve steps of 30 degrees,
            // one full turn every 96 ticks. For example, tick 40 gives step 5, which is 150
            // degrees.
            double spin = (player.f_19797_ / 8) % 12 * Math.PI / 6;
            for (int i = 0; i < (rebirths >= 20 ? 3 : 2); i++) {
                // Motes are spaced evenly around the circle: two at 180 degrees apart, or three at
                // 120 degrees apart from twenty rebirths on.
                double angle = spin + i * Math.PI * 2 / (rebirths >= 20 ? 3 : 2);
                final ParticleOptions mote = rebirths >= 20 ? GILT : ParticleTypes.f_175830_;
                level.m_8767_(mote,
                    player.m_20185_() + Math.cos(angle) * 0.35,
                    player.m_20186_() + player.m_20206_() + 0.25,
                    player.m_20189_() + Math.sin(angle) * 0.35,
                    1, 0, 0, 0, 0);
            }
            if (rebirths >= 20) {
                // Twenty rebirths: an extra drift of particles above the head.
                level.m_8767_(ParticleTypes.f_123810_, player.m_20185_(),
                    player.m_20186_() + player.m_20206_() + 0.4, player.m_20189_(),
                    1, 0.2, 0.05, 0.2, 0.002);
            }
        }
    }

    // ---- the board near spawn ----

    /** Once a minute, rebuilds the board in the spawn village. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Builds only when the server tick count leaves remainder 451 after division by 1200, so
        // at ticks 451, 1651, 2851 and so on.
        if (event.phase != TickEvent.Phase.END
                || event.getServer().m_129921_() % 1200 != 451) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (!SoulConfig.REBIRTH_BOARD.get() || !SpawnVillage.active(server)) {
            return;
        }
        // Without a known ground height there is no level to build at, so the board is skipped.
        Integer ground = SpawnVillage.groundY(server);
        if (ground == null) {
            return;
        }
        ServerLevel level = server.m_129783_();
        BlockPos spawn = level.m_220360_();
        // Only build while the board's chunk is loaded.
        if (!level.m_46749_(spawn.m_7918_(-6, 0, -13))) {
            return;
        }
        // The centre is the level's spawn position, with the ground height from SpawnVillage as y.
        buildBoard(level, spawn.m_123341_(), ground, spawn.m_123343_());
    }

    /** Builds or rewrites the board thirteen blocks north of the given centre. */
    public static void buildBoard(ServerLevel level, int cx, int y, int cz) {
        // All board blocks sit at or next to the row thirteen blocks toward negative z from the
        // centre.
        int backWall = cz - 13;
        Block planks = Blocks.f_50745_;
        // Two rows of planks from x minus 8 to x minus 4, ten blocks in all, form the backing for
        // the signs.
        for (int x = cx - 8; x <= cx - 4; x++) {
            for (int dy = 0; dy <= 1; dy++) {
                // Flag 2 sends each change to clients without neighbour updates; the same flag is
                // used for every block the board places.
                level.m_7731_(new BlockPos(x, y + dy, backWall), planks.m_49966_(), 2);
            }
        }
        // Posts at both ends of the board.
        level.m_7731_(new BlockPos(cx - 9, y, backWall), Blocks.f_50004_.m_49966_(), 2);
        level.m_7731_(new BlockPos(cx - 3, y, backWall), Blocks.f_50004_.m_49966_(), 2);
        level.m_7731_(new BlockPos(cx - 9, y + 1, backWall), Blocks.f_50682_.m_49966_(), 2);
        level.m_7731_(new BlockPos(cx - 3, y + 1, backWall), Blocks.f_50682_.m_49966_(), 2);

        // Nine entries fill three signs of three lines each.
        List<Map.Entry<String, Integer>> board = top(level.m_7654_(), 9);
        for (int sign = 0; sign < 3; sign++) {
            // Signs go at x minus 7 to x minus 5, one block south of the backing and facing south.
            BlockPos pos = new BlockPos(cx - 7 + sign, y + 1, backWall + 1);
            level.m_7731_(pos, Blocks.f_50163_.m_49966_()
                .m_61124_(WallSignBlock.f_58064_, Direction.SOUTH), 2);
            // If the placed block holds no sign entity, that sign is left unwritten and the loop
            // moves on.
            if (!(level.m_7702_(pos) instanceof SignBlockEntity entity)) {
                continue;
            }
            SignText text = new SignText()
                .m_276913_(0, sign == 1
                    ? Component.m_237115_("rebirth.shadowslave.board.sign")
                        .m_130940_(ChatFormatting.DARK_PURPLE)
                    : Component.m_237113_(sign == 0 ? "★" : "★").m_130940_(ChatFormatting.GOLD));
            for (int line = 0; line < 3; line++) {
                // For example, sign 0 carries rows 0–2, which are places 1–3, and sign 2 carries
                // rows 6–8, which are places 7–9. Missing rows show a dash.
                int row = sign * 3 + line;
                Component text2 = row < board.size()
                    ? Component.m_237113_((row + 1) + ". " + board.get(row).getKey()
                        + " " + board.get(row).getValue())
                    : Component.m_237113_("-");
                text = text.m_276913_(line + 1, text2);
            }
            entity.m_276956_(text, true);
            entity.m_277031_(true);
            entity.m_6596_();
            // Sends a block update with the unchanged state so clients receive the rewritten sign
            // text.
            level.m_7260_(pos, entity.m_58900_(), entity.m_58900_(), 2);
        }
    }

    // ---- command ----

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        // /ss leaderboard rebirth needs permission level 2 and runs show for the caller.
        AdminCommands.register(event.getDispatcher(),
            Commands.m_82127_("ss").requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("leaderboard")
                    .then(Commands.m_82127_("rebirth").executes(ctx -> show(ctx.getSource())))),
            Set.of("leaderboard"));
    }
}
