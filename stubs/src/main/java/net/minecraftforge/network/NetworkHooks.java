// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.network;

import io.netty.buffer.Unpooled;
import java.util.OptionalInt;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;

public class NetworkHooks {
    /** The client half of opening a menu screen: the player's open menu (f_36096_), its window id, title and extra data. */
    @FunctionalInterface
    public interface ClientOpener { void open(ServerPlayer player, int windowId, Component title, FriendlyByteBuf extraData); }
    /** Set by the client side of the host; does nothing until then. */
    public static ClientOpener clientOpener = (player, windowId, title, data) -> {};
    /** The stand-in has no client connection to spawn entities on, so there is no spawn packet. */
    public static net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> getEntitySpawningPacket(net.minecraft.world.entity.Entity entity) { return null; }

    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier) { openScreen(player, containerSupplier, buf -> {}); }
    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, BlockPos pos) { openScreen(player, containerSupplier, buf -> buf.m_130064_(pos)); }
    /** Opens the menu on the server (as vanilla's openMenu), then hands the extra data to the client half. */
    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, Consumer<FriendlyByteBuf> extraDataWriter) {
        OptionalInt id = player.m_5893_(containerSupplier);
        if (id.isEmpty()) return;
        FriendlyByteBuf extra = new FriendlyByteBuf(Unpooled.buffer());
        // Extra data is not size-checked here; Forge throws above 32600 readable bytes.
        extraDataWriter.accept(extra);
        clientOpener.open(player, id.getAsInt(), containerSupplier.m_5446_(), extra);
    }
}
