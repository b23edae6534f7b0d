// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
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
    // Forge: the experience breaking it gives (with the tool's Fortune and Silk Touch levels); none for a plain block.
    public int getExpDrop(BlockState state, LevelReader level, RandomSource random, BlockPos pos, int fortuneLevel, int silkTouchLevel) { return 0; }

    // A harvest's drops (dropResources): the block's loot table rolled with the block loot context (origin, state, its
    // block entity, the tool, the breaker), each stack popped at the block as an item entity.
    public static void dropResources(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity blockEntity, @Nullable Entity entity, ItemStack tool) {
        ResourceLocation table = state.m_60734_().m_60589_();
        if (!(level instanceof ServerLevel server) || table == null) return;
        Map<LootContextParam<?>, Object> params = new HashMap<>(Map.of(LootContextParams.f_81460_, Vec3.m_82512_(pos), LootContextParams.f_81461_, state, LootContextParams.f_81463_, tool));
        if (blockEntity != null) params.put(LootContextParams.f_81462_, blockEntity);
        if (entity != null) params.put(LootContextParams.f_81455_, entity);
        // Minecraft skips drops when the doTileDrops rule is off and calls spawnAfterBreak
        // afterwards; this stub does neither.
        for (ItemStack stack : server.m_7654_().lootTable(table).getRandomItems(server, server.m_213780_(), params)) {
            if (stack.m_41619_()) continue;
            RandomSource r = level.f_46441_;   // within a quarter block of the centre, lowered by half an item's height
            ItemEntity item = new ItemEntity(level, pos.m_123341_() + 0.25 + r.m_188500_() * 0.5, pos.m_123342_() + 0.125 + r.m_188500_() * 0.5,
                    pos.m_123343_() + 0.25 + r.m_188500_() * 0.5, stack);
            item.m_32060_();
            level.m_7967_(item);
        }
    }

    // The item registered under this block's id (BlockItems share their block's id), or air.
    @Override public Item m_5456_() { // asItem
        ResourceLocation id = BuiltInRegistries.BLOCK.m_7981_(this);
        // Minecraft maps blocks to their block items, so a wall banner or wall sign gives its
        // standing item; here only an item of the same id counts.
        Item item = id == null ? null : BuiltInRegistries.ITEM.m_7745_(id);
        return item != null ? item : BuiltInRegistries.ITEM.m_7745_(new ResourceLocation("minecraft", "air"));
    }

    // Numeric ids of block states, handed out on first request.
    private static final java.util.List<BlockState> STATE_BY_ID = new java.util.ArrayList<>();
    private static final java.util.Map<BlockState, Integer> ID_BY_STATE = new java.util.HashMap<>();
    public static synchronized int m_49956_(BlockState state) { // getId
        if (state == null) return 0;
        // Ids here follow the order of first requests, so null's 0 is whichever state came first;
        // Minecraft fixes ids at registration, with air at 0.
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
