package com.talnolix.clan;

import com.talnolix.TalnoLix;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Frame-relative build primitives: coordinates are given in the pen's local (u, dy, v) space
 * and mapped to world positions through a {@link ClanHallBuilder.Frame}.
 */
final class VillagePen {

    /**
     * Shared flags for every write in this class except the follow-up sign update, so all
     * structure blocks are placed the same way.
     */
    private static final int FLAGS = 18;

    final ServerLevel level;
    final ClanHallBuilder.Frame frame;

    /**
     * The frame fixes the origin at (wx, gy, wz) and the orientation, and every relative
     * coordinate below goes through it.
     */
    VillagePen(ServerLevel level, int wx, int gy, int wz, Direction facing) {
        this.level = level;
        this.frame = new ClanHallBuilder.Frame(wx, gy, wz, facing);
    }

    BlockPos at(int u, int dy, int v) { return frame.at(u, dy, v); }

    /** Rotates a frame-local direction to the pen's actual orientation. */
    Direction turn(Direction local) { return frame.turn(local); }

    void set(int u, int dy, int v, BlockState state) {
        level.m_7731_(at(u, dy, v), state, FLAGS);
    }

    /** Fills an inclusive box of relative coordinates with one state. */
    void fill(int u1, int dy1, int v1, int u2, int dy2, int v2, BlockState state) {
        // Corners may come in any order and both ends are included, so (0,0,0) to (2,1,0) sets six
        // blocks.
        for (int u = Math.min(u1, u2); u <= Math.max(u1, u2); u++)
            for (int dy = Math.min(dy1, dy2); dy <= Math.max(dy1, dy2); dy++)
                for (int v = Math.min(v1, v2); v <= Math.max(v1, v2); v++)
                    set(u, dy, v, state);
    }

    /**
     * The facing is frame-local and turned here, so one call gives correctly rotated stairs in any
     * orientation.
     */
    BlockState stair(Block stairs, Direction local) {
        return stairs.m_49966_().m_61124_(StairBlock.f_56841_, turn(local));
    }

