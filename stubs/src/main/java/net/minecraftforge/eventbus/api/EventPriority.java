// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.eventbus.api;

public enum EventPriority {
    HIGH, HIGHEST, LOW, LOWEST;
}
