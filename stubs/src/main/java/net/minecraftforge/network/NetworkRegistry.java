// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.network;

import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                                                 Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        // Unlike Forge, which records each channel and throws for a channel name already
        // registered, this stub keeps no registry and makes a new channel on every call.
        return new SimpleChannel(name, networkProtocolVersion.get(), clientAcceptedVersions, serverAcceptedVersions);
    }

    public static class ChannelBuilder {
        private final ResourceLocation name;
        private Supplier<String> version = () -> "1";
        private Predicate<String> clientAccepted = s -> true, serverAccepted = s -> true;
        private ChannelBuilder(ResourceLocation name) { this.name = name; }
        public static ChannelBuilder named(ResourceLocation name) { return new ChannelBuilder(name); }
        public ChannelBuilder networkProtocolVersion(Supplier<String> v) { version = v; return this; }
        public ChannelBuilder clientAcceptedVersions(Predicate<String> p) { clientAccepted = p; return this; }
        public ChannelBuilder serverAcceptedVersions(Predicate<String> p) { serverAccepted = p; return this; }
        public SimpleChannel simpleChannel() { return newSimpleChannel(name, version, clientAccepted, serverAccepted); }
    }
}
