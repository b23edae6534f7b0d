// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

@net.minecraftforge.eventbus.api.Cancelable
public class EntityJoinLevelEvent extends EntityEvent {
    private final Level level;
    private final boolean loadedFromDisk;
    public EntityJoinLevelEvent(Entity entity, Level level) { this(entity, level, false); }
    public EntityJoinLevelEvent(Entity entity, Level level, boolean loadedFromDisk) {
        super(entity);
        this.level = level;
        this.loadedFromDisk = loadedFromDisk;
    }
    public Level getLevel() { return level; }
    public boolean loadedFromDisk() { return loadedFromDisk; }
}
