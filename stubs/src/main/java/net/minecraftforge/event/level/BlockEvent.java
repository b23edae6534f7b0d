// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.PortalShape;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.eventbus.api.Cancelable;

public class BlockEvent extends net.minecraftforge.eventbus.api.Event {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;
    public BlockEvent(LevelAccessor level, BlockPos pos, BlockState state) { this.level = level; this.pos = pos; this.state = state; }
    public LevelAccessor getLevel() { return level; }
    public BlockPos getPos() { return pos; }
    public BlockState getState() { return state; }

    /** A player is about to break a block; cancelling keeps it. */
    @Cancelable
    public static class BreakEvent extends BlockEvent {
        private final Player player;
        private int exp;
        public BreakEvent(Level level, BlockPos pos, BlockState state, Player player) {
            super(level, pos, state);
            this.player = player;
            // the experience it drops when the player may harvest it, by the held tool's Fortune and Silk Touch
            ItemStack tool = player.m_21205_();
            if (state != null && player.m_36298_(state)) exp = state.m_60734_().getExpDrop(state, level, level.f_46441_, pos, enchantment(tool, "fortune"), enchantment(tool, "silk_touch"));
        }
        /**
         * Reads the level from the tool's stored enchantment tags by id, whereas Forge asks the
         * item, which may report another level.
         */
        private static int enchantment(ItemStack tool, String id) {   // its level on the tool, by the enchantment's id
            for (int i = 0; i < tool.m_41785_().size(); i++)
                if (new ResourceLocation(id).equals(EnchantmentHelper.m_182446_(tool.m_41785_().m_128728_(i)))) return EnchantmentHelper.m_182438_(tool.m_41785_().m_128728_(i));
            return 0;
        }
        public Player getPlayer() { return player; }
        public int getExpToDrop() { return exp; }
        public void setExpToDrop(int exp) { this.exp = exp; }
    }

    /** An entity placed a block; cancelling undoes the placement. */
    @Cancelable
    public static class EntityPlaceEvent extends BlockEvent {
        private final Entity entity;
        private final BlockSnapshot blockSnapshot;
        private final BlockState placedBlock, placedAgainst;
        public EntityPlaceEvent(BlockSnapshot blockSnapshot, BlockState placedAgainst, Entity entity) {
            super(blockSnapshot.getLevel(), blockSnapshot.getPos(), entity instanceof Player ? blockSnapshot.getCurrentBlock() : blockSnapshot.getReplacedBlock());
            this.entity = entity;
            this.blockSnapshot = blockSnapshot;
            this.placedBlock = getState();
            this.placedAgainst = placedAgainst;
        }
        public Entity getEntity() { return entity; }
        public BlockSnapshot getBlockSnapshot() { return blockSnapshot; }
        public BlockState getPlacedBlock() { return placedBlock; }
        public BlockState getPlacedAgainst() { return placedAgainst; }
    }

    /** A nether portal is about to form; cancelling stops it. */
    @Cancelable
    public static class PortalSpawnEvent extends BlockEvent {
        private final PortalShape size;
        public PortalSpawnEvent(LevelAccessor level, BlockPos pos, BlockState state, PortalShape size) { super(level, pos, state); this.size = size; }
        public PortalShape getPortalSize() { return size; }
    }
}
