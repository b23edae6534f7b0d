// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.fml.common;

import java.lang.annotation.*;
import net.minecraftforge.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    /** The mod id. */
    String value();

    /** The start registers each such class on the bus it names (FORGE: MinecraftForge.EVENT_BUS, MOD: the mod bus). */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface EventBusSubscriber {
        Dist[] value() default { Dist.CLIENT, Dist.DEDICATED_SERVER };
        String modid() default "";
        Bus bus() default Bus.FORGE;

        enum Bus {
            FORGE, MOD;
            public java.util.function.Supplier<net.minecraftforge.eventbus.api.IEventBus> bus() {
                return this == FORGE ? () -> net.minecraftforge.common.MinecraftForge.EVENT_BUS
                        : () -> net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext.get().getModEventBus();
            }
        }
    }
}
