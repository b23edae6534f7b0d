// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements net.minecraft.world.level.ItemLike {
    protected final StateDefinition<Block, BlockState> f_49792_; // stateDefinition
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        f_49792_ = builder.m_61101_(BlockState::new);
        m_49959_(f_49792_.m_61090_());
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { } // createBlockStateDefinition
    protected final void m_49959_(BlockState state) { defaultState = state; } // registerDefaultState
    public final BlockState m_49966_() { return defaultState; } // defaultBlockState
    public StateDefinition<Block, BlockState> m_49965_() { return f_49792_; } // getStateDefinition
    public BlockState m_5573_(BlockPlaceContext context) { return m_49966_(); } // getStateForPlacement
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) { } // animateTick

    // The item registered under this block's id (BlockItems share their block's id), or air.
    @Override public Item m_5456_() { // asItem
        ResourceLocation id = BuiltInRegistries.BLOCK.m_7981_(this);
        Item item = id == null ? null : BuiltInRegistries.ITEM.m_7745_(id);
        return item != null ? item : BuiltInRegistries.ITEM.m_7745_(new ResourceLocation("minecraft", "air"));
    }

    // Numeric ids of block states, handed out on first request.
    private static final java.util.List<BlockState> STATE_BY_ID = new java.util.ArrayList<>();
    private static final java.util.Map<BlockState, Integer> ID_BY_STATE = new java.util.HashMap<>();
    public static synchronized int m_49956_(BlockState state) { // getId
        if (state == null) return 0;
        return ID_BY_STATE.computeIfAbsent(state, s -> { STATE_BY_ID.add(s); return STATE_BY_ID.size() - 1; });
    }
    public static synchronized BlockState m_49803_(int id) { return id >= 0 && id < STATE_BY_ID.size() ? STATE_BY_ID.get(id) : Blocks.f_50016_.m_49966_(); } // stateById

    public static VoxelShape m_49796_(double x0, double y0, double z0, double x1, double y1, double z1) { // box, in sixteenths
        return Shapes.m_83048_(x0 / 16.0, y0 / 16.0, z0 / 16.0, x1 / 16.0, y1 / 16.0, z1 / 16.0);
    }
    // The state the neighbours would shape it into; the stand-in keeps no neighbour rules, so the state itself.
    public static BlockState m_49931_(BlockState state, LevelAccessor level, BlockPos pos) { return state; } // updateFromNeighbourShapes

    @Override public String toString() {
        ResourceLocation id = BuiltInRegistries.BLOCK.m_7981_(this);
        return "Block{" + (id == null ? getClass().getSimpleName() : id) + "}";
    }
}
