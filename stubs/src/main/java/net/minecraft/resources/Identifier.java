/* Stand-in of the game's Identifier: a "namespace:path" name; the namespace defaults to "minecraft". */
package net.minecraft.resources;

import java.util.regex.Pattern;

public record Identifier(String namespace, String path) {
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]+");
    private static final Pattern PATH = Pattern.compile("[a-z0-9/_.-]+");

    public Identifier {
        if (!NAMESPACE.matcher(namespace).matches() || !PATH.matcher(path).matches()) {
            throw new IllegalArgumentException("Invalid character in location: " + namespace + ":" + path);
        }
    }

    public static Identifier parse(String text) {
        int colon = text.indexOf(':');
        // A text starting with a colon throws here, whereas the game's parse gives it the
        // minecraft namespace.
        return colon < 0 ? withDefaultNamespace(text) : new Identifier(text.substring(0, colon), text.substring(colon + 1));
    }

    public static Identifier withDefaultNamespace(String path) { return new Identifier("minecraft", path); }
    public String getNamespace() { return namespace; }
    public String getPath() { return path; }
    public String toString() { return namespace + ":" + path; }
}
