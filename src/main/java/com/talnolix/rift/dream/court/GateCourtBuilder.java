package com.talnolix.rift.dream.court;

import com.talnolix.dream.region.RegionBuilder;
import com.talnolix.dream.region.RegionWorld;
import com.talnolix.dream.region.Waygate;
import com.talnolix.rift.dream.CinderRegion;
import com.talnolix.rift.dream.front.FrontRegion;
import com.talnolix.rift.dream.front.FrontRules;
import com.talnolix.rift.dream.haven.HavenLayout;
import com.talnolix.rift.dream.haven.HavenRegion;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Builds the Gate Court, the road hub: a floor across the whole patch, a boundary wall
 * with towers and gatehouses, a notice board, and the dressing around each waygate.
 */
public final class GateCourtBuilder extends RegionBuilder {

    private final GateCourtRegion owner;
    private final int cx = GateCourt.cx();

    public GateCourtBuilder(GateCourtRegion region, ServerLevel level, RegionWorld store) {
        super(region, level, store);
        this.owner = region;
    }

    private static BlockState s(Block block) {
        return block.m_49966_();
    }

    /**
     * One column: the foundation and the floor at y80, and where the haven layout puts the
     * wall, towers or gatehouses, the masonry climbing to the parapet and the corner pillars.
     */
    @Override
    protected void column(int wx, int wz) {
        final int floor = 80;
        // Seeded by position alone, so rebuilding a column gives the same random choices.
        RandomSource r = rand(wx, 0, wz);
        // Foundation from y49 to y76, with the two lowest layers (49, 50) in a different block.
        for (int y = 49; y <= floor - 4; y++) {
            set(wx, y, wz, y <= 50 ? s(Blocks.f_50752_) : s(Blocks.f_50069_));
        }
        // Max keeps the three-block layer under the floor from starting below the foundation base
        // at 49; with floor 80 it covers y77 to y79.
        for (int y = Math.max(49, floor - 3); y < floor; y++) set(wx, y, wz, s(Blocks.f_50222_));

        int ring = HavenLayout.ring(wx, wz, cx);
        boolean pillar = HavenLayout.tower(wx, wz, cx);
        boolean arch = HavenLayout.gatehouse(wx, wz, cx);
        if (ring >= 89 || pillar || arch) {
            // Height above the floor: towers 34, gatehouses 30, wall 24; rings beyond 92 get no
            // masonry, only the floor block.
            int top = pillar ? 34 : arch ? 30 : (ring > 92 ? 0 : 24);
            set(wx, floor, wz, s(Blocks.f_50222_));
            for (int y = 1; y <= top; y++) {
                boolean course = (y % 8) == 0;
                BlockState mat = course ? s(Blocks.f_50225_)
                        : (r.m_188503_(7) == 0 ? s(Blocks.f_50223_) : s(Blocks.f_50222_));
                // Arrow slits: on the inner wall ring (89) only, at heights 12 and 13, every
                // column where wx+wz is a multiple of 4 is left as air.
                if (!pillar && !arch && ring == 89 && (y == 12 || y == 13) && ((wx + wz) & 3) == 0) {
                    mat = s(Blocks.f_50016_);
                }
                set(wx, floor + y, wz, mat);
            }
            if (top > 0) {
                // The parapet runs only along the outer and inner faces (the 94/83 edges for
                // towers, 94/85 and the ±6 sides for gatehouses, rings 92 and 89 for the wall);
                // the even wx+wz test gives alternating merlons.
                boolean parapet = pillar ? (Math.abs(wx - cx) >= 94 || Math.abs(wz) >= 94 || Math.abs(wx - cx) == 83 || Math.abs(wz) == 83)
                        : arch ? (wz >= 94 || wz == 85 || Math.abs(wx - cx) == 6)
                        : (ring == 92 || ring == 89);
                if (parapet && ((wx + wz) & 1) == 0) set(wx, floor + top + 1, wz, s(Blocks.f_50222_));
                // Only the four corner columns, where both |wx-cx| and |wz| are 89, get the
                // two-block cap on top of the tower.
                if (pillar && Math.abs(wx - cx) == 89 && Math.abs(wz) == 89) {
                    set(wx, floor + top + 1, wz, s(Blocks.f_50386_));
                    set(wx, floor + top + 2, wz, s(Blocks.f_50681_));
                } else if (!pillar && !arch && ring == 89 && ((wx + wz) % 8) == 0) {
                    set(wx, floor + top + 1, wz, s(Blocks.f_50681_));
                }
            }
        } else {
            // Inside the wall: a floor of mixed stones.
            int roll = r.m_188503_(10);
            set(wx, floor, wz, roll < 6 ? s(Blocks.f_50387_) : (roll < 8 ? s(Blocks.f_50222_) : s(Blocks.f_50470_)));
        }
    }

    @Override
    protected void decorate(Clip clip) {
        for (Waygate g : owner.waygates()) {
            int gx = g.portal().m_123341_();
            int gz = g.portal().m_123343_();
            // Skips gates whose 25x25 dressing area misses this clip; put() still trims any single
            // block that falls outside it.
            if (!clip.overlaps(gx - 12, gz - 12, gx + 12, gz + 12)) continue;
            waygate(clip, g);
            for (int side : new int[]{-1, 1}) lampPost(clip, gx + side * 7, gz);
            sign(clip, g);
            // Banners on both sides of the gate, coloured by its target.
            for (int side : new int[]{-1, 1}) put(clip, gx + side * 3, 81, gz + 1, GateDress.banner(g.target().toString()));
        }
        // The board and the middle pillar do not depend on any gate, so they are placed once per
        // clip, outside the loop.
        noticeBoard(clip);

        // A pillar topped with a lamp in the middle of the court.
        if (clip.overlaps(cx - 3, 40, cx + 3, 46)) {
            for (int y = 1; y <= 5; y++) put(clip, cx, 80 + y, 43, s(Blocks.f_50225_));
            put(clip, cx, 86, 43, s(Blocks.f_50386_));
        }
    }

