// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.resources;

public class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace, path;

    public ResourceLocation(String namespace, String path) {
        // A bad namespace or path throws IllegalArgumentException here, where Minecraft throws its
        // own ResourceLocationException, so code that catches only that type will not catch these.
        if (!isValidNamespace(namespace)) throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        if (!isValidPath(path)) throw new IllegalArgumentException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
        this.namespace = namespace; this.path = path;
    }
    public ResourceLocation(String id) { this(split(id)[0], split(id)[1]); }

    // "ns:path" -> {ns, path}; no colon (or an empty namespace) means minecraft
    private static String[] split(String id) {
        int i = id.indexOf(':');
        if (i < 0) return new String[]{"minecraft", id};
        return new String[]{i == 0 ? "minecraft" : id.substring(0, i), id.substring(i + 1)};
    }
    private static boolean isValidNamespace(String s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) { char c = s.charAt(i); if (!(c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false; }
        return true;
    }
    private static boolean isValidPath(String s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) { char c = s.charAt(i); if (!(c == '_' || c == '-' || c == '.' || c == '/' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false; }
        return true;
    }

    public static ResourceLocation m_135820_(String id) { // tryParse
        if (id == null) return null;
        String[] p = split(id);
        return isValidNamespace(p[0]) && isValidPath(p[1]) ? new ResourceLocation(p[0], p[1]) : null;
    }
    public static ResourceLocation tryParse(String id) { return m_135820_(id); }
    public static ResourceLocation m_214293_(String namespace, String path) { // tryBuild
        return isValidNamespace(namespace) && isValidPath(path) ? new ResourceLocation(namespace, path) : null;
    }
    public static boolean m_135830_(String id) { return m_135820_(id) != null; } // isValidResourceLocation

    public String m_135815_() { return path; }
    public String getPath() { return m_135815_(); }
    public String m_135827_() { return namespace; }
    public String getNamespace() { return m_135827_(); }

    @Override public String toString() { return namespace + ":" + path; }
    @Override public boolean equals(Object o) { return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public int compareTo(ResourceLocation o) { int c = path.compareTo(o.path); return c != 0 ? c : namespace.compareTo(o.namespace); }
}
