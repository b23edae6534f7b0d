// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;

/** Mods set where and when entity types may spawn naturally; the host reads the placements. */
public class SpawnPlacementRegisterEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {
    public enum Operation { AND, OR, REPLACE }

    public record Placement<T extends Entity>(SpawnPlacements.Type placementType, Heightmap.Types heightmap,
                                              SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {}

    private final Map<EntityType<?>, Placement<?>> placements = new LinkedHashMap<>();

    public SpawnPlacementRegisterEvent() {}

    public <T extends Entity> void register(EntityType<T> entityType, SpawnPlacements.Type placementType, Heightmap.Types heightmap,
                                            SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
        // A second registration for the same type simply replaces the first here, whatever its
        // operation, whereas Forge merges AND and OR predicates with the existing one.
        placements.put(entityType, new Placement<>(placementType, heightmap, predicate, operation));
    }
    public Map<EntityType<?>, Placement<?>> getPlacements() { return Collections.unmodifiableMap(placements); }
}
