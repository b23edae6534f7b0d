/*
 * Builds a furnished 9x9 house from a chosen material at a set offset from the player's base, and
 * sends the base's outline as chat waypoints. command finds the player's base and material, works
 * out the origin and the block count, then either shows a plan with a clickable confirm or, when
 * confirmed, checks supply and land bounds, takes the items and calls build. needed and build walk
 * the same -HALF..HALF grid and both use opening, so the charged count equals the material blocks
 * placed. sendWaypoints and waypoint stand apart from the build path.
 */
package com.talnolix.clan;

import com.talnolix.TalnoLix;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * The Steward's starter house. {@code /base build <material>} costs the player that material (short 9x9
 * house, three windows, one door) drawn from their own inventory unless in creative.
 */
public final class BasePrefab {

    /** Recognised (material name -> wall/roof block) pairs. */
    static final Map<String, Block> MATERIALS = new LinkedHashMap<>();
    static {
        // LinkedHashMap keeps insertion order; command looks up the typed name here, and a name
        // not in the map gives null and the unknown-material message.
        MATERIALS.put("oak", Blocks.f_50705_);
        MATERIALS.put("spruce", Blocks.f_50741_);
        MATERIALS.put("birch", Blocks.f_50742_);
        MATERIALS.put("jungle", Blocks.f_50743_);
        MATERIALS.put("acacia", Blocks.f_50744_);
        MATERIALS.put("dark_oak", Blocks.f_50745_);
        MATERIALS.put("mangrove", Blocks.f_220865_);
        MATERIALS.put("cherry", Blocks.f_271304_);
        MATERIALS.put("cobblestone", Blocks.f_50652_);
        MATERIALS.put("stone_bricks", Blocks.f_50222_);
        MATERIALS.put("bricks", Blocks.f_50076_);
        MATERIALS.put("sandstone", Blocks.f_50062_);
        MATERIALS.put("deepslate_bricks", Blocks.f_152589_);
        MATERIALS.put("blackstone", Blocks.f_50735_);
        MATERIALS.put("quartz", Blocks.f_50333_);
    }

    /**
     * Columns run from -4 to 4 on x and z, so every wall has 9 blocks and a corner is where both
     * absolute offsets equal 4.
     */
    static final int HALF = 4;     // 9x9 house, centred on the origin
    /**
     * Walls fill y 0 to 4, the roof sits at y 5 and the floor at y -1.
     */
    static final int HEIGHT = 5;   // wall height

    private BasePrefab() {}

    /** Where the house is raised: offset from the base center, on the ground. */
    static BlockPos origin(ServerLevel level, Bases.Base base) {
        // HALF + 3 is 7, so for a center at (100, y, 100) the origin lies near (107, 107) and the
        // footprint spans x and z 103 to 111.
        return Bases.ground(level, base.center.m_7918_(HALF + 3, 0, HALF + 3));
    }

    /**
     * Counts only the material blocks: 81 columns times floor and roof is 162, plus 32 edge
     * columns times 5 heights is 160, less 11 openings, giving 311; glass, the door and the
     * furnishings are not charged.
     */
    static int needed() {
        int n = 0;
        for (int x = -HALF; x <= HALF; x++)
            for (int z = -HALF; z <= HALF; z++) {
                n += 2; // floor + ceiling
                boolean edge = Math.abs(x) == HALF || Math.abs(z) == HALF;
                if (!edge) continue;
                for (int y = 0; y < HEIGHT; y++) if (!opening(x, y, z)) n++;
            }
        return n;
    }

    /** A doorway in the south wall and windows in the east, west and north walls, at eye level. Never the corners. */
    static boolean opening(int x, int y, int z) {
        // The doorway is two blocks tall at the middle of the z = 4 wall; the windows are three
        // wide at y 2, and |z| <= 1 or |x| <= 1 keeps them off the corners.
        if (z == HALF && x == 0 && (y == 0 || y == 1)) return true;
        // windows, at eye level, mid-wall
        if (y == 2 && ((Math.abs(x) == HALF && Math.abs(z) <= 1) || (z == -HALF && Math.abs(x) <= 1))) return true;
        return false;
    }

