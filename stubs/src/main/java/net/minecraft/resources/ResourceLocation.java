// Stand-in for Minecraft's ResourceLocation: real behaviour, written from this mod's calls.
package net.minecraft.resources;

public class ResourceLocation implements Comparable<ResourceLocation> {
    public static final char NAMESPACE_SEPARATOR = ':';
    public static final String DEFAULT_NAMESPACE = "minecraft";

    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        if (!m_135841_(namespace)) throw new net.minecraft.ResourceLocationException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        if (!m_135843_(path)) throw new net.minecraft.ResourceLocationException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
        this.namespace = namespace;
        this.path = path;
    }

    public ResourceLocation(String location) { this(split(location)[0], split(location)[1]); }

    private static String[] split(String s) {
        int i = s.indexOf(':');
        return i >= 0 ? new String[] {i == 0 ? DEFAULT_NAMESPACE : s.substring(0, i), s.substring(i + 1)} : new String[] {DEFAULT_NAMESPACE, s};
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) { return new ResourceLocation(namespace, path); }
    public static ResourceLocation parse(String location) { return new ResourceLocation(location); }
    public static ResourceLocation withDefaultNamespace(String path) { return new ResourceLocation(DEFAULT_NAMESPACE, path); }

    /** tryParse */
    public static ResourceLocation m_135820_(String location) {
        try { return new ResourceLocation(location); } catch (net.minecraft.ResourceLocationException e) { return null; }
    }
    public static ResourceLocation tryParse(String location) { return m_135820_(location); }
    /** tryBuild */
    public static ResourceLocation m_214293_(String namespace, String path) {
        return m_135841_(namespace) && m_135843_(path) ? new ResourceLocation(namespace, path) : null;
    }
    /** of(location, separator) */
    public static ResourceLocation m_135822_(String location, char sep) {
        int i = location.indexOf(sep);
        return i >= 0 ? new ResourceLocation(i == 0 ? DEFAULT_NAMESPACE : location.substring(0, i), location.substring(i + 1)) : new ResourceLocation(DEFAULT_NAMESPACE, location);
    }
    /** isAllowedInResourceLocation */
    public static boolean m_135816_(char c) { return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-'; }
    /** isValidNamespace */
    public static boolean m_135841_(String s) {
        for (int i = 0; i < s.length(); i++) { char c = s.charAt(i); if (!(c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '.')) return false; }
        return true;
    }
    /** isValidPath */
    public static boolean m_135843_(String s) {
        for (int i = 0; i < s.length(); i++) { char c = s.charAt(i); if (!(c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '/' || c == '.')) return false; }
        return true;
    }
    /** isValidResourceLocation */
    public static boolean m_135830_(String s) {
        String[] p = split(s);
        return m_135841_(p[0]) && m_135843_(p[1]);
    }

    /** getPath */
    public String m_135815_() { return path; }
    /** getNamespace */
    public String m_135827_() { return namespace; }
    public String getPath() { return path; }
    public String getNamespace() { return namespace; }
    /** withPath */
    public ResourceLocation m_247449_(String path) { return new ResourceLocation(namespace, path); }
    /** withPrefix */
    public ResourceLocation m_246208_(String prefix) { return new ResourceLocation(namespace, prefix + path); }
    /** withSuffix */
    public ResourceLocation m_266382_(String suffix) { return new ResourceLocation(namespace, path + suffix); }
    /** toDebugFileName */
    public String m_179910_() { return toString().replace('/', '_').replace(':', '_'); }
    /** toLanguageKey */
    public String m_214296_(String type) { return type + "." + namespace + "." + path.replace('/', '.'); }
    /** toLanguageKey */
    public String m_214298_() { return namespace + "." + path; }

    @Override public String toString() { return namespace + ":" + path; }
    @Override public boolean equals(Object o) { return this == o || o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}
