// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.entity;

import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;

/** Mods give their living entity types default attributes; they are put into the map the host passes. */
public class EntityAttributeCreationEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {
    private final Map<EntityType<? extends LivingEntity>, AttributeSupplier> map;
    public EntityAttributeCreationEvent(Map<EntityType<? extends LivingEntity>, AttributeSupplier> map) { this.map = map; }
    public void put(EntityType<? extends LivingEntity> entity, AttributeSupplier supplier) {
        if (map.containsKey(entity)) throw new IllegalStateException("Duplicate DefaultAttributes entry: " + entity);
        map.put(entity, supplier);
    }
}
