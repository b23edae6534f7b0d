// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

// A ray from one point to another, with what counts as a block hit and a fluid hit.
public class ClipContext {
    private final Vec3 from, to;
    private final Block block;
    private final Fluid fluid;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, @Nullable Entity entity) { this.from = from; this.to = to; this.block = block; this.fluid = fluid; }

    public Vec3 m_45702_() { return from; } // getFrom
    public Vec3 m_45693_() { return to; } // getTo
    boolean hits(BlockGetter level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        boolean solid = switch (block) {
            case COLLIDER -> !state.m_60812_(level, pos).m_83281_();
            // A waterlogged block never hits here; Minecraft's OUTLINE still hits its shape.
            case OUTLINE -> !state.m_60795_() && state.m_60819_().m_76178_();
        };
        return solid || (fluid == Fluid.ANY && !state.m_60819_().m_76178_());
    }

    public enum Block {
        COLLIDER, OUTLINE;
    }

    public enum Fluid {
        NONE, ANY;
    }
}
