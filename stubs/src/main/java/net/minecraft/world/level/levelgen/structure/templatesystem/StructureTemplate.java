// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.*;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

// A saved box of blocks (states and block entity data), read from a level and placed back.
public class StructureTemplate {
    private record Info(BlockPos pos, BlockState state, @Nullable CompoundTag nbt) { }
    private final List<Info> blocks = new ArrayList<>();
    private Vec3i size = new Vec3i(0, 0, 0);


    // Copies every block of the box (air and fluids too) except the ignored block; entities are not kept.
    public void m_163802_(Level level, BlockPos origin, Vec3i size, boolean withEntities, @Nullable Block toIgnore) { // fillFromWorld
        // withEntities is ignored, whereas the game also saves entities; the game leaves the
        // template untouched if any size side is below 1, where this stub clears it.
        blocks.clear();
        this.size = size;
        for (int x = 0; x < size.m_123341_(); x++) for (int y = 0; y < size.m_123342_(); y++) for (int z = 0; z < size.m_123343_(); z++) {
            BlockPos at = origin.m_7918_(x, y, z);
            BlockState s = level.m_8055_(at);
            if (toIgnore != null && s.m_60713_(toIgnore)) continue;
            BlockEntity be = level.m_7702_(at);
            blocks.add(new Info(new BlockPos(x, y, z), s, be == null ? null : be.m_187480_()));
        }
    }

    // Sets each saved block at pos + its offset and loads saved block entity data into the new block entity.
    public boolean m_230328_(ServerLevelAccessor level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings, RandomSource random, int flags) { // placeInWorld
        // pivot, settings and random are unused; the game rotates and mirrors about pivot, runs
        // processors and clips to bounds.
        if (blocks.isEmpty()) return false;
        for (Info i : blocks) {
            BlockPos at = pos.m_121955_(i.pos);
            level.m_7731_(at, i.state, flags);
            if (i.nbt != null) { BlockEntity be = level.m_7702_(at); if (be != null) be.m_142466_(i.nbt); }
        }
        return true;
    }

    /**
     * The game also writes a DataVersion entry; this stub does not.
     */
    public CompoundTag m_74618_(CompoundTag tag) { // save
        List<BlockState> palette = new ArrayList<>();
        Map<BlockState, Integer> index = new HashMap<>();
        ListTag list = new ListTag();
        for (Info i : blocks) {
            Integer id = index.get(i.state);
            if (id == null) { id = palette.size(); palette.add(i.state); index.put(i.state, id); }
            CompoundTag b = new CompoundTag();
            b.m_128365_("pos", ints(i.pos.m_123341_(), i.pos.m_123342_(), i.pos.m_123343_()));
            b.m_128405_("state", id);
            if (i.nbt != null) b.m_128365_("nbt", i.nbt);
            list.add(b);
        }
        ListTag pal = new ListTag();
        for (BlockState s : palette) pal.add(writeState(s));
        tag.m_128365_("palette", pal);
        tag.m_128365_("blocks", list);
        tag.m_128365_("entities", new ListTag());
        tag.m_128365_("size", ints(size.m_123341_(), size.m_123342_(), size.m_123343_()));
        return tag;
    }

    /**
     * The game's load also takes a block lookup, reads a "palettes" list when present and restores
     * entities; here only "palette" is read and entities are ignored.
     */
    public void m_248008_(CompoundTag tag) { // load
        blocks.clear();
        ListTag s = tag.m_128437_("size", 3);
        size = s.size() == 3 ? new Vec3i(s.m_128763_(0), s.m_128763_(1), s.m_128763_(2)) : new Vec3i(0, 0, 0);
        List<BlockState> palette = new ArrayList<>();
        for (Tag t : tag.m_128437_("palette", 10)) palette.add(readState((CompoundTag) t));
        for (Tag t : tag.m_128437_("blocks", 10)) {
            CompoundTag b = (CompoundTag) t;
            ListTag p = b.m_128437_("pos", 3);
            int id = b.m_128451_("state");
            BlockState st = id >= 0 && id < palette.size() ? palette.get(id) : Blocks.f_50016_.m_49966_();
            blocks.add(new Info(new BlockPos(p.m_128763_(0), p.m_128763_(1), p.m_128763_(2)), st, b.m_128441_("nbt") ? b.m_128469_("nbt") : null));
        }
    }

    private static ListTag ints(int... values) { ListTag l = new ListTag(); for (int v : values) l.add(IntTag.m_128679_(v)); return l; }
    private static CompoundTag writeState(BlockState s) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("Name", String.valueOf(BuiltInRegistries.BLOCK.m_7981_(s.m_60734_())));
        if (!s.m_61148_().isEmpty()) {
            CompoundTag props = new CompoundTag();
            s.m_61148_().forEach((p, v) -> props.m_128359_(p.m_61708_(), name(p, v)));
            t.m_128365_("Properties", props);
        }
        return t;
    }
    @SuppressWarnings("unchecked") private static <T extends Comparable<T>> String name(Property<T> p, Comparable<?> v) { return p.m_6940_((T) v); }
    private static BlockState readState(CompoundTag t) {
        Block block = BuiltInRegistries.BLOCK.m_7745_(new ResourceLocation(t.m_128461_("Name")));
        if (block == null) return Blocks.f_50016_.m_49966_();
        BlockState s = block.m_49966_();
        CompoundTag props = t.m_128469_("Properties");
        for (Property<?> p : block.m_49965_().m_61092_()) if (props.m_128441_(p.m_61708_())) s = with(s, p, props.m_128461_(p.m_61708_()));
        return s;
    }
    private static <T extends Comparable<T>> BlockState with(BlockState s, Property<T> p, String value) { return p.m_6215_(value).map(v -> s.m_61124_(p, v)).orElse(s); }
}
