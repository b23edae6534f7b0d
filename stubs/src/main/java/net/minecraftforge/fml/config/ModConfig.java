// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.fml.config;

public class ModConfig {

    public enum Type {
        CLIENT, COMMON, SERVER;
    }
}
