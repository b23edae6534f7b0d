/*
 * Builds the `/riftbound gates` command, which lists every dream entrance with its coordinates and
 * state and lets operators teleport to the ones marked reachable. `rows` rebuilds the whole table
 * on each call from config, the overworld seed and game time, and the saved data of the gate,
 * mirror, blight and abyss worlds. `list` prints that table, and `tp` searches it by id. A row
 * whose y is `Integer.MIN_VALUE` has an unknown height, which `tp` resolves from the terrain
 * heightmap when it teleports.
 */
package com.talnolix.rift.dream.realm;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.talnolix.dream.DreamDimensions;
import com.talnolix.rift.RiftConfig;
import com.talnolix.rift.dream.abyss.AbyssSite;
import com.talnolix.rift.dream.abyss.AbyssWorld;
import com.talnolix.rift.dream.blight.BlightWorld;
import com.talnolix.rift.dream.mirror.MirrorSite;
import com.talnolix.rift.dream.mirror.MirrorWorld;
import com.talnolix.rift.dream.school.LakeCave;
import com.talnolix.rift.dream.tomb.HangingIsle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Lists the realm gates and the other dream entrances with their coordinates
 * and build state (moving gates show where they settle this cycle); operators
 * can teleport to the ones that can be reached.
 */
public final class GateLocator {

    private GateLocator() {}

    /**
     * One table entry: `id` is the word typed after `tp`, `tp` says whether teleporting there is
     * allowed, and `y == Integer.MIN_VALUE` marks an unknown height.
     */
    private record Row(String id, String label, ResourceKey<Level> dim,
                       int x, int y, int z, boolean tp, String note) {}

    /**
     * The listing needs permission level 2 only while `GATE_COMMAND_OP_ONLY` is set, but `tp`
     * always needs level 2. Tab suggestions rebuild the rows and offer only ids whose `tp` flag is
     * true.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.m_82127_("riftbound").then(Commands.m_82127_("gates")
                .requires(s -> !RiftConfig.GATE_COMMAND_OP_ONLY.get() || s.m_6761_(2))
                .executes(c -> list(c.getSource()))
                .then(Commands.m_82127_("tp").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("gate", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.m_82981_(
                                rows(c.getSource().m_81377_()).stream().filter(Row::tp)
                                .map(Row::id), b))
                        .executes(c -> tp(c.getSource(), StringArgumentType.getString(c, "gate")))))));
    }

    /**
     * Compares keys by reference, so any key other than the three vanilla ones is labelled "Dream
     * Realm".
     */
    private static String dimName(ResourceKey<Level> k) {
        if (k == Level.f_46428_) return "Overworld";
        if (k == Level.f_46429_) return "Nether";
        if (k == Level.f_46430_) return "End";
        return "Dream Realm";
    }

