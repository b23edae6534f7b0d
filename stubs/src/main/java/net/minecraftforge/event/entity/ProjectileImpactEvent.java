// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.entity;

public class ProjectileImpactEvent extends net.minecraftforge.event.entity.EntityEvent {

    public enum ImpactResult {
        SKIP_ENTITY;
    }
}
