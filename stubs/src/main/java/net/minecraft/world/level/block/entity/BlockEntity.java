// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

// Data kept at one block position: its type, level, position, state and what it saves to a tag.
public class BlockEntity {
    private final BlockEntityType<?> type;
    protected Level f_58857_; // level
    protected final BlockPos f_58858_; // worldPosition
    protected boolean f_58859_; // remove
    private BlockState blockState;
    private CompoundTag persistentData;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { this.type = type; this.f_58858_ = pos.m_7949_(); this.blockState = state; }

    public Level m_58904_() { return f_58857_; } // getLevel
    public void m_142339_(Level level) { f_58857_ = level; } // setLevel
    public BlockPos m_58899_() { return f_58858_; } // getBlockPos
    public BlockState m_58900_() { return blockState; } // getBlockState
    public void m_155250_(BlockState state) { blockState = state; } // setBlockState
    public void m_6596_() { } // setChanged: the level's save at the server's stop writes every block entity, so nothing to mark
    public void m_7651_() { f_58859_ = true; } // setRemoved
    public void m_6339_() { f_58859_ = false; } // clearRemoved

    protected void m_183515_(CompoundTag tag) { if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_()); } // saveAdditional
    public void m_142466_(CompoundTag tag) { if (tag.m_128425_("ForgeData", 10)) persistentData = tag.m_128469_("ForgeData"); } // load
    public CompoundTag m_187480_() { CompoundTag tag = new CompoundTag(); m_183515_(tag); return tag; } // saveWithoutMetadata
    public CompoundTag m_187482_() { // saveWithFullMetadata: its own save, its type id and position
        CompoundTag tag = m_187480_();
        tag.m_128359_("id", String.valueOf(net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.m_7981_(type)));
        tag.m_128405_("x", f_58858_.m_123341_()); tag.m_128405_("y", f_58858_.m_123342_()); tag.m_128405_("z", f_58858_.m_123343_());
        return tag;
    }
    // loadStatic: a new block entity of the type the tag names, at the position, loaded from the tag; null for an unknown type.
    @javax.annotation.Nullable public static BlockEntity m_155241_(BlockPos pos, BlockState state, CompoundTag tag) {
        net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.m_135820_(tag.m_128461_("id"));
        BlockEntityType<?> type = id == null ? null : net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.m_7745_(id);
        // Unlike Minecraft, which logs and gives null, a throw from create or load escapes here.
        BlockEntity be = type == null ? null : type.m_155264_(pos, state);
        if (be != null) be.m_142466_(tag);
        return be;
    }
    // Forge: data other mods keep on the block entity, saved with it.
    public CompoundTag getPersistentData() { if (persistentData == null) persistentData = new CompoundTag(); return persistentData; }
}