    /**
     * The cycle matches `GateEvents.cycle`. For example, with 3 move days the cycle length is
     * 72000 ticks. At game time 100000 the cycle is 1, and daysLeft is (144000 − 100000) / 24000 ≈
     * 1.83, which `%.0f` prints as "2". The `(cyc + 1) * cycleLen` product is computed in long
     * because `cycleLen` is long.
     */
    private static List<Row> rows(MinecraftServer srv) {
        List<Row> out = new ArrayList<>();
        ServerLevel ow = srv.m_129783_();
        long seed = ow.m_7328_();
        long now = ow.m_46467_();
        long cycleLen = (long) RiftConfig.REALM_GATE_MOVE_DAYS.get() * 24000L;
        int cyc = (int) (now / cycleLen);
        double daysLeft = ((cyc + 1) * cycleLen - now) / 24000.0;
        GateWorld w = GateWorld.get(srv);
        for (RealmGate g : RealmGate.values()) {
            var col = g.columnFor(ow, seed, cyc);
            int i = g.ordinal();
            // A gate counts as built only if it was built in the current cycle.
            // `GateEvents.rotate` resets `builtCycle` to −1 when a cycle ends, so last cycle's
            // site is never listed here.
            boolean built = w.builtCycle[i] == cyc && w.built[i] != null;
            String note = String.format("moves in %.0f days; %s", daysLeft,
                    built ? "built" : "not built yet (it builds when a player is within 80 blocks)")
                    + (g == RealmGate.VESPER ? "; opens only at night" : "");
            // Built gates show their stored door point with its real height. Unbuilt gates show
            // this cycle's column with an unknown height, and can be teleported to only if they
            // are in the overworld and are not SHADOW.
            if (built) out.add(new Row(g.key, g.region.key, g.dim,
                    w.built[i].m_123341_(), w.built[i].m_123342_(), w.built[i].m_123343_(), true, note));
            else out.add(new Row(g.key, g.region.key, g.dim,
                    col.m_123341_(), Integer.MIN_VALUE, col.m_123343_(),
                    g.dim == Level.f_46428_ && g != RealmGate.SHADOW, note));
        }
        // Non-gate places worth knowing.
        var n = MirrorSite.pos(seed, true);
        var e = MirrorSite.pos(seed, false);
        var mw = MirrorWorld.get(srv);
        // Teleporting to a mirror chamber is allowed only once its chamber has been built.
        out.add(new Row("mirror_nether", "looking_glass (Nether chamber)", Level.f_46429_,
                n.m_123341_(), n.m_123342_(), n.m_123343_(), mw.netherBuilt,
                mw.netherBuilt ? "built" : "not built yet (builds within 80 blocks)"));
        out.add(new Row("mirror_end", "looking_glass (End chamber)", Level.f_46430_,
                e.m_123341_(), e.m_123342_(), e.m_123343_(), mw.endBuilt,
                mw.endBuilt ? "built" : "not built yet (builds within 80 blocks)"));
        // Before the fissure is located, the row holds a 0, ?, 0 placeholder and teleporting is
        // refused.
        var bw = BlightWorld.get(srv);
        if (bw.located) out.add(new Row("blight", "the_rotwake (fissure)", Level.f_46428_,
                bw.sx, bw.sy, bw.sz, true, bw.active ? "outbreak active" : "dormant"));
        else out.add(new Row("blight", "the_rotwake (fissure)", Level.f_46428_,
                0, Integer.MIN_VALUE, 0, false,
                "not located yet (it is found when the first outbreak starts)"));
        // A built abyss site lists its saved altar point.
        var aw = AbyssWorld.get(srv);
        if (aw.built) out.add(new Row("abyss",
                "abyssal_descent (Abyss Knight's altar; the arch is 20 blocks west)",
                Level.f_46428_, aw.sx, aw.sy, aw.sz, true,
                aw.active ? "the Abyssal Opening is active" : "dormant"));
        else {
            // An unbuilt abyss still allows teleporting: it uses the target column, and `tp` takes
            // the height from the heightmap.
            var at = AbyssSite.target(ow);
            out.add(new Row("abyss", "abyssal_descent (Abyss Knight's altar)",
                    Level.f_46428_, at.m_123341_(), Integer.MIN_VALUE, at.m_123343_(), true,
                    "not built yet (it is built once the world has a player in it)"));
        }
        // Both hidden dream gates have fixed portal positions with exact heights, so teleporting
        // always lands on them.
        var lake = LakeCave.gate().portal();
        var isle = HangingIsle.gate().portal();
        out.add(new Row("bastion_lake", "gloamwick school (hidden under the Bastion's Mirror Lake)",
                DreamDimensions.DREAM_REALM,
                lake.m_123341_(), lake.m_123342_(), lake.m_123343_(), true, "swim to the lake bed in the Bastion"));
        out.add(new Row("hanging_isle", "umbral_sepulchre (island under the Ivory Tower island, Chained Isles)",
                DreamDimensions.DREAM_REALM,
                isle.m_123341_(), isle.m_123342_(), isle.m_123343_(), true, "hidden gate"));
        // The Pale Steppe fixed gates (height follows the terrain).
        String[][] steppe = {
            {"ironfall", "ironfall crusade"}, {"rift", "the rift"}, {"hive", "brood hive"},
            {"wildhunt", "wildhunt reach"}, {"wormwood", "wormwood quarter"},
            {"dragons_roost", "dragon's roost"}, {"verdant_wildwood", "verdant wildwood"},
            {"crystal_warrens", "crystal warrens"}, {"stonebound_deep", "stonebound deep"},
            {"shattered_throne", "shattered throne"}, {"serpents_oasis", "serpent's oasis"},
            {"hollow_carapace", "hollow carapace"},
            {"lantern_rest", "haven: Lantern Rest"},
            {"gilded_bazaar", "haven: The Gilded Bazaar"},
            {"hollow_anvil", "haven: The Hollow Anvil"},
        };
        // This array is paired with `steppe` by index `k`, so each new Pale Steppe gate needs an
        // entry at the same position in both arrays. If `xz` is shorter, the loop below throws.
        int[][] xz = {
            {RiftConfig.IRONFALL_GATE_X.get(), RiftConfig.IRONFALL_GATE_Z.get()},
            {RiftConfig.RIFT_GATE_X.get(), RiftConfig.RIFT_GATE_Z.get()},
            {RiftConfig.HIVE_GATE_X.get(), RiftConfig.HIVE_GATE_Z.get()},
            {RiftConfig.WILDHUNT_GATE_X.get(), RiftConfig.WILDHUNT_GATE_Z.get()},
            {RiftConfig.WORMWOOD_GATE_X.get(), RiftConfig.WORMWOOD_GATE_Z.get()},
            {RiftConfig.DRAGON_GATE_X.get(), RiftConfig.DRAGON_GATE_Z.get()},
            {RiftConfig.WILD_GATE_X.get(), RiftConfig.WILD_GATE_Z.get()},
            {RiftConfig.CRYSTAL_GATE_X.get(), RiftConfig.CRYSTAL_GATE_Z.get()},
            {RiftConfig.STONE_GATE_X.get(), RiftConfig.STONE_GATE_Z.get()},
            {RiftConfig.THRONE_GATE_X.get(), RiftConfig.THRONE_GATE_Z.get()},
            {RiftConfig.OASIS_GATE_X.get(), RiftConfig.OASIS_GATE_Z.get()},
            {RiftConfig.CARAPACE_GATE_X.get(), RiftConfig.CARAPACE_GATE_Z.get()},
            {RiftConfig.LANTERN_GATE_X.get(), RiftConfig.LANTERN_GATE_Z.get()},
            {RiftConfig.BAZAAR_GATE_X.get(), RiftConfig.BAZAAR_GATE_Z.get()},
            {RiftConfig.ANVIL_GATE_X.get(), RiftConfig.ANVIL_GATE_Z.get()},
        };
        // Steppe gates are listed without a height and cannot be teleported to.
        for (int k = 0; k < steppe.length; k++)
            out.add(new Row(steppe[k][0], steppe[k][1], DreamDimensions.DREAM_REALM,
                    xz[k][0], Integer.MIN_VALUE, xz[k][1], false,
                    "on the Pale Steppe (height follows the terrain)"));
        return out;
    }

