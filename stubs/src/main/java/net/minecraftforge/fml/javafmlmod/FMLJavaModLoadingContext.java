// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;

/** The Java-mod view of the active ModLoadingContext (start one with ModLoadingContext.begin). */
public class FMLJavaModLoadingContext {
    private final ModLoadingContext context;
    private FMLJavaModLoadingContext(ModLoadingContext context) { this.context = context; }

    public static FMLJavaModLoadingContext get() { return new FMLJavaModLoadingContext(ModLoadingContext.get()); }
    public IEventBus getModEventBus() { return context.getModEventBus(); }
}
