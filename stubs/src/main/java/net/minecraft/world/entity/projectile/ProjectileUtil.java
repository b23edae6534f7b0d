// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class ProjectileUtil {
    /** The nearest entity in the box (matching the filter) whose bounds the segment from..to crosses, within maxDistSqr. */
    @Nullable
    public static EntityHitResult m_37287_(Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, double maxDistSqr) {
        double best = maxDistSqr;
        Entity hitEntity = null;
        Vec3 hitPos = null;
        for (Entity e : shooter.m_9236_().m_6249_(shooter, box, filter)) {
            AABB bb = e.m_20191_();
            Optional<Vec3> clip = bb.m_82371_(from, to);
            if (bb.m_82390_(from)) { hitEntity = e; hitPos = from; best = 0.0D; }   // starts inside it
            else if (clip.isPresent() && from.m_82557_(clip.get()) < best) { hitEntity = e; hitPos = clip.get(); best = from.m_82557_(hitPos); }
        }
        return hitEntity == null ? null : new EntityHitResult(hitEntity, hitPos);
    }

    /** The first entity in the box (matching the filter) whose bounds, grown by the margin, the segment from..to crosses. */
    @Nullable
    public static EntityHitResult m_150175_(Level level, Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, float margin) {
        double best = Double.MAX_VALUE;
        Entity hit = null;
        for (Entity e : level.m_6249_(shooter, box, filter)) {
            Optional<Vec3> clip = e.m_20191_().m_82400_(margin).m_82371_(from, to);
            if (clip.isPresent() && from.m_82557_(clip.get()) < best) { best = from.m_82557_(clip.get()); hit = e; }
        }
        return hit == null ? null : new EntityHitResult(hit, hit.m_20182_());
    }

    @Nullable
    public static EntityHitResult m_37304_(Level level, Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter) {
        return m_150175_(level, shooter, from, to, box, filter, 0.3F);
    }
}
