package com.talnolix.kingdom;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Marks the kingdom leaves on the Chained Isles.
 *
 * <ul>
 *   <li>Once the bell mark is set, the Bell of Hope is raised in the shrine ruin.</li>
 *   <li>Once the tower warden is slain, the first vault of Hope opens.</li>
 *   <li>Chests buried beneath the kingdom's villages are carried over and
 *       surface on a plain Isle when a player comes near their spot.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HopeMarks {

    private HopeMarks() {
    }

    /** Raises the marks near the player and surfaces any carried chest within 64 blocks. */
    public static void present(net.minecraft.server.level.ServerPlayer sp, net.minecraft.server.level.ServerLevel dream) {
        // The player's own server is the one whose saved data holds the kingdom marks and the
        // carried-chest store.
        net.minecraft.server.MinecraftServer server = sp.f_8924_;
        com.talnolix.dream.region.RegionWorld world =
                com.talnolix.dream.region.RegionWorld.get(dream,
                        com.talnolix.dream.region.Regions.CHAINED_ISLES);
        BlockPos sh = com.talnolix.hope.RuinsOfHope.shrine();
        // 1. The bell rises in the shrine ruin once the bell mark is set.
        boolean ruins = world.siteBuilt("ruins_of_hope");
        // Steps 1 and 2 only run while the ruin exists and the player stands within 64 blocks of
        // the shrine, so each player near it can trigger them, but the site marks keep each from
        // happening twice.
        if (ruins && near(sp, sh, 64)) {
            if (KingdomOfHope.marked(server, "bell") && !world.siteBuilt("hope_bell")) {
                bell(dream, sh);
                // The site is marked after placing, so a later call skips the bell even though its
                // blocks stay in the world.
                world.markSite("hope_bell");
            }
            // 2. The first vault opens once the tower warden is slain.
            if (KingdomOfHope.marked(server, "slain_tower_warden") && !world.siteBuilt("vault_open_0")) {
                openVault(dream, com.talnolix.hope.RuinsOfHope.vaults().get(0));
                world.markSite("vault_open_0");
                sp.m_213846_(Component.m_237115_("kingdom.shadowslave.vault_open")
                        .m_130940_(ChatFormatting.GOLD));
            }
            // The risen bell tolls at the start of each day.
            if (world.siteBuilt("hope_bell")) {
                // Time of day wraps every 24000 ticks; the first 40 ticks of each wrap count as
                // the day's start.
                long day = dream.m_46468_() % 24000L;
                // The player's tick count limits the toll to two ticks in every 40, so each nearby
                // player rings it at most twice in that window.
                if (day < 40 && sp.f_19797_ % 40 < 2) {
                    dream.m_5594_(null, sh.m_122013_(7), SoundEvents.f_11699_,
                            SoundSource.BLOCKS, 3.0F, 0.7F);
                }
            }
        }
        // 3. Carried chests surface near the player.
        Store s = Store.get(server);
        // An explicit iterator is needed so surfaced records can be removed while looping without
        // a concurrent modification error.
        for (java.util.Iterator<net.minecraft.nbt.CompoundTag> it = s.pending.iterator(); it.hasNext(); ) {
            net.minecraft.nbt.CompoundTag saved = it.next();
            BlockPos spot = BlockPos.m_122022_(saved.m_128454_("spot"));
            // A record stays pending until some player comes within 64 blocks of its spot, even if
            // its owner is offline.
            if (!near(sp, spot, 64)) continue;
            // Only once the ground around the spot is built and loaded.
            if (!ready(dream, world, spot.m_123341_(), spot.m_123343_())) continue;
            // Surfacing happens before removal; once removed and marked dirty, the record is gone
            // for good, so a chest only ever surfaces once.
            surface(dream, spot, saved.m_128437_("items", 10));
            it.remove();
            // The surfaced count feeds spot numbering, so it must only ever grow: carryBuried uses
            // surfaced plus pending size as the next index.
            s.surfaced++;
            s.m_77762_();
            // An owner not online gets no message; the chest still surfaces.
            net.minecraft.server.level.ServerPlayer owner = saved.m_128403_("owner")
                    ? server.m_6846_().m_11259_(saved.m_128342_("owner")) : null;
            if (owner != null) {
                owner.m_213846_(Component.m_237110_("kingdom.shadowslave.chest_surfaced",
                        spot.m_123341_(), spot.m_123343_()).m_130940_(ChatFormatting.GOLD));
            }
        }
    }

    private static boolean near(net.minecraft.server.level.ServerPlayer sp, BlockPos p, int r) {
        // Distance is measured from the block centre on x and z only, so height never matters.
        double dx = p.m_123341_() + 0.5 - sp.m_20185_(), dz = p.m_123343_() + 0.5 - sp.m_20189_();
        // Squared comparison avoids a square root; for r 64 the bound is 4096.
        return dx * dx + dz * dz <= r * r;
    }

    /** The region is built and the chunks are loaded at three sample points
     * around the spot. */
    private static boolean ready(net.minecraft.server.level.ServerLevel dream,
                                 com.talnolix.dream.region.RegionWorld world, int x, int z) {
        // Two corners 3 blocks off on both axes and the centre itself must all be built and
        // loaded; any one failing delays surfacing to a later call.
        for (int[] o : new int[][]{{-3, -3}, {3, 3}, {0, 0}}) {
            if (!world.isBuiltAt(x + o[0], z + o[1]) || !dream.m_46749_(new BlockPos(x + o[0], 64, z + o[1])))
                return false;
        }
        return true;
    }

    /** The Bell of Hope in the shrine ruin: two posts, a crossbeam and a hanging bell. */
    static void bell(net.minecraft.server.level.ServerLevel dream, BlockPos sh) {
        BlockPos base = sh.m_122013_(7);
        // The frame stands on whichever is higher, the shrine's own height or the ground top, so
        // it is never sunk below the shrine.
        int y = Math.max(sh.m_123342_(), dream.m_6924_(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                base.m_123341_(), base.m_123343_()));
        // Posts run from y to y+3 on either side of the bell column.
        for (int dy = 0; dy <= 3; dy++) {
            dream.m_7731_(new BlockPos(base.m_123341_() - 1, y + dy, base.m_123343_()),
                    net.minecraft.world.level.block.Blocks.f_50283_.m_49966_(), FLAGS);
            dream.m_7731_(new BlockPos(base.m_123341_() + 1, y + dy, base.m_123343_()),
                    net.minecraft.world.level.block.Blocks.f_50283_.m_49966_(), FLAGS);
        }
        for (int dx = -1; dx <= 1; dx++) {
            dream.m_7731_(new BlockPos(base.m_123341_() + dx, y + 4, base.m_123343_()),
                    net.minecraft.world.level.block.Blocks.f_50282_.m_49966_(), FLAGS);
        }
        // The bell hangs at y+3 under the crossbeam at y+4, so it needs the ceiling attachment.
        dream.m_7731_(new BlockPos(base.m_123341_(), y + 3, base.m_123343_()),
                net.minecraft.world.level.block.Blocks.f_50680_.m_49966_()
                        .m_61124_(net.minecraft.world.level.block.state.properties.BlockStateProperties
                                .f_61377_, net.minecraft.world.level.block.state.properties.BellAttachType.CEILING),
                FLAGS);
        dream.m_5594_(null, base, SoundEvents.f_11699_,
                SoundSource.BLOCKS, 3.0F, 0.7F);
    }

    /** Clear the vault door from its opening and set out the vault's chest. */
    static void openVault(net.minecraft.server.level.ServerLevel dream, BlockPos v) {
        // The door sits on the side facing the Ivory isle's centre.
        int cx = com.talnolix.dream.isles.IslesLayout.IVORY.x();
        // The door is two blocks off the vault on x, toward the Ivory centre: a vault east of the
        // centre looks west, otherwise east, including when x equals the centre.
        int face = v.m_123341_() > cx ? -2 : 2;
        // Find the door's bottom.
        int y = v.m_123342_();
        // Searches from 2 below to 6 above the vault's height for the first door block; if none is
        // found y stays the vault's own height.
        for (int dy = -2; dy <= 6; dy++) {
            BlockPos c = new BlockPos(v.m_123341_() + face, y + dy, v.m_123343_());
            if (dream.m_8055_(c).m_60713_(net.minecraft.world.level.block.Blocks.f_220863_)) {
                y += dy;
                break;
            }
        }
        // Clear the door from the opening.
        for (int dz = -1; dz <= 1; dz++) {
            // Clears a 3-wide, 2-tall opening, removing only door blocks so the surrounding walls
            // stay.
            for (int dy = 0; dy <= 1; dy++) {
                BlockPos c = new BlockPos(v.m_123341_() + face, y + dy, v.m_123343_() + dz);
                if (dream.m_8055_(c).m_60713_(net.minecraft.world.level.block.Blocks.f_220863_)) {
                    dream.m_7731_(c, net.minecraft.world.level.block.Blocks.f_50016_
                                    .m_49966_(), FLAGS);
                }
            }
        }
        // A chest stocked with the vault's loot, a lantern on top.
        BlockPos chest = new BlockPos(v.m_123341_(), y, v.m_123343_());
        dream.m_7731_(chest, net.minecraft.world.level.block.Blocks.f_50087_.m_49966_(), FLAGS);
        // If no chest entity exists at the spot the loot is skipped, but the lantern and sound
        // still follow.
        if (dream.m_7702_(chest) instanceof net.minecraft.world.level.block.entity.ChestBlockEntity c) {
            c.m_6836_(0, new net.minecraft.world.item.ItemStack(
                    com.talnolix.registry.ModItems.IVORY_SHARD.get(), 12));
            c.m_6836_(1, new net.minecraft.world.item.ItemStack(
                    com.talnolix.registry.ModItems.HOPE_CHAIN_LINK.get(), 4));
            c.m_6836_(2, new net.minecraft.world.item.ItemStack(
                    com.talnolix.registry.ModItems.FALLEN_SOUL_SHARD.get(), 6));
            c.m_6836_(3, new net.minecraft.world.item.ItemStack(
                    com.talnolix.registry.ModItems.FALLEN_SOUL_CRYSTAL.get(), 2));
            c.m_6836_(4, new net.minecraft.world.item.ItemStack(
                    net.minecraft.world.item.Items.f_42417_, 16));
        }
        // The lantern sits directly on top of the chest.
        dream.m_7731_(chest.m_7494_(), net.minecraft.world.level.block.Blocks.f_50682_.m_49966_(), FLAGS);
        dream.m_5594_(null, chest, SoundEvents.f_12056_, SoundSource.BLOCKS, 2.0F, 0.5F);
        com.talnolix.TalnoLix.LOGGER.info(
                "Shadow Slave: the first vault of Hope opened at {}", chest);
    }

    // ==================================================================
    //  Buried chests carried to the Isles
    // ==================================================================

    static final int FLAGS = 2;

    /**
     * World-wide saved data for chests waiting to surface; stored on the overworld's data storage
     * so it is shared across dimensions.
     */
    static final class Store extends net.minecraft.world.level.saveddata.SavedData {
        /** {spot packed, items list, owner uuid} */
        final java.util.List<net.minecraft.nbt.CompoundTag> pending = new java.util.ArrayList<>();
        int surfaced;

        static Store get(net.minecraft.server.MinecraftServer server) {
            return server.m_129783_().m_8895_().m_164861_(Store::load, Store::new, "shadowslave_hope_marks");
        }

        private static Store load(net.minecraft.nbt.CompoundTag tag) {
            Store s = new Store();
            for (net.minecraft.nbt.Tag t : tag.m_128437_("pending", 10)) {
                // Records are taken as-is from the list of compound tags; any other tag type is
                // not read, as the list is read with type 10.
                s.pending.add((net.minecraft.nbt.CompoundTag) t);
            }
            s.surfaced = tag.m_128451_("surfaced");
            return s;
        }

        @Override
        public net.minecraft.nbt.CompoundTag m_7176_(net.minecraft.nbt.CompoundTag tag) {
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            // The live records are added to the list directly, not copied.
            list.addAll(pending);
            tag.m_128365_("pending", list);
            tag.m_128405_("surfaced", surfaced);
            return tag;
        }
    }

    /** A chest placed below y 0 near a kingdom village is recorded as buried by its player. */
    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)
                || !(event.getLevel() instanceof ServerLevel k)
                || k.m_46472_() != KingdomOfHope.DIMENSION) {
            return;
        }
        BlockPos p = event.getPos();
        // A chest counts only if it sits below y 0 and within the village area; other placements
        // are ignored.
        if (event.getPlacedBlock().m_60713_(Blocks.f_50087_) && p.m_123342_() < 0 && grounded(p)) {
            KingdomOfHope.Data d = KingdomOfHope.Data.get(sp.f_8924_);
            // Keyed by packed position, so a second chest placed at the same spot replaces the
            // earlier owner.
            d.buried.put(p.m_121878_(), sp.m_20148_());
            d.m_77762_();
            sp.m_213846_(Component.m_237115_("kingdom.shadowslave.chest_buried")
                    .m_130940_(ChatFormatting.GRAY));
        }
    }

    /** Carries the player's filled buried chests over to the Isles, where they
     * wait to surface; returns how many were carried. */
    public static int carryBuried(ServerPlayer sp) {
        ServerLevel k = KingdomOfHope.level(sp.f_8924_);
        if (k == null) {
            return 0;
        }
        KingdomOfHope.Data d = KingdomOfHope.Data.get(sp.f_8924_);
        Store s = Store.get(sp.f_8924_);
        int carried = 0;
        Iterator<Map.Entry<Long, UUID>> it = d.buried.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, UUID> en = it.next();
            // Only chests buried by this player are touched; other players' entries stay.
            if (!en.getValue().equals(sp.m_20148_())) {
                continue;
            }
            BlockPos p = BlockPos.m_122022_(en.getKey());
            BlockEntity be = k.m_7702_(p);
            if (be instanceof Container c) {
                ListTag items = new ListTag();
                for (int i = 0; i < c.m_6643_(); i++) {
                    ItemStack st = c.m_8020_(i);
                    if (!st.m_41619_()) {
                        items.add(st.m_41739_(new CompoundTag()));
                        // Slots are emptied as they are copied, so the items exist only in the
                        // record afterwards.
                        c.m_6836_(i, ItemStack.f_41583_);
                    }
                }
                // An empty chest stays buried.
                if (items.isEmpty()) {
                    // Leaves the entry in place, so the same chest can be carried on a later call
                    // once filled.
                    continue;
                }
                CompoundTag rec = new CompoundTag();
                // The index counts every chest ever carried, so each gets its own spot; the fourth
                // carried chest with none surfaced yet gets index 3.
                rec.m_128356_("spot", spot(s.surfaced + s.pending.size()).m_121878_());
                rec.m_128365_("items", items);
                rec.m_128362_("owner", sp.m_20148_());
                s.pending.add(rec);
                s.m_77762_();
                // Flag 3 also updates neighbours, unlike FLAGS.
                k.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
                it.remove();
                d.m_77762_();
                carried++;
                continue;
            }
            // The chest is gone: forget it.
            it.remove();
            d.m_77762_();
        }
        if (carried > 0) {
            sp.m_213846_(Component.m_237110_("kingdom.shadowslave.chest_carried", carried)
                    .m_130940_(ChatFormatting.GOLD));
        }
        return carried;
    }

    /** Within 50 blocks (on x and z) of either kingdom village. */
    static boolean grounded(BlockPos p) {
        for (BlockPos v : new BlockPos[]{
                com.talnolix.kingdom.KingdomBuilder.VILLAGE_A,
                com.talnolix.kingdom.KingdomBuilder.VILLAGE_B}) {
            if (Math.abs(p.m_123341_() - v.m_123341_()) <= 50 && Math.abs(p.m_123343_() - v.m_123343_()) <= 50) return true;
        }
        return false;
    }

    /** Deterministic spot for the N-th carried chest: cycles over the plain
     * Isles, off the Isle's centre, shifted west by 2 on each full round. */
    static BlockPos spot(int index) {
        java.util.List<com.talnolix.dream.isles.IslesLayout.Isle> plain = new java.util.ArrayList<>();
        for (com.talnolix.dream.isles.IslesLayout.Isle i : com.talnolix.dream.isles.IslesLayout.ISLES) {
            if (i.kind() == com.talnolix.dream.isles.IslesLayout.Kind.PLAIN) plain.add(i);
        }
        // Skip the first eight plain Isles when there are more.
        java.util.List<com.talnolix.dream.isles.IslesLayout.Isle> pool =
                plain.size() > 8 ? plain.subList(8, plain.size()) : plain;
        com.talnolix.dream.isles.IslesLayout.Isle isle = pool.get(index % pool.size());
        int ring = index / pool.size();
        // With a pool of 2, index 5 lands on the second Isle, ring 2, so 3 + 4 = 7 blocks west of
        // its centre and 3 north.
        return new BlockPos(isle.x() - 3 - ring * 2, isle.top() + 1, isle.z() - 3);
    }

    /** Place a south-facing chest with the loot at the spot, and a lantern on
     * a block beside it. */
    static void surface(net.minecraft.server.level.ServerLevel level, BlockPos spot,
                        net.minecraft.nbt.ListTag items) {
        int y = level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                spot.m_123341_(), spot.m_123343_());
        // A height of 64 or lower is taken to mean no ground was read at this column.
        if (y <= 64) y = spot.m_123342_(); // no ground read here: use the spot's own height
        BlockPos p = new BlockPos(spot.m_123341_(), y, spot.m_123343_());
        level.m_7731_(p, net.minecraft.world.level.block.Blocks.f_50087_.m_49966_()
                .m_61124_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61374_,
                        net.minecraft.core.Direction.SOUTH), 3);
        if (level.m_7702_(p) instanceof net.minecraft.world.level.block.entity.ChestBlockEntity c) {
            // Items beyond the chest's slot count are dropped; records only hold as many as the
            // source container had.
            for (int i = 0; i < items.size() && i < c.m_6643_(); i++) {
                c.m_6836_(i, net.minecraft.world.item.ItemStack.m_41712_(items.m_128728_(i)));
            }
        }
        // The lantern stands on a block one east of the chest, lit state forced to false on its
        // hanging property.
        level.m_7731_(p.m_122029_(), net.minecraft.world.level.block.Blocks.f_50132_.m_49966_(), 3);
        level.m_7731_(p.m_122029_().m_7494_(), net.minecraft.world.level.block.Blocks.f_50682_.m_49966_()
                .m_61124_(net.minecraft.world.level.block.LanternBlock.f_153459_,
                        false), 3);
        com.talnolix.TalnoLix.LOGGER.info(
                "Shadow Slave: a chest from the past surfaced at {}", p);
    }
}
