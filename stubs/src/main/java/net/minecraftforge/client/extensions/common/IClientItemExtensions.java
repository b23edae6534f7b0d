// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.extensions.common;

public interface IClientItemExtensions {
}