    /**
     * Prints a header, one line per row and an ops hint, and always returns 1.
     */
    private static int list(CommandSourceStack src) {
        src.m_288197_(() -> Component.m_237113_("Riftbound gates (x, y, z; y omitted when unknown):")
                .m_130940_(ChatFormatting.AQUA), false);
        for (Row r : rows(src.m_81377_())) {
            // Unknown heights print as "?", so "120, ?, -40" means only the column is known.
            String pos = r.y == Integer.MIN_VALUE ? r.x + ", ?, " + r.z : r.x + ", " + r.y + ", " + r.z;
            Component line = Component.m_237113_(" " + r.id + ": ").m_130940_(ChatFormatting.GOLD)
                    .m_7220_(Component.m_237113_(pos).m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_("  [" + dimName(r.dim) + "] " + r.label + " - " + r.note)
                            .m_130940_(ChatFormatting.GRAY));
            // `line` is a new variable in each iteration, so each lambda captures the text of its
            // own row.
            src.m_288197_(() -> line, false);
        }
        src.m_288197_(() -> Component.m_237113_(
                "Ops: /riftbound gates tp <id> teleports to a gate that can be reached.")
                .m_130940_(ChatFormatting.DARK_GRAY), false);
        return 1;
    }

    /**
     * The player lookup may throw `CommandSyntaxException`, which is passed on to Brigadier.
     * Returns 1 on a teleport and 0 on any refusal.
     */
    private static int tp(CommandSourceStack src, String id) throws CommandSyntaxException {
        ServerPlayer p = src.m_81375_();
        // Rebuilds the table and takes the first row whose id matches exactly.
        for (Row r : rows(src.m_81377_())) {
            if (!r.id.equals(id)) continue;
            // Rows with the `tp` flag cleared are refused, and the row's note explains why.
            if (!r.tp) {
                src.m_81352_(Component.m_237113_("That gate has no teleport target yet: " + r.note + "."));
                return 0;
            }
            // If the target dimension's level is not available, the command stops here and no
            // teleport happens.
            ServerLevel level = src.m_81377_().m_129880_(r.dim);
            if (level == null) {
                src.m_81352_(Component.m_237113_("Dimension not loaded."));
                return 0;
            }
            int y = r.y;
            // The chunk is loaded before the heightmap is read, so the surface height is real. `>>
            // 4` turns a block coordinate into a chunk coordinate: x = −37 gives chunk −3. The
            // player lands two blocks above the surface, or two above a known point.
            if (y == Integer.MIN_VALUE) {
                level.m_6325_(r.x >> 4, r.z >> 4);
                y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING,
                        r.x, r.z) + 2;
            } else y += 2;
            // Built sites outside the dream realm: land 3 blocks south of the
            // point; blight, abyss, unknown heights and dream sites land on it.
            double z = r.z + (r.id.equals("blight") || r.id.equals("abyss") || r.y == Integer.MIN_VALUE
                    || r.dim == DreamDimensions.DREAM_REALM ? 0 : 3);
            // Adding 0.5 centres the player on the block, and the player's current yaw and pitch
            // are kept.
            p.m_8999_(level, r.x + 0.5, y, z + 0.5, p.m_146908_(), p.m_146909_());
            // The `true` argument also reports the teleport to other operators.
            src.m_288197_(() -> Component.m_237113_("Teleported to " + id
                    + " (" + r.x + ", " + r.z + ").").m_130940_(ChatFormatting.GREEN), true);
            return 1;
        }
        // Reached only when no row has the given id.
        src.m_81352_(Component.m_237113_("Unknown gate '" + id + "'. Use /riftbound gates for the list."));
        return 0;
    }
}
