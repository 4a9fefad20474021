// Stand-in for Minecraft's ResourceLocation (official names; constructors keep their name under SRG); not the real class.
package net.minecraft.resources;

/** A namespaced id such as {@code netschematic:preview/abc_1}; only the characters the game accepts. */
public final class ResourceLocation {
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        check(namespace, false);
        check(path, true);
        this.namespace = namespace;
        this.path = path;
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    private static void check(String part, boolean path) {
        // An empty part throws here, unlike the game's checks, which only test each character and
        // so accept an empty namespace or path.
        if (part == null || part.isEmpty()) {
            throw new IllegalArgumentException("Empty resource location part");
        }
        for (int i = 0; i < part.length(); i++) {
            char c = part.charAt(i);
            boolean ok = c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.'
                    || path && c == '/';
            if (!ok) {
                throw new IllegalArgumentException("Non [a-z0-9/._-] character in resource location: " + part);
            }
        }
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
