// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.village.poi;

/** A kind of point of interest (a job site, a bed, a village bell). */
public final class PoiType {
}
