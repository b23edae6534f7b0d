// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.fml.common;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface Mod {

    @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
    @interface EventBusSubscriber {

        enum Bus {
            FORGE, MOD;
        }
    }
}
