// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.common.world;

public interface BiomeModifier {

    public enum Phase {
        ;
    }
}
