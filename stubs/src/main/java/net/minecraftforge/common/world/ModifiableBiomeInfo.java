// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.common.world;

public class ModifiableBiomeInfo {

    public static class BiomeInfo {

        public static class Builder {
        }
    }
}
