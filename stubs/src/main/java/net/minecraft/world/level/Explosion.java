// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;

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
        // Primed TNT gives null here; Minecraft gives the entity that lit it.
        if (source instanceof LivingEntity l) return l;
        if (source instanceof Projectile p && p.m_19749_() instanceof LivingEntity owner) return owner;
        return null;
    }
    public List<BlockPos> m_46081_() { return toBlow; } // getToBlow

    // explode: the blocks the blast would break (rays from the centre, each weakened by the blocks it passes) and the
    // entities within twice the radius; Forge's ExplosionEvent.Detonate may remove from both; then the entities left
    // are hurt by how near they are (every one counted as fully exposed).
    public void m_46061_() {
        level.m_214171_(GameEvent.f_157812_, getPosition(), new GameEvent.Context(source, null));
        Set<BlockPos> blocks = new LinkedHashSet<>();
        for (int i = 0; i < 16; i++) for (int j = 0; j < 16; j++) for (int k = 0; k < 16; k++) {
            if (i != 0 && i != 15 && j != 0 && j != 15 && k != 0 && k != 15) continue;
            Vec3 step = new Vec3(i / 7.5 - 1, j / 7.5 - 1, k / 7.5 - 1).m_82541_().m_82490_(0.3);
            double px = x, py = y, pz = z;
            for (float power = radius * (0.7F + level.f_46441_.m_188501_() * 0.6F); power > 0; power -= 0.22500001F) {
                BlockPos pos = BlockPos.m_274561_(px, py, pz);
                if (!level.m_46739_(pos)) break;
                BlockState state = level.m_8055_(pos);
                if (!state.m_60795_()) power -= (state.getExplosionResistance(level, pos, this) + 0.3F) * 0.3F;
                if (power > 0 && !state.m_60795_()) blocks.add(pos);
                px += step.f_82479_; py += step.f_82480_; pz += step.f_82481_;
            }
        }
        toBlow.addAll(blocks);
        double reach = radius * 2;
        List<Entity> hit = level.m_6249_(source, new AABB(x - reach - 1, y - reach - 1, z - reach - 1, x + reach + 1, y + reach + 1, z + reach + 1),
                e -> Math.sqrt(e.m_20238_(getPosition())) / reach <= 1);
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, hit));
        for (Entity e : hit) {
            double impact = 1 - Math.sqrt(e.m_20238_(getPosition())) / reach;
            // Only damage is dealt; Minecraft also pushes each entity away and skips entities that
            // ignore explosions.
            e.m_6469_(level.m_269111_().m_269036_(source, m_252906_()), (int) ((impact * impact + impact) / 2 * 7 * reach + 1));
        }
    }

    // finalizeExplosion: breaks the blocks still listed, unless it keeps blocks (nothing drops in the stand-in).
    public void m_46075_(boolean spawnParticles) {
        // The fire flag is never read here; in Minecraft a set flag also lights fires.
        if (interaction == BlockInteraction.KEEP) return;
        for (BlockPos pos : toBlow) if (!level.m_8055_(pos).m_60795_()) level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }
}
