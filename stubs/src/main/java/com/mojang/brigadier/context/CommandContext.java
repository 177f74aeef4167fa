/* Stand-in of Mojang's brigadier CommandContext: the source and parsed arguments of one run. */
package com.mojang.brigadier.context;

import java.util.Map;

public record CommandContext<S>(S getSource, Map<String, Object> arguments) {
    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (!type.isInstance(value)) throw new IllegalArgumentException("No " + type.getSimpleName() + " argument '" + name + "' on this command");
        return type.cast(value);
    }
}
