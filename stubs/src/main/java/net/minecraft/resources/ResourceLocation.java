/* Stand-in of Minecraft's ResourceLocation (not the real game): a namespaced id such as minecraft:stone. */
package net.minecraft.resources;

public final class ResourceLocation {
    private final String namespace;
    private final String path;

    public ResourceLocation(String id) {
        int colon = id.indexOf(':');
        this.namespace = colon < 0 ? "minecraft" : id.substring(0, colon);
        this.path = id.substring(colon + 1);
    }

    /** Whether the text is a valid id: lower-case letters, digits and _-./ with at most one colon. */
    public static boolean isValid(String id) {
        return id.matches("([a-z0-9_.-]+:)?[a-z0-9_./-]+");
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceLocation location && location.namespace.equals(namespace) && location.path.equals(path);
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
