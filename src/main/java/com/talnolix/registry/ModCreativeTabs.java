/*
 * Registers three creative tabs whose contents come from lambdas run when each tab's display items
 * are built. They therefore read ModItems.ITEMS and MemoryCategories.all() at that point, not at
 * class load. The two memory tabs split the same category keys with complementary filters, so
 * every key lands in exactly one of them.
 */
package com.talnolix.registry;

import com.talnolix.item.MemoryArmorItem;
import com.talnolix.item.MemoryWritItem;
import com.talnolix.item.ProvisionItem;
import com.talnolix.memory.MemoryCategories;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Creative tabs: {@code main} holds every registered item except memory armor and
 * provisions, and the two memory tabs list one {@link MemoryWritItem#writFor writ}
 * stack per memory category, split by whether the category id is in the
 * {@code sslegends} namespace.
 */
public final class ModCreativeTabs {

    /**
     * Tabs exist only after this register fires, which is also when MAIN and MEMORIES get the ids
     * the later tabs use for ordering.
     */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "shadowslave");

    /**
     * The instanceof filters also drop subclasses of MemoryArmorItem and ProvisionItem. Any other
     * item registered through ModItems.ITEMS shows up here with no change to this class.
     */
    public static final RegistryObject<CreativeModeTab> MAIN = TABS.register("main",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.shadowslave.main"))
                    .m_257737_(() -> new ItemStack(ModItems.DORMANT_SOUL_SHARD.get()))
                    .m_257501_((params, output) -> ModItems.ITEMS.getEntries().stream()
                            .map(RegistryObject::get)
                            .filter(item -> !(item instanceof MemoryArmorItem))
                            .filter(item -> !(item instanceof ProvisionItem))
                            .forEach(output::m_246326_))
                    .m_257652_());

    /**
     * withTabsBefore(MAIN) places this tab after main. A key whose m_135827_ value is anything
     * other than "sslegends" gets one writ stack here, built by MemoryWritItem.writFor.
     */
    public static final RegistryObject<CreativeModeTab> MEMORIES = TABS.register("memories",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.shadowslave.memories"))
                    .m_257737_(() -> new ItemStack(ModItems.MEMORY_WRIT.get()))
                    .withTabsBefore(MAIN.getId()) // always the first memory tab
                    .m_257501_((params, output) -> MemoryCategories.all().keySet().stream()
                            .filter(blueprint -> !blueprint.m_135827_().equals("sslegends"))
                            .forEach(blueprint -> output.m_246342_(MemoryWritItem.writFor(blueprint))))
                    .m_257652_());

    /**
     * Ordered after MEMORIES, and its filter is the exact negation of the one above. A key whose
     * m_135827_ equals "sslegends" appears only here, and if no such key exists this tab is still
     * registered but lists nothing.
     */
    public static final RegistryObject<CreativeModeTab> LEGENDS_MEMORIES = TABS.register("legends_memories",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.shadowslave.legends_memories"))
                    .m_257737_(() -> new ItemStack(ModItems.MEMORY_WRIT.get()))
                    .withTabsBefore(MEMORIES.getId())
                    .m_257501_((params, output) -> MemoryCategories.all().keySet().stream()
                            .filter(blueprint -> blueprint.m_135827_().equals("sslegends"))
                            .forEach(blueprint -> output.m_246342_(MemoryWritItem.writFor(blueprint))))
                    .m_257652_());

    private ModCreativeTabs() {
    }
}
