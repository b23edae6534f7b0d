// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** Mods add stacks to a creative tab's contents; the entries keep the order they were added in. */
public class BuildCreativeModeTabContentsEvent extends net.minecraftforge.eventbus.api.Event
        implements net.minecraftforge.fml.event.IModBusEvent, CreativeModeTab.Output {
    private final CreativeModeTab tab;
    private final ResourceKey<CreativeModeTab> tabKey;
    private final CreativeModeTab.ItemDisplayParameters parameters;
    /**
     * ItemStack keeps Object's identity equality, so this map keeps two entries when the same item
     * is added twice; Forge's event keys its entries by item and tag.
     */
    private final Map<ItemStack, CreativeModeTab.TabVisibility> entries = new LinkedHashMap<>();

    public BuildCreativeModeTabContentsEvent(CreativeModeTab tab, ResourceKey<CreativeModeTab> tabKey, CreativeModeTab.ItemDisplayParameters parameters) {
        this.tab = tab; this.tabKey = tabKey; this.parameters = parameters;
    }
    public CreativeModeTab getTab() { return tab; }
    public ResourceKey<CreativeModeTab> getTabKey() { return tabKey; }
    public CreativeModeTab.ItemDisplayParameters getParameters() { return parameters; }
    public boolean hasPermissions() { return parameters.f_268429_(); }
    /** The added stacks with their visibility, in order. */
    public Map<ItemStack, CreativeModeTab.TabVisibility> getEntries() { return entries; }

    @Override public void m_246267_(ItemStack stack, CreativeModeTab.TabVisibility visibility) { entries.put(stack, visibility); }
    public void accept(Supplier<? extends ItemLike> item, CreativeModeTab.TabVisibility visibility) { m_246267_(new ItemStack(item.get()), visibility); }
    public void accept(Supplier<? extends ItemLike> item) { accept(item, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS); }
}
