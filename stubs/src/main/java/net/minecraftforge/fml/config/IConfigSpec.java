// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.fml.config;

public interface IConfigSpec<T extends net.minecraftforge.fml.config.IConfigSpec<T>> extends com.electronwill.nightconfig.core.UnmodifiableConfig {
}
