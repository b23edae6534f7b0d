// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.upgrades;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** An upgrade run every tick of its storage (entity: the carrier, or null for a placed storage). */
public interface ITickableUpgrade {
    void tick(Entity entity, Level level, BlockPos pos);
}
