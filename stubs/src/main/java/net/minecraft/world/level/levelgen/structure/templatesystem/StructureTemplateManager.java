// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.nbt.CompoundTag;

public class StructureTemplateManager {
    /**
     * Tag read as is; Minecraft data-fixes it first.
     */
    public StructureTemplate m_230404_(CompoundTag tag) { // readStructure
        StructureTemplate t = new StructureTemplate();
        t.m_248008_(tag);
        return t;
    }
}
