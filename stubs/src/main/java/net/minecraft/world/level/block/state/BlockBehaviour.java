// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties f_60439_; // properties

    protected BlockBehaviour(Properties properties) { this.f_60439_ = properties; }

    // Overridable behaviour, with the base game's plain defaults.
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.m_83144_(); } // getShape
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { // getCollisionShape
        return f_60439_.hasCollision ? m_5940_(state, level, pos, context) : Shapes.m_83040_();
    }
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) { // isPathfindable
        return switch (type) {
            case LAND -> !state.m_60838_(level, pos);
            // For WATER this reads the fluid of the state itself, whereas Minecraft reads the
            // level's fluid at pos.
            case WATER -> state.m_60819_().m_205070_(net.minecraft.tags.FluidTags.f_13131_);
            case AIR -> !state.m_60838_(level, pos);
        };
    }
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) { return InteractionResult.PASS; } // use
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) { } // entityInside
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) { // onRemove
        if (state.m_155947_() && !state.m_60713_(newState.m_60734_())) level.m_46747_(pos);
    }
    public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; } // getRenderShape
    // The block's loot table, <namespace>:blocks/<path>; none for a block registered with noLootTable.
    @javax.annotation.Nullable public net.minecraft.resources.ResourceLocation m_60589_() { // getLootTable
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.m_7981_((Block) this);
        // A block marked noLootTable gives null here, whereas Minecraft gives the id of its empty
        // loot table.
        return f_60439_.noLoot || id == null ? null : new net.minecraft.resources.ResourceLocation(id.m_135827_(), "blocks/" + id.m_135815_());
    }
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) { return true; } // canSurvive
    /**
     * Any state whose waterlogged property is true reports water here, whereas in Minecraft this
     * base method gives the empty fluid and only blocks that override it report water.
     */
    public FluidState m_5888_(BlockState state) { // getFluidState: water when waterlogged
        boolean wet = state.m_61138_(BlockStateProperties.f_61362_) && state.m_61143_(BlockStateProperties.f_61362_);
        return (wet ? Fluids.f_76193_ : Fluids.f_76191_).m_76145_();
    }
    // Whether the state fills its whole cube (the stand-in's answer for shape-derived questions).
    protected boolean isFullCube(BlockState state) { return f_60439_.hasCollision && !f_60439_.partial; }

    public static class Properties {
        MapColor mapColor; boolean hasCollision = true, canOcclude = true, requiresTool, noLoot, replaceable, air, liquid, partial;
        float destroyTime, explosionResistance;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        SoundType soundType; PushReaction pushReaction; NoteBlockInstrument instrument;

        public static Properties m_284310_() { return new Properties(); } // of
        public Properties m_284180_(MapColor color) { mapColor = color; return this; } // mapColor
        public Properties m_60913_(float destroy, float resistance) { destroyTime = destroy; explosionResistance = Math.max(0, resistance); return this; } // strength
        public Properties m_60978_(float strength) { return m_60913_(strength, strength); } // strength
        public Properties m_222994_() { noLoot = true; return this; } // noLootTable
        public Properties m_60918_(SoundType sound) { soundType = sound; return this; } // sound
        public Properties m_278166_(PushReaction reaction) { pushReaction = reaction; return this; } // pushReaction
        public Properties m_60910_() { hasCollision = false; canOcclude = false; return this; } // noCollission
        public Properties m_60955_() { canOcclude = false; return this; } // noOcclusion
        public Properties m_60953_(ToIntFunction<BlockState> light) { lightEmission = light; return this; } // lightLevel
        public Properties m_280658_(NoteBlockInstrument i) { instrument = i; return this; } // instrument
        public Properties m_60999_() { requiresTool = true; return this; } // requiresCorrectToolForDrops
        public Properties m_280170_() { replaceable = true; return this; } // replaceable
        public Properties m_278788_() { liquid = true; return this; } // liquid
        // Base-game blocks whose shape is smaller than a cube, or that are air.
        public Properties partial() { partial = true; return this; }
        public Properties air() { air = true; return this; }
    }

    public static abstract class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }
        private Properties props() { return f_61112_.f_60439_; }

        public Block m_60734_() { return f_61112_; } // getBlock
        public Block getBlock() { return m_60734_(); }
        public boolean m_60795_() { return props().air; } // isAir
        public boolean m_60713_(Block block) { return f_61112_ == block; } // is(Block)
        public boolean m_204336_(TagKey<Block> tag) { return tag.contains(f_61112_); } // is(TagKey)
        public boolean is(TagKey<Block> tag) { return m_204336_(tag); }
        public FluidState m_60819_() { return f_61112_.m_5888_(asState()); } // getFluidState
        public boolean m_155947_() { return f_61112_ instanceof EntityBlock; } // hasBlockEntity
        public boolean m_247087_() { return props().replaceable; } // canBeReplaced
        public boolean m_280296_() { return props().hasCollision && !props().liquid && !props().air; } // isSolid
        public boolean m_60815_() { return props().canOcclude; } // canOcclude
        public boolean m_60834_() { return props().requiresTool; } // requiresCorrectToolForDrops
        public boolean requiresCorrectToolForDrops() { return m_60834_(); }
        public int m_60791_() { return props().lightEmission.applyAsInt(asState()); } // getLightEmission
        public int getLightEmission(BlockGetter level, BlockPos pos) { return m_60791_(); }
        public float m_60800_(BlockGetter level, BlockPos pos) { return props().destroyTime; } // getDestroySpeed
        public float getExplosionResistance(BlockGetter level, BlockPos pos, net.minecraft.world.level.Explosion explosion) { return props().explosionResistance; }
        public VoxelShape m_60808_(BlockGetter level, BlockPos pos) { return f_61112_.m_5940_(asState(), level, pos, CollisionContext.m_82749_()); } // getShape
        public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return f_61112_.m_5939_(asState(), level, pos, CollisionContext.m_82749_()); } // getCollisionShape
        /**
         * This ignores level and pos and answers from Properties through isFullCube, whereas
         * Minecraft tests the actual collision shape.
         */
        public boolean m_60838_(BlockGetter level, BlockPos pos) { return f_61112_.isFullCube(asState()); } // isCollisionShapeFullBlock
        /**
         * Like the check above, this uses the Properties flags instead of the occlusion shape
         * Minecraft tests.
         */
        public boolean m_60804_(BlockGetter level, BlockPos pos) { return props().canOcclude && f_61112_.isFullCube(asState()); } // isSolidRender
        /**
         * The face is ignored here, so every side gets the same answer; Minecraft tests the shape
         * of that one face.
         */
        public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) { return f_61112_.isFullCube(asState()); } // isFaceSturdy
        public boolean m_60710_(LevelReader level, BlockPos pos) { return f_61112_.m_7898_(asState(), level, pos); } // canSurvive
        public void m_60682_(Level level, BlockPos pos, Entity entity) { f_61112_.m_7892_(asState(), level, pos, entity); } // entityInside
        // Share of the block broken per tick: tool speed over hardness, slowed fivefold without the right tool.
        public float m_60625_(Player player, BlockGetter level, BlockPos pos) { // getDestroyProgress
            float hardness = m_60800_(level, pos);
            if (hardness == -1.0F) return 0.0F;
            int divisor = player.m_36298_(asState()) ? 30 : 100;
            return player.getDigSpeed(asState(), pos) / hardness / divisor;
        }
        public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) { return m_60625_(player, level, pos); }
        protected abstract BlockState asState();
    }
}
