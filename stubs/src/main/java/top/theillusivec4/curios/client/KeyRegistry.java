// Stand-in for Curios: only the members this mod calls.
package top.theillusivec4.curios.client;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import org.lwjgl.glfw.GLFW;
import top.theillusivec4.curios.common.network.NetworkHandler;

/** Curios' key that opens the curio slots (G); a press asks the server to open them. */
public class KeyRegistry {
    public static final KeyMapping openCurios = new KeyMapping("key.curios.open.desc", GLFW.GLFW_KEY_G, "key.curios.category");

    public static void register(IEventBus modBus) {
        modBus.addListener((RegisterKeyMappingsEvent e) -> e.register(openCurios));
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent e) -> {
            if (e.phase == TickEvent.Phase.END) while (openCurios.m_90859_()) NetworkHandler.INSTANCE.sendToServer(new NetworkHandler.CPacketOpenCurios());
        });
    }
}
