// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level;

import java.util.*;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

public interface EntityGetter {
    List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> filter); // getEntities
    List<? extends Player> m_6907_(); // players

    /**
     * Vanilla's two-argument overload filters out spectators; this stub passes every entity.
     */
    default List<Entity> m_45933_(@Nullable Entity except, AABB box) { return m_6249_(except, box, e -> true); } // getEntities
    default <T extends Entity> List<T> m_142425_(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) { // getEntities
        List<T> out = new ArrayList<>();
        for (Entity e : m_6249_(null, box, e -> true)) { T t = test.m_141992_(e); if (t != null && filter.test(t)) out.add(t); }
        return out;
    }
    default <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) { // getEntitiesOfClass
        return m_142425_(EntityTypeTest.m_156916_(type), box, filter);
    }
    /**
     * Vanilla's two-argument overload also skips spectators; this stub keeps them.
     */
    default <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> true); } // getEntitiesOfClass

    // Nearest player within distance (negative: any distance), optionally matching the filter.
    @Nullable default Player m_5788_(double x, double y, double z, double distance, @Nullable Predicate<Entity> filter) { // getNearestPlayer
        Player best = null; double bestSq = -1;
        for (Player p : m_6907_()) {
            if (filter != null && !filter.test(p)) continue;
            double d = p.m_20275_(x, y, z);
            if ((distance < 0 || d < distance * distance) && (bestSq < 0 || d < bestSq)) { best = p; bestSq = d; }
        }
        return best;
    }
    @Nullable default Player m_45924_(double x, double y, double z, double distance, boolean creativePlayers) { // getNearestPlayer
        return m_5788_(x, y, z, distance, creativePlayers ? e -> !e.m_5833_() && !((Player) e).m_7500_() : e -> !e.m_5833_()); // true: creative players are skipped
    }
    @Nullable default Player m_45930_(Entity entity, double distance) { return m_5788_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), distance, e -> !e.m_5833_()); } // getNearestPlayer
    @Nullable default Player m_46003_(UUID id) { // getPlayerByUUID
        for (Player p : m_6907_()) if (p.m_20148_().equals(id)) return p;
        return null;
    }
}
