// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.fml.util;

public class ObfuscationReflectionHelper {
}
