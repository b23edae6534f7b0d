// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

/** The stand-in is one process holding server and client, so the dist is CLIENT. */
public class FMLEnvironment {
    public static final Dist dist = Dist.CLIENT;
    public static final boolean production = false;
}
