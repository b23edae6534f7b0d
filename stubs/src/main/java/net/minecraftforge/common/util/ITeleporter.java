// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.common.util;

import java.util.function.Function;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/** How an entity is placed when it changes dimension; reposition(true) runs vanilla's placement. */
public interface ITeleporter {
    default Entity placeEntity(Entity entity, ServerLevel currentWorld, ServerLevel destWorld, float yaw, Function<Boolean, Entity> repositionEntity) {
        return repositionEntity.apply(true);
    }
    /**
     * This stub never returns true, while Forge compares with PortalForcer.
     */
    default boolean isVanilla() { return getClass() == ITeleporter.class; }
    default boolean playTeleportSound(net.minecraft.server.level.ServerPlayer player, ServerLevel sourceWorld, ServerLevel destWorld) { return true; }
}
