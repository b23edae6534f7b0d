// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.registries;

public class MissingMappingsEvent extends net.minecraftforge.eventbus.api.Event {

    public static class Mapping<T> {
    }
}
