// Stand-in for Sophisticated Backpacks: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedbackpacks.compat.curios;

/** Draws a backpack worn in a curio slot (nothing is drawn in the stand-in). */
public class BackpackCurioRenderer implements top.theillusivec4.curios.api.client.ICurioRenderer {
    public BackpackCurioRenderer() {}
}
