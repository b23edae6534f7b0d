/*
 * Makes a block whose shape, ambient effects and contact behaviour are set per instance by the
 * VoxelShape and Fx passed to the constructor. The shape override returns the stored shape. The
 * RandomSource override branches on fx to spawn particles and sounds at random, and the
 * entity-contact override acts only for THORN. The nested Facing subclass adds a horizontal facing
 * property chosen at placement.
 */
package com.talnolix.rift.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Generic decor: fixed VoxelShape, optional particle ambience,
 *  optional facing, optional thorn contact damage (Briar Tangle). */
public class DecorBlock extends Block {

    /**
     * NONE and THORN spawn no ambience, and only THORN enables the contact handling below.
     */
    public enum Fx { NONE, FLAME, SOUL_FLAME, ARCANE, LANTERN, THORN }

    protected final VoxelShape shape;
    protected final Fx fx;

    public DecorBlock(Properties props, VoxelShape shape, Fx fx) {
        super(props);
        this.shape = shape;
        this.fx = fx;
    }

    @Override
    public VoxelShape m_5940_(BlockState s, BlockGetter g, BlockPos p, CollisionContext c) {
        // Every state returns the same constructor shape, so a Facing block's shape does not turn
        // with its facing.
        return shape;
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource r) {
        if (fx == Fx.NONE || fx == Fx.THORN) return;
        // x and z are the block's horizontal centre and y is its base, so offsets such as 0.78 are
        // heights within the block.
        double x = pos.m_123341_() + 0.5, y = pos.m_123342_(), z = pos.m_123343_() + 0.5;
        switch (fx) {
            case FLAME, SOUL_FLAME -> {
                ParticleOptions flame = fx == Fx.FLAME ? ParticleTypes.f_123744_ : ParticleTypes.f_123745_;
                // Each roll is independent: a flame at 1 in 3, a second particle at 1 in 8, and a
                // sound at 1 in 30 with pitch from 0.8 to 1.2.
                if (r.m_188503_(3) == 0)
                    level.m_7106_(flame, x + (r.m_188500_() - 0.5) * 0.4, y + 0.78, z + (r.m_188500_() - 0.5) * 0.4, 0, 0.02, 0);
                if (r.m_188503_(8) == 0)
                    level.m_7106_(ParticleTypes.f_123762_, x, y + 0.9, z, 0, 0.04, 0);
                if (r.m_188503_(30) == 0)
                    level.m_7785_(x, y, z, SoundEvents.f_11784_, SoundSource.BLOCKS, 0.5f, 0.8f + r.m_188501_() * 0.4f, false);
            }
            case ARCANE -> {
                // The particle lands within 0.5 either side of centre horizontally and 0.9 to 1.4
                // above the base, at 1 in 4 calls.
                if (r.m_188503_(4) == 0)
                    level.m_7106_(ParticleTypes.f_123809_, x + (r.m_188500_() - 0.5), y + 0.9 + r.m_188500_() * 0.5, z + (r.m_188500_() - 0.5), 0, 0.05, 0);
            }
            case LANTERN -> {
                if (r.m_188503_(10) == 0)
                    level.m_7106_(ParticleTypes.f_123810_, x + 0.4, y + 0.6, z, 0, 0.01, 0);
            }
            default -> {}
        }
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity e) {
        // Entities that are not LivingEntity are ignored entirely, so they pass unslowed and
        // unhurt.
        if (fx != Fx.THORN || !(e instanceof LivingEntity)) return;
        // The multiplier is 0.8 horizontally and 0.75 vertically.
        e.m_7601_(state, new Vec3(0.8, 0.75, 0.8));
        // The check skips when the level flag f_46443_ is set, and otherwise compares only x and z
        // with their stored previous values, so vertical movement alone never hurts.
        if (!level.f_46443_ && (e.f_19790_ != e.m_20185_() || e.f_19792_ != e.m_20189_())) {
            double dx = Math.abs(e.m_20185_() - e.f_19790_), dz = Math.abs(e.m_20189_() - e.f_19792_);
            // Movement below 0.003 on both axes counts as standing still. Each qualifying call
            // deals 1 damage.
            if (dx >= 0.003 || dz >= 0.003)
                e.m_6469_(level.m_269111_().m_269555_(), 1f); // thorns punish movement, not standing
        }
    }

    /** Horizontal-facing variant. */
    public static class Facing extends DecorBlock {
        public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;

        public Facing(Properties props, VoxelShape shape, Fx fx) {
            super(props, shape, fx);
            // The default state faces NORTH until placement chooses a facing.
            m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
            b.m_61104_(FACING);
        }

        @Override
        public BlockState m_5573_(BlockPlaceContext c) {
            // The facing comes from the placement context's direction, passed through m_122424_
            // rather than used directly.
            return m_49966_().m_61124_(FACING, c.m_8125_().m_122424_());
        }
    }
}
