// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.settings;

public interface IKeyConflictContext {
    boolean isActive();
    boolean conflicts(IKeyConflictContext other);
}
