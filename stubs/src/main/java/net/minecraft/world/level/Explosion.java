// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

// One explosion: where, how big, what caused it and the blocks it is to break.
public class Explosion {
    public enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY }

    private final Level level;
    @Nullable private final Entity source;
    private final double x, y, z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction interaction;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius, boolean fire, BlockInteraction interaction) {
        this.level = level; this.source = source; this.x = x; this.y = y; this.z = z; this.radius = radius; this.fire = fire; this.interaction = interaction;
    }

    public Vec3 getPosition() { return new Vec3(x, y, z); } // Forge
    @Nullable public Entity m_253049_() { return source; } // getDirectSourceEntity
    @Nullable public LivingEntity m_252906_() { // getIndirectSourceEntity: the living cause, or the owner of a projectile
        if (source instanceof LivingEntity l) return l;
        if (source instanceof Projectile p && p.m_19749_() instanceof LivingEntity owner) return owner;
        return null;
    }
    public List<BlockPos> m_46081_() { return toBlow; } // getToBlow
}