    /** {@code /base build <material> [confirm]} */
    static int command(ServerPlayer player, String material, boolean confirm) {
        Bases.Base b = Bases.of(player.f_8924_, player.m_20148_());
        // Returns 0 on each failure and 1 on success, the value the command hands back.
        if (b == null) {
            player.m_213846_(Component.m_237115_("base.shadowslave.build.not_owner").m_130940_(ChatFormatting.RED));
            return 0;
        }
        Block mat = MATERIALS.get(material);
        if (mat == null) {
            player.m_213846_(Component.m_237115_("base.shadowslave.build.unknown").m_130940_(ChatFormatting.RED));
            return 0;
        }
        ServerLevel level = player.f_8924_.m_129783_();
        BlockPos o = origin(level, b);
        int need = needed();
        Item item = mat.m_5456_();
        int have = count(player.m_150109_(), item);

        // Without confirm nothing is built or taken; the plan shows need, have and the origin even
        // when have is short, and the green line reruns the command with confirm appended.
        if (!confirm) {
            player.m_213846_(Component.m_237110_("base.shadowslave.build.plan",
                    new ItemStack(item).m_41786_(), need, have, o.m_123341_(), o.m_123342_(), o.m_123343_())
                    .m_130940_(ChatFormatting.GOLD));
            player.m_213846_(Component.m_237115_("base.shadowslave.build.confirm").m_130938_(st -> st
                    .m_131140_(ChatFormatting.GREEN)
                    .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/base build " + material + " confirm"))
                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                            Component.m_237115_("base.shadowslave.build.confirm.hover")))));
            return 1;
        }

        // The supply check is skipped under the same abilities flag that skips the take below, so
        // that player builds for free.
        if (have < need && !player.m_150110_().f_35937_) {
            player.m_213846_(Component.m_237110_("base.shadowslave.build.short", need, new ItemStack(item).m_41786_(), have)
                    .m_130940_(ChatFormatting.RED));
            return 0;
        }
        // Stay inside the land block.
        if (!b.inside(o.m_123341_() - HALF, o.m_123343_() - HALF) || !b.inside(o.m_123341_() + HALF, o.m_123343_() + HALF)) {
            player.m_213846_(Component.m_237115_("base.shadowslave.build.outside").m_130940_(ChatFormatting.RED));
            return 0;
        }
        // Items are taken only after every check has passed, so a refused build costs nothing.
        if (!player.m_150110_().f_35937_) take(player.m_150109_(), item, need);
        build(level, o, mat.m_49966_());
        level.m_5594_(null, o, SoundEvents.f_11671_, SoundSource.BLOCKS, 1F, 0.8F);
        player.m_213846_(Component.m_237110_("base.shadowslave.build.done", new ItemStack(item).m_41786_())
                .m_130940_(ChatFormatting.GOLD));
        TalnoLix.LOGGER.info("Shadow Slave: {}'s Steward built a {} house at {}",
                player.m_36316_().getName(), material, o.m_123344_());
        return 1;
    }

    static void build(ServerLevel level, BlockPos o, BlockState mat) {
        int f = 3; // update neighbours and clients
        for (int x = -HALF; x <= HALF; x++) {
            for (int z = -HALF; z <= HALF; z++) {
                boolean edge = Math.abs(x) == HALF || Math.abs(z) == HALF;
                // floor on the ground a block below
                level.m_7731_(o.m_7918_(x, -1, z), mat, f);
                for (int y = 0; y < HEIGHT; y++) {
                    // Inner cells are set to air so anything already standing inside the footprint
                    // is cleared.
                    BlockState state = Blocks.f_50016_.m_49966_(); // air inside
                    if (edge) {
                        state = opening(x, y, z) ? Blocks.f_50016_.m_49966_() : mat;
                        // glass in the eye-level window openings
                        if (y == 2 && opening(x, y, z) && !(z == HALF && x == 0)) state = Blocks.f_50058_.m_49966_();
                    }
                    level.m_7731_(o.m_7918_(x, y, z), state, f);
                }
                level.m_7731_(o.m_7918_(x, HEIGHT, z), mat, f); // roof
            }
        }
        // Door in the south wall (lower + upper half), facing north.
        level.m_7731_(o.m_7918_(0, 0, HALF), Blocks.f_50154_.m_49966_()
                .m_61124_(DoorBlock.f_52726_, Direction.NORTH)
                .m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER), f);
        // The door halves are placed after the grid loop, which would otherwise overwrite them
        // with air at (0, 0, 4) and (0, 1, 4).
        level.m_7731_(o.m_7918_(0, 1, HALF), Blocks.f_50154_.m_49966_()
                .m_61124_(DoorBlock.f_52726_, Direction.NORTH)
                .m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER), f);
        // Interior: a hanging lantern, two blocks in the north-west corner and a bed.
        level.m_7731_(o.m_7918_(0, HEIGHT - 1, 0),
                Blocks.f_50681_.m_49966_().m_61124_(BlockStateProperties.f_61435_, true), f);
        // These two blocks sit side by side at (-3, 0, -3) and (-2, 0, -3), inside the walls.
        level.m_7731_(o.m_7918_(-(HALF - 1), 0, -(HALF - 1)), Blocks.f_50091_.m_49966_(), f);
        level.m_7731_(o.m_7918_(-(HALF - 2), 0, -(HALF - 1)), Blocks.f_50087_.m_49966_(), f);
        // The foot at (3, 0, -2) and the head at (3, 0, -3) face north, with the head on the
        // smaller z.
        level.m_7731_(o.m_7918_(HALF - 1, 0, -(HALF - 2)),
                Blocks.f_50028_.m_49966_().m_61124_(BlockStateProperties.f_61374_, Direction.NORTH).m_61124_(BlockStateProperties.f_61391_, BedPart.FOOT), f);
        level.m_7731_(o.m_7918_(HALF - 1, 0, -(HALF - 1)),
                Blocks.f_50028_.m_49966_().m_61124_(BlockStateProperties.f_61374_, Direction.NORTH).m_61124_(BlockStateProperties.f_61391_, BedPart.HEAD), f);
    }

    /**
     * Send Xaero's waypoints - center plus the four corners of the land block - as chat lines in Xaero's
     * waypoint sharing format.
     */
    static void sendWaypoints(ServerPlayer player, Bases.Base b) {
        // Corners are the center plus or minus half on x and z, all at the center's y, sent in NW,
        // NE, SE, SW order as initials 1 to 4.
        int half = b.half();
        int y = b.center.m_123342_();
        player.m_213846_(Component.m_237115_("base.shadowslave.map.head").m_130940_(ChatFormatting.GOLD));
        waypoint(player, "Base " + b.ownerName, "B", b.center.m_123341_(), y, b.center.m_123343_(), 6);
        waypoint(player, "Base NW", "1", b.center.m_123341_() - half, y, b.center.m_123343_() - half, 14);
        waypoint(player, "Base NE", "2", b.center.m_123341_() + half, y, b.center.m_123343_() - half, 14);
        waypoint(player, "Base SE", "3", b.center.m_123341_() + half, y, b.center.m_123343_() + half, 14);
        waypoint(player, "Base SW", "4", b.center.m_123341_() - half, y, b.center.m_123343_() + half, 14);
    }

    /**
     * One Xaero waypoint as a chat line: {@code xaero-waypoint:Name:Init:X:Y:Z:Color:Disabled:Type:SetWorld}.
     * Overworld-fixed.
     */
    static void waypoint(ServerPlayer player, String name, String initials, int x, int y, int z, int color) {
        // Colons are stripped from the name because they separate the fields, so "A:B" becomes
        // "AB"; initials are not stripped.
        String line = "xaero-waypoint:" + name.replace(":", "") + ":" + initials + ":"
                + x + ":" + y + ":" + z + ":" + color + ":false:0:Internal-overworld-waypoints";
        MutableComponent c = Component.m_237113_(line).m_130940_(ChatFormatting.DARK_GRAY);
        player.m_213846_(c);
    }

    private static int count(Inventory inv, Item item) {
        int n = 0;
        // Sums stack sizes over all slots holding the item, across however many stacks there are.
        for (int i = 0; i < inv.m_6643_(); i++) if (inv.m_8020_(i).m_150930_(item)) n += inv.m_8020_(i).m_41613_();
        return n;
    }

    private static void take(Inventory inv, Item item, int n) {
        // Shrinks matching stacks in slot order by min(n, size) until n reaches 0; command calls
        // it only when have >= need, so the full amount is removed.
        for (int i = 0; i < inv.m_6643_() && n > 0; i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_150930_(item)) continue;
            int t = Math.min(n, s.m_41613_());
            s.m_41774_(t);
            n -= t;
        }
    }
}
