// Stand-in for Minecraft's net.minecraft.resources.ResourceLocation: a namespace:path identifier.
package net.minecraft.resources;

public final class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    /**
     * Minecraft rejects invalid characters here; this stub checks none.
     */
    public ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public ResourceLocation(String text) {
        int colon = text.indexOf(':');
        this.namespace = colon < 0 ? "minecraft" : text.substring(0, colon);
        this.path = colon < 0 ? text : text.substring(colon + 1);
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }

    @Override public boolean equals(Object other) {
        return other instanceof ResourceLocation id && id.namespace.equals(namespace) && id.path.equals(path);
    }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public String toString() { return namespace + ":" + path; }
    /**
     * Minecraft compares the path first, then the namespace; this compares the namespace:path
     * text.
     */
    @Override public int compareTo(ResourceLocation other) { return toString().compareTo(other.toString()); }
}
