// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

public class ExplosionEvent extends net.minecraftforge.eventbus.api.Event {
    private final Level level;
    private final Explosion explosion;
    public ExplosionEvent(Level level, Explosion explosion) { this.level = level; this.explosion = explosion; }
    public Level getLevel() { return level; }
    public Explosion getExplosion() { return explosion; }

    /** Before the explosion; cancelling stops it. */
    @net.minecraftforge.eventbus.api.Cancelable
    public static class Start extends ExplosionEvent {
        public Start(Level level, Explosion explosion) { super(level, explosion); }
    }

    /** After the blocks and entities are chosen; removing from the lists spares them. */
    public static class Detonate extends ExplosionEvent {
        private final List<Entity> entityList;
        public Detonate(Level level, Explosion explosion, List<Entity> entityList) { super(level, explosion); this.entityList = entityList; }
        public List<BlockPos> getAffectedBlocks() { return getExplosion().m_46081_(); }
        public List<Entity> getAffectedEntities() { return entityList; }
    }
}
