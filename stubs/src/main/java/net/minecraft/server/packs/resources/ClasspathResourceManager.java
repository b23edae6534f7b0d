// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/** The host's one pack: every {@code <root>/<namespace>/...} file on the classpath ({@code root} is "data" or "assets"). */
public class ClasspathResourceManager implements ResourceManager {
    private final String root;
    private final ClassLoader loader;
    private Set<String> files;

    public ClasspathResourceManager(String root) {
        this.root = root;
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        this.loader = context != null ? context : ClasspathResourceManager.class.getClassLoader();
    }

    /** Paths like "data/ns/folder/x.json", found once, from the class loader and the class path. */
    private synchronized Set<String> files() {
        if (files != null) return files;
        Set<String> out = new TreeSet<>();
        try {
            for (Enumeration<URL> e = loader.getResources(root); e.hasMoreElements(); ) scan(e.nextElement(), out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            File f = new File(entry);
            if (f.isDirectory()) walk(f.toPath(), f.toPath().resolve(root), out);
            else if (f.isFile() && entry.endsWith(".jar")) jar(f, out);
        }
        return files = out;
    }

    private void scan(URL url, Set<String> out) throws IOException {
        if ("file".equals(url.getProtocol())) {
            try {
                Path dir = Paths.get(url.toURI());
                walk(dir.getParent(), dir, out);
            } catch (java.net.URISyntaxException e) {
                throw new IOException(e);
            }
        } else if ("jar".equals(url.getProtocol()) && url.openConnection() instanceof JarURLConnection c) {
            jar(new File(c.getJarFileURL().getPath()), out);
        }
    }

    private void walk(Path base, Path dir, Set<String> out) {
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            s.filter(Files::isRegularFile).forEach(p -> out.add(base.relativize(p).toString().replace(File.separatorChar, '/')));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void jar(File file, Set<String> out) {
        try (JarFile jar = new JarFile(file)) {
            for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                JarEntry entry = e.nextElement();
                if (!entry.isDirectory() && entry.getName().startsWith(root + "/")) out.add(entry.getName());
            }
        } catch (IOException ignored) {
            // not a readable jar: nothing in it
        }
    }

    private Resource resource(String path) {
        return new Resource("classpath", () -> {
            InputStream in = loader.getResourceAsStream(path);
            if (in == null) throw new IOException("Missing resource " + path);
            return in;
        });
    }

    @Override public Optional<Resource> m_213713_(ResourceLocation id) {
        String path = root + "/" + id.m_135827_() + "/" + id.m_135815_();
        return loader.getResource(path) == null ? Optional.empty() : Optional.of(resource(path));
    }

    @Override public Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        for (String path : files()) {
            String[] parts = path.split("/", 3);                      // root, namespace, rest
            if (parts.length < 3 || !parts[2].startsWith(folder + "/")) continue;
            ResourceLocation id;
            try { id = new ResourceLocation(parts[1], parts[2]); } catch (RuntimeException e) { continue; }  // not a valid id
            if (filter.test(id)) out.put(id, resource(path));
        }
        return out;
    }

    @Override public Set<String> m_7187_() {
        Set<String> out = new LinkedHashSet<>();
        for (String path : files()) { String[] parts = path.split("/", 3); if (parts.length == 3) out.add(parts[1]); }
        return out;
    }
}
