// Stands in for the Hytale server API: a command argument and its type.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.arguments.types.SingleArgumentType;

public abstract class Argument<T> {
    private final String name;
    private final SingleArgumentType<T> type;

    Argument(String name, SingleArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public SingleArgumentType<T> getType() {
        return type;
    }

    public abstract boolean isRequired();
}
