// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.entity.living;

public class MobSpawnEvent extends net.minecraftforge.event.entity.living.LivingEvent {

    public static class FinalizeSpawn extends net.minecraftforge.event.entity.living.MobSpawnEvent {
    }
}
