package com.talnolix.hope;

import com.talnolix.TalnoLix;
import com.talnolix.dream.DreamDimensions;
import com.talnolix.dream.isles.IslesLayout;
import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.RegionWorld;
import com.talnolix.dream.region.Regions;
import com.talnolix.kingdom.HopeMarks;
import com.talnolix.kingdom.KingdomOfHope;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Ruins of Hope on the Ivory isle and the Chronicle's pages on the plain isles.
 *
 * The ruins, the vaults, the shrine and the pages are built once per world as a player comes near,
 * and are protected from breaking and explosions. Reading every page of the Chronicle stirs Hope.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RuinsOfHope {

    /** The number of pages in the Chronicle. */
    public static final int PAGES = 8;

    private RuinsOfHope() {}

    public static final String TAG = "shadowslave_chronicle";
    static final String SITE = "ruins_of_hope";
    static final String STIRRED = "hope_stirred";

    private static final int PLACE_WITHIN = 64;
    private static final int FLAGS = 2; // notify clients, without neighbour updates

    static boolean isles(Region r) { return r == Regions.CHAINED_ISLES; }

    // --- geometry: the ruins around the Ivory isle's centre ---

    /** The shrine, 18 blocks north of the Ivory isle's centre. */
    public static BlockPos shrine() {
        return new BlockPos(IslesLayout.IVORY.x(), IslesLayout.IVORY.top() + 1, IslesLayout.IVORY.z() - 18);
    }

    /** The four vaults standing about the ruins. */
    public static List<BlockPos> vaults() {
        int x = IslesLayout.IVORY.x(), z = IslesLayout.IVORY.z(), y = IslesLayout.IVORY.top() + 1;
        return List.of(new BlockPos(x + 16, y, z - 6), new BlockPos(x - 16, y, z - 6),
                new BlockPos(x + 15, y, z + 12), new BlockPos(x - 15, y, z + 12));
    }

    /** The Chronicle's pages, one beside the centre of each of the first eight plain isles. */
    public static List<BlockPos> pageSpots() {
        List<BlockPos> out = new ArrayList<>();
        for (IslesLayout.Isle i : IslesLayout.ISLES) {
            // The isle list order decides which page each isle holds; fewer than eight plain isles
            // leaves fewer spots, and a page number never refers past them.
            if (i.kind() == IslesLayout.Kind.PLAIN && out.size() < PAGES)
                out.add(new BlockPos(i.x() + 2, i.top() + 1, i.z() + 2));
        }
        return out;
    }

    // --- the tick (dreamer ticks): build what is near, place pages, hold the shrine's light ---

    public static void tick(ServerPlayer sp, Region region) {
        if (!isles(region)) return;
        // The ruins are built only in the isles region; other regions return at once.
        ServerLevel level = sp.m_284548_();
        RegionWorld world = RegionWorld.get(level, region);
        BlockPos sh = shrine();

        // the ruins - built once, when a dreamer is near and the ground is loaded
        if (!world.siteBuilt(SITE) && near(sp, sh, PLACE_WITHIN)
                && ready(level, world, IslesLayout.IVORY.x(), IslesLayout.IVORY.z(), 24)) {
            buildRuins(level);
            world.markSite(SITE);
            TalnoLix.LOGGER.info("Shadow Slave: the ruins of Hope rose on the Ivory isle");
        }

        // Hope's marks for this player
        HopeMarks.present(sp, level);

        // the Chronicle's pages - one by one as each isle's interior is loaded
        List<BlockPos> spots = pageSpots();
        for (int i = 0; i < spots.size(); i++) {
            String site = "chronicle_page_" + (i + 1);
            BlockPos p = spots.get(i);
            // Each page is its own site, so the pages are placed independently, each once, as a
            // player comes within range.
            if (!world.siteBuilt(site) && near(sp, p, PLACE_WITHIN)
                    && ready(level, world, p.m_123341_(), p.m_123343_(), 3)) {
                placeLectern(level, p, i + 1);
                world.markSite(site);
            }
        }

        // once Hope has stirred or the kingdom is awake, the shrine glows and rings now and then
        if ((world.siteBuilt(STIRRED) || KingdomOfHope.awake(sp.f_8924_))
                && near(sp, sh, 48)) {
            level.m_8767_(ParticleTypes.f_123810_, sh.m_123341_() + 0.5, sh.m_123342_() + 4, sh.m_123343_() + 0.5,
                    8, 0.6, 1.2, 0.6, 0.02);
            level.m_8767_(ParticleTypes.f_175828_, sh.m_123341_() + 0.5, sh.m_123342_() + 3, sh.m_123343_() + 0.5,
                    4, 0.2, 0.4, 0.2, 0.0);
            // Rings during the first 40 ticks of every 200 (about two seconds in ten), playing
            // once per tick while the player stands within 48 blocks.
            if (sp.f_19797_ % 200 < 40)
                level.m_5594_(null, sh, SoundEvents.f_276532_, SoundSource.BLOCKS, 0.6f, 0.5f);
        }
    }

    private static boolean near(ServerPlayer sp, BlockPos p, int r) {
        double dx = p.m_123341_() + 0.5 - sp.m_20185_(), dz = p.m_123343_() + 0.5 - sp.m_20189_();
        return dx * dx + dz * dz <= (double) r * r;
    }

    /**
     * Checks the four corners of a square of half-side r plus its centre: each must be generated
     * by the region and loaded at y 64. Building before that would write into ungenerated terrain
     * that later generation could overwrite.
     */
    private static boolean ready(ServerLevel level, RegionWorld world, int x, int z, int r) {
        for (int[] c : new int[][]{{-r, -r}, {-r, r}, {r, -r}, {r, r}, {0, 0}}) {
            if (!world.isBuiltAt(x + c[0], z + c[1])
                    || !level.m_46749_(new BlockPos(x + c[0], 64, z + c[1]))) return false;
        }
        return true;
    }

    // --- build: the broken colonnade and the four vaults ---

    static void buildRuins(ServerLevel level) {
        int cx = IslesLayout.IVORY.x(), cz = IslesLayout.IVORY.z();
        RandomSource r = RandomSource.m_216335_(1079501041L);

        // the broken colonnade - a ring of twelve pillars of varied height;
        // the tallest keep a capital, some of the others have a fallen piece beside them
        for (int k = 0; k < 12; k++) {
            double a = k * Math.PI / 6.0;
            // Twelve pillars 30 degrees apart on a radius of 21; for example, k = 3 gives (cx, cz
            // + 21).
            int x = cx + (int) Math.round(Math.cos(a) * 21), z = cz + (int) Math.round(Math.sin(a) * 21);
            int y = top(level, x, z);
            if (y < 0) continue;
            // nextInt(7) yields 0-6, so the pillar stands 2-8 blocks; heights of 7 and 8 get a
            // capital, and only shorter pillars may get a fallen piece.
            int h = 2 + r.m_188503_(7); // 2-8 blocks standing
            for (int dy = 0; dy < h; dy++)
                level.m_7731_(new BlockPos(x, y + dy, z), Blocks.f_50283_.m_49966_(), FLAGS);
            if (h >= 7) {
                level.m_7731_(new BlockPos(x, y + h, z), Blocks.f_50282_.m_49966_(), FLAGS);
            } else if (r.m_188499_()) {
                // a fallen piece lying beside the pillar, its axis laid horizontal
                double fa = a + Math.PI / 2;
                for (int i = 1; i <= 3; i++) {
                    int fx = x + (int) Math.round(Math.cos(fa) * i), fz = z + (int) Math.round(Math.sin(fa) * i);
                    int fy = top(level, fx, fz);
                    if (fy >= 0) level.m_7731_(new BlockPos(fx, fy, fz),
                            Blocks.f_50283_.m_49966_()
                                    .m_61124_(RotatedPillarBlock.f_55923_,
                                            Math.abs(Math.cos(fa)) > 0.5 ? Direction.Axis.X : Direction.Axis.Z), FLAGS);
                }
            }
        }

        // the four vaults - 5x5x5 hollow shells
        for (BlockPos v : vaults()) {
            // The floor is never set below the layout height, even where the ground is lower.
            int y = Math.max(top(level, v.m_123341_(), v.m_123343_()), v.m_123342_());
            for (int dx = -2; dx <= 2; dx++)
                for (int dz = -2; dz <= 2; dz++)
                    for (int dy = -1; dy <= 3; dy++) {
                        boolean shell = Math.abs(dx) == 2 || Math.abs(dz) == 2 || dy == -1 || dy == 3;
                        level.m_7731_(new BlockPos(v.m_123341_() + dx, y + dy, v.m_123343_() + dz),
                                shell ? Blocks.f_50714_.m_49966_() : Blocks.f_50016_.m_49966_(), FLAGS);
                    }
            // the doorway faces the ruins' centre, with a block set above it
            int face = v.m_123341_() > cx ? -2 : 2;
            for (int dz = -1; dz <= 1; dz++)
                for (int dy = 0; dy <= 1; dy++)
                    level.m_7731_(new BlockPos(v.m_123341_() + face, y + dy, v.m_123343_() + dz),
                            Blocks.f_220863_.m_49966_(), FLAGS);
            level.m_7731_(new BlockPos(v.m_123341_() + face, y + 2, v.m_123343_()), Blocks.f_50282_.m_49966_(), FLAGS);
        }

        buildShrine(level);
    }

    /**
     * The Shrine of Hope - a dais with a two-storey glass pillar at its heart, gold between and
     * above the storeys, and four corner pillars around it.
     */
    static void buildShrine(ServerLevel level) {
        BlockPos s = shrine();
        // Same rule as the vaults: the dais is never below the layout height.
        int y = Math.max(top(level, s.m_123341_(), s.m_123343_()), s.m_123342_());
        BlockState dais = Blocks.f_50281_.m_49966_();
        BlockState gold = Blocks.f_50074_.m_49966_(), glass = Blocks.f_152498_.m_49966_();
        // the 7x7 dais with its rim, and the space above it cleared
        for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
            level.m_7731_(new BlockPos(s.m_123341_() + dx, y - 1, s.m_123343_() + dz),
                    Math.abs(dx) == 3 || Math.abs(dz) == 3 ? Blocks.f_50714_.m_49966_() : dais, FLAGS);
            for (int dy = 0; dy <= 8; dy++)
                level.m_7731_(new BlockPos(s.m_123341_() + dx, y + dy, s.m_123343_() + dz),
                        Blocks.f_50016_.m_49966_(), FLAGS);
        }
        // lower storey: a 3-wide glass shell around a filled core, one block wide at its top
        for (int dy = 0; dy <= 2; dy++) {
            int r = dy == 2 ? 0 : 1;
            for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                // r == 0 makes the single top block glass too.
                boolean shell = Math.abs(dx) == r || Math.abs(dz) == r || r == 0;
                level.m_7731_(new BlockPos(s.m_123341_() + dx, y + dy, s.m_123343_() + dz),
                        shell ? glass : Blocks.f_49992_.m_49966_(), FLAGS);
            }
        }
        // a gold block, then the upper storey (a glass ring on a single glass block)
        level.m_7731_(new BlockPos(s.m_123341_(), y + 3, s.m_123343_()), gold, FLAGS);
        for (int dy = 4; dy <= 6; dy++) {
            int r = dy == 4 ? 0 : 1;
            for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                if (dx == 1 && dy == 5) continue; // an opening in the east side of the middle course
                boolean shell = Math.abs(dx) == r || Math.abs(dz) == r || r == 0;
                if (shell) level.m_7731_(new BlockPos(s.m_123341_() + dx, y + dy, s.m_123343_() + dz), glass, FLAGS);
            }
        }
        // a gold block on top
        level.m_7731_(new BlockPos(s.m_123341_(), y + 7, s.m_123343_()), gold, FLAGS);
        // the four corner pillars
        for (int[] c : new int[][]{{-2, -2}, {2, -2}, {-2, 2}, {2, 2}})
            for (int dy = 0; dy <= 6; dy++)
                level.m_7731_(new BlockPos(s.m_123341_() + c[0], y + dy, s.m_123343_() + c[1]),
                        Blocks.f_50283_.m_49966_(), FLAGS);
        // a few blocks at the foot, on the south-east side
        for (int[] d : new int[][]{{2, 0}, {2, 1}, {1, 2}, {3, 1}})
            level.m_7731_(new BlockPos(s.m_123341_() + d[0], y, s.m_123343_() + d[1]), Blocks.f_49992_.m_49966_(), FLAGS);
    }

    private static int top(ServerLevel level, int x, int z) {
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // A column whose top is at or below 64 counts as having no ground and yields -1; callers
        // either skip the spot or fall back to the layout's own height.
        return y <= 64 ? -1 : y;
    }

    // --- a Chronicle page: a lectern on a stone base ---

    static void placeLectern(ServerLevel level, BlockPos spot, int page) {
        int y = top(level, spot.m_123341_(), spot.m_123343_());
        // With no ground above 64, the lectern goes at the layout height.
        if (y < 0) y = spot.m_123342_();
        BlockPos p = new BlockPos(spot.m_123341_(), y, spot.m_123343_());
        level.m_7731_(p.m_7495_(), Blocks.f_50714_.m_49966_(), FLAGS);
        level.m_7731_(p, Blocks.f_50624_.m_49966_().m_61124_(LecternBlock.f_54465_, Direction.SOUTH), FLAGS);
        // a post to the east, with another block on top of it
        level.m_7731_(p.m_122029_(), Blocks.f_50283_.m_49966_(), FLAGS);
        level.m_7731_(p.m_122029_().m_7494_(), Blocks.f_50682_.m_49966_(), FLAGS);
    }

    /** WHICH page - 0 if not a Chronicle page at all. */
    static int pageAt(ServerLevel level, BlockPos pos) {
        // Only a lectern counts, and only x and z are matched against the spots, since the
        // lectern's height follows the terrain in placeLectern.
        if (!level.m_8055_(pos).m_60713_(Blocks.f_50624_)) return 0;
        List<BlockPos> spots = pageSpots();
        for (int i = 0; i < spots.size(); i++) {
            BlockPos s = spots.get(i);
            if (s.m_123341_() == pos.m_123341_() && s.m_123343_() == pos.m_123343_()) return i + 1;
        }
        return 0;
    }

    // --- the record: which pages a soul has turned (persists + clones) ---

    public static int pagesRead(ServerPlayer sp) {
        CompoundTag t = record(sp);
        int n = 0;
        for (int i = 1; i <= PAGES; i++) if (t.m_128471_("page_" + i)) n++;
        return n;
    }

    /**
     * The record sits under the PlayerPersisted compound of the persistent data, so it persists
     * and carries over when the player is cloned. Missing compounds are created on first access,
     * so this never returns an absent tag.
     */
    static CompoundTag record(ServerPlayer sp) {
        CompoundTag root = sp.getPersistentData();
        if (!root.m_128441_("PlayerPersisted")) root.m_128365_("PlayerPersisted", new CompoundTag());
        CompoundTag p = root.m_128469_("PlayerPersisted");
        if (!p.m_128441_(TAG)) p.m_128365_(TAG, new CompoundTag());
        return p.m_128469_(TAG);
    }

    static void read(ServerPlayer sp, int page) {
        CompoundTag t = record(sp);
        // A page read again still shows its text, but only a first reading plays the sound, shows
        // progress and can complete the Chronicle.
        boolean fresh = !t.m_128471_("page_" + page);
        t.m_128379_("page_" + page, true);
        sp.m_213846_(Component.m_237110_("chronicle.shadowslave.page.title", page, PAGES)
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        sp.m_213846_(Component.m_237115_("chronicle.shadowslave.page." + page)
                .m_130940_(ChatFormatting.ITALIC));
        if (!fresh) return;
        sp.m_6330_(SoundEvents.f_11713_, SoundSource.PLAYERS, 1f, 0.8f);
        // Counted after the flag is set, so the eighth fresh page yields 8 and passes the check
        // below.
        int read = pagesRead(sp);
        sp.m_213846_(Component.m_237110_("chronicle.shadowslave.progress", read, PAGES)
                .m_130940_(ChatFormatting.GRAY));
        if (read < PAGES) return;

        // the whole Chronicle read - Hope stirs, once for the whole world
        ServerLevel dream = sp.f_8924_.m_129880_(DreamDimensions.DREAM_REALM);
        // With no dream level loaded, the player's record still keeps the page, but the world is
        // not stirred.
        if (dream == null) return;
        RegionWorld world = RegionWorld.get(dream, Regions.CHAINED_ISLES);
        sp.m_213846_(Component.m_237115_("chronicle.shadowslave.complete")
                .m_130940_(ChatFormatting.GOLD));
        // The stirring is marked per world, not per player: only the first soul to finish
        // announces it to every player; later finishers see only the completion line.
        if (!world.siteBuilt(STIRRED)) {
            world.markSite(STIRRED);
            Component msg = Component.m_237110_("chronicle.shadowslave.stirred", sp.m_5446_())
                    .m_130940_(ChatFormatting.LIGHT_PURPLE);
            for (ServerPlayer p : sp.f_8924_.m_6846_().m_11314_()) p.m_213846_(msg);
            dream.m_5594_(null, shrine(), SoundEvents.f_11736_, SoundSource.BLOCKS, 3f, 0.5f);
            TalnoLix.LOGGER.info("Shadow Slave: {} read the whole Chronicle of Hope; the Hourglass stirs",
                    sp.m_36316_().getName());
        }
    }

    public static boolean stirred(ServerLevel dream) {
        return RegionWorld.get(dream, Regions.CHAINED_ISLES).siteBuilt(STIRRED);
    }

    // --- events: reading, protection ---

    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)
                || sp.m_9236_().m_46472_() != DreamDimensions.DREAM_REALM) return;
        int page = pageAt(sp.m_284548_(), event.getPos());
        if (page == 0) {
            // the shrine - main hand only
            if (isShrine(event.getPos())) {
                // Any use on the shrine's footprint is cancelled, including off-hand use, so its
                // blocks cannot be used or built on.
                event.setCanceled(true);
                if (event.getHand() == InteractionHand.MAIN_HAND
                        && !KingdomOfHope.useShrine(sp)) {
                    // the shrine did not answer - tell whether Hope has stirred
                    sp.m_213846_(Component.m_237115_(stirred(sp.m_284548_())
                            ? "chronicle.shadowslave.shrine_stirring"
                            : "chronicle.shadowslave.shrine_silent").m_130940_(ChatFormatting.GRAY));
                }
            }
            return;
        }

        // Cancelled for both hands so the off-hand use opens nothing either; only the main hand
        // reads, so one click reads a page once, not twice.
        event.setCanceled(true); // a page is READ (main hand only - no doubled reading)
        if (event.getHand() == InteractionHand.MAIN_HAND) read(sp, page);
    }

    /**
     * The shrine box is the 7x7 dais (±3 on x and z), from 3 below the layout height to 12 above
     * it. It reaches past the 8-high cleared space, since the real floor may be raised above the
     * layout height.
     */
    static boolean isShrine(BlockPos p) {
        BlockPos s = shrine();
        return Math.abs(p.m_123341_() - s.m_123341_()) <= 3 && Math.abs(p.m_123343_() - s.m_123343_()) <= 3
                && p.m_123342_() >= s.m_123342_() - 3 && p.m_123342_() <= s.m_123342_() + 12;
    }

    /** Protected: the shrine, the vaults, and the column around each page's lectern. */
    static boolean protectedPos(ServerLevel level, BlockPos p) {
        if (isShrine(p)) return true;
        for (BlockPos v : vaults()) {
            // The vault box reaches up to 8 above the layout height to cover a vault raised onto
            // higher ground; this does not depend on where the vault was really built.
            if (Math.abs(p.m_123341_() - v.m_123341_()) <= 2 && Math.abs(p.m_123343_() - v.m_123343_()) <= 2
                    && p.m_123342_() >= v.m_123342_() - 3 && p.m_123342_() <= v.m_123342_() + 8) return true;
        }
        for (BlockPos s : pageSpots()) {
            // Covers the lectern's column and the post to its east, plus the block to its west,
            // within 12 blocks up or down of the spot's layout height.
            if (Math.abs(p.m_123341_() - s.m_123341_()) <= 1 && p.m_123343_() == s.m_123343_()
                    && Math.abs(p.m_123342_() - s.m_123342_()) <= 12) return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.m_46472_() != DreamDimensions.DREAM_REALM) return;
        // Creative-mode players may break protected blocks.
        if (event.getPlayer().m_7500_()) return;
        if (protectedPos(level, event.getPos())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onExplode(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.m_46472_() != DreamDimensions.DREAM_REALM) return;
        // Protected blocks are left out of the explosion's list of blocks to destroy; the rest of
        // the blast goes ahead.
        event.getAffectedBlocks().removeIf(p -> protectedPos(level, p));
    }
}
