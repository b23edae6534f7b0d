// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
    /** The game bus: gameplay events are posted here. */
    public static final IEventBus EVENT_BUS = new EventBus("forge");
}
