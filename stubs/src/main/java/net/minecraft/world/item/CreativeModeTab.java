// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private final List<ResourceLocation> tabsBefore, tabsAfter;
    private Collection<ItemStack> displayItems = new ArrayList<>();

    CreativeModeTab(Builder b) {
        this.displayName = b.displayName; this.iconGenerator = b.iconGenerator; this.displayItemsGenerator = b.displayItemsGenerator;
        this.tabsBefore = b.tabsBefore; this.tabsAfter = b.tabsAfter;
    }
    public static Builder builder() { return new Builder(); }
    public Component m_40786_() { return displayName; }
    /**
     * The generator runs on each call; Minecraft builds the icon once and returns that stack
     * afterwards.
     */
    public ItemStack m_40787_() { return iconGenerator.get(); }
    public Collection<ItemStack> m_260957_() { return displayItems; }
    public boolean m_268011_() { return !displayItems.isEmpty(); }
    public List<ResourceLocation> getTabsBefore() { return tabsBefore; }
    public List<ResourceLocation> getTabsAfter() { return tabsAfter; }
    // Fills the tab from its generator.
    public void m_269498_(ItemDisplayParameters params) {
        LinkedHashSet<ItemStack> out = new LinkedHashSet<>();
        displayItemsGenerator.m_257865_(params, new Output() {
            // Every stack goes to this tab whatever its visibility, and neither duplicates nor
            // counts other than one are rejected; Minecraft keeps search-only stacks out of the
            // tab and throws on both.
            @Override public void m_246267_(ItemStack stack, TabVisibility v) { out.add(stack); }
        });
        displayItems = new ArrayList<>(out);
    }

    public record ItemDisplayParameters(boolean f_268429_) {} // has permissions

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void m_257865_(ItemDisplayParameters params, Output output);
    }
    public enum TabVisibility { PARENT_AND_SEARCH_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY }

    public interface Output {
        void m_246267_(ItemStack stack, TabVisibility visibility);
        default void m_246342_(ItemStack stack) { m_246267_(stack, TabVisibility.PARENT_AND_SEARCH_TABS); }
        default void m_246326_(ItemLike item) { m_246342_(new ItemStack(item)); }
        default void m_246601_(Collection<ItemStack> stacks) { stacks.forEach(this::m_246342_); }
    }

    public static class Builder {
        private Component displayName = Component.m_237113_("");
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.f_41583_;
        private DisplayItemsGenerator displayItemsGenerator = (p, o) -> {};
        private final List<ResourceLocation> tabsBefore = new ArrayList<>(), tabsAfter = new ArrayList<>();
        public Builder m_257941_(Component title) { this.displayName = title; return this; }
        public Builder m_257737_(Supplier<ItemStack> icon) { this.iconGenerator = icon; return this; }
        public Builder m_257501_(DisplayItemsGenerator g) { this.displayItemsGenerator = g; return this; }
        public Builder withTabsBefore(ResourceLocation... ids) { tabsBefore.addAll(List.of(ids)); return this; }
        public Builder withTabsAfter(ResourceLocation... ids) { tabsAfter.addAll(List.of(ids)); return this; }
        public CreativeModeTab m_257652_() { return new CreativeModeTab(this); }
    }
}
