// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

// World data a mod keeps: it writes itself to a tag and remembers whether it changed since.
public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag m_7176_(CompoundTag tag); // save
    public void m_77762_() { m_77760_(true); } // setDirty
    public void m_77760_(boolean dirty) { this.dirty = dirty; } // setDirty
    public boolean m_77764_() { return dirty; } // isDirty
}
