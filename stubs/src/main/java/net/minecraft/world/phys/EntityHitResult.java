// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

public class EntityHitResult extends net.minecraft.world.phys.HitResult {
    private final Entity entity;

    public EntityHitResult(Entity entity, Vec3 location) { super(location); this.entity = entity; }
    public EntityHitResult(Entity entity) { this(entity, entity.m_20182_()); }

    public Entity m_82443_() { return entity; } // getEntity
    @Override public Type m_6662_() { return Type.ENTITY; }
}
