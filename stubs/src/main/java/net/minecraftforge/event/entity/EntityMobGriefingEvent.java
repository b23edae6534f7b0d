// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.entity;

/** DENY or ALLOW overrides the mobGriefing game rule for this entity. */
@net.minecraftforge.eventbus.api.HasResult
public class EntityMobGriefingEvent extends EntityEvent {
    public EntityMobGriefingEvent(net.minecraft.world.entity.Entity entity) { super(entity); }
}