    /** A notice board near the arrival point, pointing to the bounty and home commands. */
    private void noticeBoard(Clip clip) {
        int x = cx + 5, z = 62;
        if (!clip.contains(x, z)) return;
        clip.set(x, 81, z, Blocks.f_50095_.m_49966_());
        // The sign's block entity is looked up in the live level right after clip.set; the text is
        // written only if that lookup returns a sign.
        BlockEntity be = level.m_7702_(new BlockPos(x, 81, z));
        if (be instanceof SignBlockEntity sign) {
            SignText text = new SignText();
            text = text.m_276913_(0, Component.m_237113_("[Gate Court]"));
            text = text.m_276913_(1, Component.m_237113_("/riftbound bounty"));
            text = text.m_276913_(2, Component.m_237113_("Rank: see signs"));
            text = text.m_276913_(3, Component.m_237113_("/riftbound home"));
            sign.m_276956_(text, true);
            sign.m_6596_();
        }
    }

    /** The sign lines for a waygate: its target's name, cut to 15 characters, and an entry note. */
    private static String[] signLines(Waygate g) {
        String rank = "";
        var front = FrontRegion.byId(g.target());
        var haven = HavenRegion.byId(g.target());
        String name;
        if (front != null) {
            name = Component.m_237115_("region.ssriftbound." + front.id().m_135815_()).getString();
            rank = "Rank: " + FrontRules.minRank(front).name().toLowerCase(Locale.ROOT);
            // Vesper's rank line is replaced, not added to.
            if (front == FrontRegion.VESPER) rank = "Night only";
        } else if (haven != null) {
            name = Component.m_237115_("region.ssriftbound." + haven.id().m_135815_()).getString();
            rank = "Safe haven";
        } else if (g.target().equals(CinderRegion.INSTANCE.id())) {
            name = "Cinder Reliquary"; rank = "Opens on a cycle";
        } else if (g.target().equals(GateCourt.ID)) {
            name = "The Gate Court";
        } else {
            name = "The Pale Steppe"; rank = "Way out";
        }
        // Cut to 15 characters so the name fits on one sign line; rank can stay empty, and
        // writeSign then leaves line 3 blank.
        return new String[]{name.length() > 15 ? name.substring(0, 15) : name, rank};
    }

    /** Labels a standing sign with where its gate leads. Shared by worldgen and live dressing. */
    private static void writeSign(ServerLevel level, BlockPos pos, Waygate g) {
        BlockEntity be = level.m_7702_(pos);
        if (be instanceof SignBlockEntity sign) {
            String[] lines = signLines(g);
            SignText text = new SignText();
            text = text.m_276913_(0, Component.m_237113_("[Gate]"));
            text = text.m_276913_(1, Component.m_237113_(lines[0]));
            if (!lines[1].isEmpty()) text = text.m_276913_(2, Component.m_237113_(lines[1]));
            sign.m_276956_(text, true);
            sign.m_6596_();
            // Flag 3 sends the block update to clients so the new text shows without a reload.
            level.m_7260_(pos, sign.m_58900_(), sign.m_58900_(), 3);
        }
    }

    /** A sign beside the gate, naming where it leads to. */
    private void sign(Clip clip, Waygate g) {
        int x = g.portal().m_123341_() + 4, z = g.portal().m_123343_() + 1;
        if (!clip.contains(x, z)) return;
        clip.set(x, 81, z, Blocks.f_50095_.m_49966_());
        writeSign(level, new BlockPos(x, 81, z), g);
    }

    /**
     * Dresses one gate directly in the live world: the lamp posts, the banners (only where
     * there is air) and the sign, the same pieces as {@link #decorate}.
     */
    public static void dressLive(ServerLevel level, Waygate g) {
        int gx = g.portal().m_123341_(), gy = g.portal().m_123342_(), gz = g.portal().m_123343_();
        // Loads the gate's chunk first so the block writes below land in the world.
        level.m_6325_(gx >> 4, gz >> 4);
        for (int side : new int[]{-1, 1}) {
            int x = gx + side * 7;
            BlockState[] post = {s(Blocks.f_50222_), s(Blocks.f_50609_),
                    s(Blocks.f_50609_), s(Blocks.f_50681_)};
            // Post is placed from the portal's own y upward, unlike decorate's fixed y81 to y84.
            for (int k = 0; k < post.length; k++) level.m_7731_(new BlockPos(x, gy + k, gz), post[k], 2);
            BlockPos bp = new BlockPos(gx + side * 3, gy, gz + 1);
            // Banners are placed only into air, so a block already there is never overwritten.
            if (level.m_8055_(bp).m_60795_()) level.m_7731_(bp, GateDress.banner(g.target().toString()), 2);
        }
        BlockPos sp = new BlockPos(gx + 4, gy, gz + 1);
        // Flag 3, not 2, because the sign must reach clients before writeSign labels it.
        level.m_7731_(sp, Blocks.f_50095_.m_49966_(), 3);
        writeSign(level, sp, g);
    }

    private void put(Clip clip, int x, int y, int z, BlockState state) {
        if (clip.contains(x, z)) clip.set(x, y, z, state);
    }

    private void lampPost(Clip clip, int x, int z) {
        put(clip, x, 81, z, s(Blocks.f_50222_));
        put(clip, x, 82, z, s(Blocks.f_50609_));
        put(clip, x, 83, z, s(Blocks.f_50609_));
        put(clip, x, 84, z, s(Blocks.f_50681_));
    }

}
