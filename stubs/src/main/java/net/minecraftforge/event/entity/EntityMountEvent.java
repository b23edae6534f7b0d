// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

@net.minecraftforge.eventbus.api.Cancelable
public class EntityMountEvent extends EntityEvent {
    private final Entity entityMounting, entityBeingMounted;
    private final Level level;
    private final boolean isMounting;
    public EntityMountEvent(Entity entityMounting, Entity entityBeingMounted, Level level, boolean isMounting) {
        super(entityMounting);
        this.entityMounting = entityMounting; this.entityBeingMounted = entityBeingMounted;
        this.level = level; this.isMounting = isMounting;
    }
    public boolean isMounting() { return isMounting; }
    public boolean isDismounting() { return !isMounting; }
    public Entity getEntityMounting() { return entityMounting; }
    public Entity getEntityBeingMounted() { return entityBeingMounted; }
    public Level getLevel() { return level; }
}
