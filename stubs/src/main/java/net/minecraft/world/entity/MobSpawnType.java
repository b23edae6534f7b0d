// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity;

public enum MobSpawnType {
    CHUNK_GENERATION, COMMAND, CONVERSION, DISPENSER, EVENT, MOB_SUMMONED, NATURAL, PATROL, REINFORCEMENT, SPAWNER, SPAWN_EGG, STRUCTURE;
}
