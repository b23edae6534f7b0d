// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.entity;

import java.util.List;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;

/** Mods add attributes to existing entity types: each type's builder (from the host's map) receives them. */
public class EntityAttributeModificationEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {
    private final Map<EntityType<? extends LivingEntity>, AttributeSupplier.Builder> entityAttributes;
    public EntityAttributeModificationEvent(Map<EntityType<? extends LivingEntity>, AttributeSupplier.Builder> mapIn) { this.entityAttributes = mapIn; }
    /**
     * In this stub, an entity type with no builder in the map is silently skipped, unlike Forge,
     * which creates a new builder for it and adds the attribute.
     */
    public void add(EntityType<? extends LivingEntity> entityType, Attribute attribute, double value) {
        AttributeSupplier.Builder b = entityAttributes.get(entityType);
        if (b != null) b.m_22268_(attribute, value);
    }
    public void add(EntityType<? extends LivingEntity> entityType, Attribute attribute) {
        AttributeSupplier.Builder b = entityAttributes.get(entityType);
        if (b != null) b.m_22266_(attribute);
    }
    public boolean has(EntityType<? extends LivingEntity> entityType, Attribute attribute) {
        AttributeSupplier.Builder b = entityAttributes.get(entityType);
        return b != null && b.m_22265_().m_22258_(attribute);
    }
    public List<EntityType<? extends LivingEntity>> getTypes() { return List.copyOf(entityAttributes.keySet()); }
}