    /** Looks a block up by vanilla registry path, falling back to the given block. */
    Block byName(String path, Block fallback) {
        Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("minecraft", path));
        // An unknown path may come back as air rather than null, so both count as missing and the
        // fallback is used.
        return block == null || block == Blocks.f_50016_ ? fallback : block;
    }

    BlockState carpet(DyeColor colour) {
        // The colour's name plus "_carpet" picks the dyed carpet. A miss gives the fallback block.
        return byName(colour.m_41065_() + "_carpet", Blocks.f_50336_).m_49966_();
    }

    /** Bottom+top pair of a door, frame-local facing, left hinge. */
    void door(int u, int dy, int v, Direction local, Block door) {
        // Both halves share facing and hinge and differ only in the half property. The upper half
        // sits at dy + 1, so two cells are written.
        BlockState state = door.m_49966_()
                .m_61124_(DoorBlock.f_52726_, turn(local))
                .m_61124_(DoorBlock.f_52728_, DoorHingeSide.LEFT);
        set(u, dy, v, state.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));
        set(u, dy + 1, v, state.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
    }

    /**
     * Two doors side by side: a left-hinged one at u and a right-hinged one at u + 1,
     * forming a double door.
     */
    void doors(int u, int dy, int v, Direction local, Block door) {
        // The two leaves get opposite hinges so they form one double door.
        BlockState left = door.m_49966_()
                .m_61124_(DoorBlock.f_52726_, turn(local))
                .m_61124_(DoorBlock.f_52728_, DoorHingeSide.LEFT);
        BlockState right = door.m_49966_()
                .m_61124_(DoorBlock.f_52726_, turn(local))
                .m_61124_(DoorBlock.f_52728_, DoorHingeSide.RIGHT);
        set(u, dy, v, left.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));
        set(u, dy + 1, v, left.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
        set(u + 1, dy, v, right.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));
        set(u + 1, dy + 1, v, right.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
    }

    /** Writes one bed directly (facing = the direction the HEAD points), foot then head. */
    void bed(int u, int dy, int v, Direction local, Block bed) {
        Direction facing = turn(local);
        BlockPos foot = at(u, dy, v);
        level.m_7731_(foot, bed.m_49966_()
                .m_61124_(BedBlock.f_54117_, facing)
                .m_61124_(BedBlock.f_49440_, BedPart.FOOT), FLAGS);
        // The head goes one block from the foot along the world-space facing rather than through
        // the frame, so that cell must be free too.
        level.m_7731_(foot.m_121945_(facing), bed.m_49966_()
                .m_61124_(BedBlock.f_54117_, facing)
                .m_61124_(BedBlock.f_49440_, BedPart.HEAD), FLAGS);
    }

    /**
     * Arguments are in (u, v, dy) order, unlike set. The lantern is placed in its hanging form.
     */
    void lantern(int u, int v, int dy) {
        set(u, dy, v, Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
    }

    /**
     * Chandelier hanging below a ceiling: four chain blocks going down from {@code yCeil}
     * and a hanging lantern at the bottom.
     */
    void chandelier(int u, int v, int yCeil) {
        // Chains fill yCeil down to yCeil - 3. With yCeil = 8 the chains fill 8 to 5 and the
        // lantern lands at 4.
        for (int dy = yCeil; dy > yCeil - 4; dy--) {
            set(u, dy, v, Blocks.f_50184_.m_49966_().m_61124_(ChainBlock.f_55923_, Direction.Axis.Y));
        }
        set(u, yCeil - 4, v, Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
    }

    /** Free lamp post: fences stacked y=0..2 topped by a lantern at y=3. */
    void lampPost(int u, int v, Block fence) {
        // This lantern keeps its default state so it stands on the top fence.
        fill(u, 0, v, u, 2, v, fence.m_49966_());
        set(u, 3, v, Blocks.f_50681_.m_49966_());
    }

    /** Wall banner facing frame-local {@code local}. */
    void wallBanner(int u, int dy, int v, Direction local, DyeColor colour) {
        Block banner = byName(colour.m_41065_() + "_wall_banner", Blocks.f_50430_);
        set(u, dy, v, banner.m_49966_().m_61124_(WallBannerBlock.f_57916_, turn(local)));
    }

    /** Same placement as {@link #wallBanner}. */
    void wallBannerFree(int u, int dy, int v, Direction out, DyeColor colour) {
        wallBanner(u, dy, v, out, colour);
    }

    /** Wall sign facing frame-local {@code local}, with up to four lines. */
    void sign(int u, int dy, int v, Direction local, Block sign, Component... lines) {
        BlockPos pos = at(u, dy, v);
        level.m_7731_(pos, sign.m_49966_()
                .m_61124_(WallSignBlock.f_58064_, turn(local)), FLAGS);
        // The text can only be written once the block is in place, since that is when its block
        // entity exists. Any other block gets no text.
        if (level.m_7702_(pos) instanceof SignBlockEntity be) {
            SignText text = new SignText();
            // Lines beyond four are dropped. With fewer lines, the rest stay as a fresh SignText
            // has them.
            for (int i = 0; i < Math.min(4, lines.length); i++) text = text.m_276913_(i, lines[i]);
            be.m_276956_(text, true);
            be.m_277031_(true);
            be.m_6596_();
            // The same state is passed as old and new, so the change is sent out without altering
            // the block.
            level.m_7260_(pos, be.m_58900_(), be.m_58900_(), 2);
        }
    }

    /** Places a container and seeds it from a clan_hall chest table. */
    void container(int u, int dy, int v, BlockState state, String table) {
        BlockPos pos = at(u, dy, v);
        level.m_7731_(pos, state, FLAGS);
        // Only randomizable containers get a loot table, and other states are placed empty. The
        // table id is in the mod's namespace under chests/clan_hall/, and the seed comes from the
        // level's random.
        if (level.m_7702_(pos) instanceof RandomizableContainerBlockEntity chest) {
            chest.m_59626_(TalnoLix.id("chests/clan_hall/" + table), level.f_46441_.m_188505_());
        }
    }
}
