// Stand-in for Curios: only the members this mod calls.
package top.theillusivec4.curios.api.type.inventory;

/** One slot type of a wearer: its id and its stacks. */
public interface ICurioStacksHandler {
    IDynamicStackHandler getStacks();
    String getIdentifier();
    int getSlots();
}
