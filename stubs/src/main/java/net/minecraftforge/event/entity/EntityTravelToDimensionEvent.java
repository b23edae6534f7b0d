// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.entity;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

@net.minecraftforge.eventbus.api.Cancelable
public class EntityTravelToDimensionEvent extends EntityEvent {
    private final ResourceKey<Level> dimension;
    public EntityTravelToDimensionEvent(net.minecraft.world.entity.Entity entity, ResourceKey<Level> dimension) {
        super(entity);
        this.dimension = dimension;
    }
    public ResourceKey<Level> getDimension() { return dimension; }
}
