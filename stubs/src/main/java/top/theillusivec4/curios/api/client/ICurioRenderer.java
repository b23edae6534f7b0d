// Stand-in for Curios: only the members this mod calls.
package top.theillusivec4.curios.api.client;

/** Draws a worn curio (nothing is drawn in the stand-in). */
public interface ICurioRenderer {
}
