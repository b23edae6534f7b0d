// Stand-in for Curios: only the members this mod calls.
package top.theillusivec4.curios.common.network;

import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import top.theillusivec4.curios.common.inventory.container.CuriosContainer;

/** Curios' channel: the client asks to open the curio slots, the server opens their menu. */
public class NetworkHandler {
    public static final SimpleChannel INSTANCE = NetworkRegistry.newSimpleChannel(new ResourceLocation("curios", "main"), () -> "1", "1"::equals, "1"::equals);

    public static void register() {
        INSTANCE.registerMessage(0, CPacketOpenCurios.class, (m, buf) -> {}, buf -> new CPacketOpenCurios(), CPacketOpenCurios::handle);
    }

    /** The open-curios key pressed. */
    public record CPacketOpenCurios() {
        /**
         * This stub only opens the menu. Curios' own handler also carries the stack held on the
         * cursor over into the new menu, which this one does not.
         */
        static void handle(CPacketOpenCurios msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                if (ctx.get().getSender() != null)
                    NetworkHooks.openScreen(ctx.get().getSender(), new SimpleMenuProvider((id, inv, p) -> new CuriosContainer(id, inv), Component.m_237115_("container.crafting")));
            });
            ctx.get().setPacketHandled(true);
        }
    }
}
