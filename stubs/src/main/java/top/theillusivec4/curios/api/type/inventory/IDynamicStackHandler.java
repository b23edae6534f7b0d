// Stand-in for Curios: only the members this mod calls.
package top.theillusivec4.curios.api.type.inventory;

/** The stacks of one curio slot type. */
public interface IDynamicStackHandler extends net.minecraftforge.items.IItemHandlerModifiable {
}
