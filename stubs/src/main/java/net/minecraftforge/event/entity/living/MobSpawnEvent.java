// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;

public class MobSpawnEvent extends LivingEvent {
    private final ServerLevelAccessor level;
    private final double x, y, z;
    public MobSpawnEvent(Mob mob, ServerLevelAccessor level, double x, double y, double z) {
        super(mob);
        this.level = level; this.x = x; this.y = y; this.z = z;
    }
    @Override public Mob getEntity() { return (Mob) super.getEntity(); }
    public ServerLevelAccessor getLevel() { return level; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    /** Before a mob's finalizeSpawn; cancelling skips finalizeSpawn, setSpawnCancelled stops the spawn itself. */
    @net.minecraftforge.eventbus.api.Cancelable
    public static class FinalizeSpawn extends MobSpawnEvent {
        private final MobSpawnType spawnType;
        private final Object spawner;
        private DifficultyInstance difficulty;
        private SpawnGroupData spawnData;
        private CompoundTag spawnTag;
        private boolean spawnCancelled;

        /** spawner: the BaseSpawner or spawner block entity, or null. */
        public FinalizeSpawn(Mob entity, ServerLevelAccessor level, double x, double y, double z, DifficultyInstance difficulty,
                             MobSpawnType spawnType, SpawnGroupData spawnData, CompoundTag spawnTag, Object spawner) {
            super(entity, level, x, y, z);
            this.difficulty = difficulty; this.spawnType = spawnType; this.spawnData = spawnData;
            this.spawnTag = spawnTag; this.spawner = spawner;
        }
        public DifficultyInstance getDifficulty() { return difficulty; }
        public void setDifficulty(DifficultyInstance difficulty) { this.difficulty = difficulty; }
        public MobSpawnType getSpawnType() { return spawnType; }
        public SpawnGroupData getSpawnData() { return spawnData; }
        public void setSpawnData(SpawnGroupData data) { spawnData = data; }
        public CompoundTag getSpawnTag() { return spawnTag; }
        public void setSpawnTag(CompoundTag tag) { spawnTag = tag; }
        public Object getSpawner() { return spawner; }
        public void setSpawnCancelled(boolean cancel) { spawnCancelled = cancel; }
        public boolean isSpawnCancelled() { return spawnCancelled; }
    }
}
