// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

public interface ResourceManager {
    Optional<Resource> m_213713_(ResourceLocation id);                                      // getResource
    Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter); // listResources
    Set<String> m_7187_();                                                                   // getNamespaces
}
