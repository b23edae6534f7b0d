// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

// How a template is placed; the stand-in places blocks as saved (no rotation, mirror or processors).
public class StructurePlaceSettings {
}
