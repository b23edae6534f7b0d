// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

/**
 * The server's data: the mods' own data (the classpath) with folder packs over it, each a folder holding
 * {@code pack.mcmeta} and {@code data/<namespace>/...}; where two hold the same path, the later pack wins.
 */
public class MultiPackResourceManager implements ResourceManager {
    private final ResourceManager base;
    private final List<Path> packs;

    /**
     * pack.mcmeta is never read here, so its filter section hides nothing, unlike the game.
     */
    public MultiPackResourceManager(ResourceManager base, List<Path> packs) { this.base = base; this.packs = List.copyOf(packs); }

    private static Path file(Path pack, ResourceLocation id) { return pack.resolve("data").resolve(id.m_135827_()).resolve(id.m_135815_()); }
    private static Resource resource(Path pack, Path file) { return new Resource("file/" + pack.getFileName(), () -> Files.newInputStream(file)); }

    @Override public Optional<Resource> m_213713_(ResourceLocation id) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            Path f = file(packs.get(i), id);
            if (Files.isRegularFile(f)) return Optional.of(resource(packs.get(i), f));
        }
        return base.m_213713_(id);
    }

    @Override public Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        out.putAll(base.m_214159_(folder, filter));
        for (Path pack : packs) {
            Path data = pack.resolve("data");
            for (String ns : namespaces(data)) {
                Path dir = data.resolve(ns);
                if (!Files.isDirectory(dir.resolve(folder))) continue;
                try (Stream<Path> s = Files.walk(dir.resolve(folder))) {
                    for (Path f : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                        ResourceLocation id;
                        try { id = new ResourceLocation(ns, dir.relativize(f).toString().replace('\\', '/')); } catch (RuntimeException e) { continue; } // not a valid id
                        if (filter.test(id)) out.put(id, resource(pack, f));
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return out;
    }

    @Override public Set<String> m_7187_() {
        Set<String> out = new LinkedHashSet<>(base.m_7187_());
        for (Path pack : packs) out.addAll(namespaces(pack.resolve("data")));
        return out;
    }

    private static List<String> namespaces(Path data) {
        if (!Files.isDirectory(data)) return List.of();
        try (Stream<Path> s = Files.list(data)) {
            return s.filter(Files::isDirectory).map(p -> p.getFileName().toString()).sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
