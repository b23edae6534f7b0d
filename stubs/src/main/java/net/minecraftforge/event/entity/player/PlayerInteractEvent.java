// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event.Result;
import net.minecraftforge.fml.LogicalSide;

/** A player interacts with a hand; when cancelled, the cancellation result is what the interaction returns. */
public class PlayerInteractEvent extends PlayerEvent {
    private final InteractionHand hand;
    private final BlockPos pos;
    private final Direction face;
    private InteractionResult cancellationResult = InteractionResult.PASS;

    protected PlayerInteractEvent(Player player, InteractionHand hand, BlockPos pos, Direction face) {
        super(player);
        this.hand = hand; this.pos = pos; this.face = face;
    }
    public InteractionHand getHand() { return hand; }
    public ItemStack getItemStack() { return getEntity().m_21120_(hand); }
    public BlockPos getPos() { return pos; }
    public Direction getFace() { return face; }
    public Level getLevel() { return getEntity().m_9236_(); }
    public LogicalSide getSide() { return getLevel().f_46443_ ? LogicalSide.CLIENT : LogicalSide.SERVER; }
    public InteractionResult getCancellationResult() { return cancellationResult; }
    public void setCancellationResult(InteractionResult result) { cancellationResult = result; }

    /** Right click on an entity (Player#interactOn). */
    @Cancelable
    public static class EntityInteract extends PlayerInteractEvent {
        private final Entity target;
        public EntityInteract(Player player, InteractionHand hand, Entity target) {
            super(player, hand, target.m_20183_(), null);
            this.target = target;
        }
        public Entity getTarget() { return target; }
    }

    /** Right click on an entity at a point of it (armor stands and the like). */
    @Cancelable
    public static class EntityInteractSpecific extends PlayerInteractEvent {
        private final Vec3 localPos;
        private final Entity target;
        public EntityInteractSpecific(Player player, InteractionHand hand, Entity target, Vec3 localPos) {
            super(player, hand, target.m_20183_(), null);
            this.localPos = localPos;
            this.target = target;
        }
        public Vec3 getLocalPos() { return localPos; }
        public Entity getTarget() { return target; }
    }

    /** Right click on a block; useBlock/useItem DENY skip that part. */
    @Cancelable
    public static class RightClickBlock extends PlayerInteractEvent {
        private Result useBlock = Result.DEFAULT, useItem = Result.DEFAULT;
        private final BlockHitResult hitVec;
        public RightClickBlock(Player player, InteractionHand hand, BlockPos pos, BlockHitResult hitVec) {
            super(player, hand, pos, hitVec.m_82434_());
            this.hitVec = hitVec;
        }
        public Result getUseBlock() { return useBlock; }
        public Result getUseItem() { return useItem; }
        public BlockHitResult getHitVec() { return hitVec; }
        public void setUseBlock(Result v) { useBlock = v; }
        public void setUseItem(Result v) { useItem = v; }
        @Override public void setCanceled(boolean canceled) {
            super.setCanceled(canceled);
            if (canceled) { useBlock = Result.DENY; useItem = Result.DENY; }
        }
    }

    /** Right click with an item, not aimed at a block or entity. */
    @Cancelable
    public static class RightClickItem extends PlayerInteractEvent {
        public RightClickItem(Player player, InteractionHand hand) { super(player, hand, player.m_20183_(), null); }
    }

    /** Left click on a block. */
    @Cancelable
    public static class LeftClickBlock extends PlayerInteractEvent {
        public enum Action { START, STOP, ABORT, CLIENT_HOLD }
        private Result useBlock = Result.DEFAULT, useItem = Result.DEFAULT;
        private final Action action;
        public LeftClickBlock(Player player, BlockPos pos, Direction face, Action action) {
            super(player, InteractionHand.MAIN_HAND, pos, face);
            this.action = action;
        }
        public Result getUseBlock() { return useBlock; }
        public Result getUseItem() { return useItem; }
        public void setUseBlock(Result v) { useBlock = v; }
        public void setUseItem(Result v) { useItem = v; }
        public Action getAction() { return action; }
        @Override public void setCanceled(boolean canceled) {
            super.setCanceled(canceled);
            if (canceled) { useBlock = Result.DENY; useItem = Result.DENY; }
        }
    }
}
