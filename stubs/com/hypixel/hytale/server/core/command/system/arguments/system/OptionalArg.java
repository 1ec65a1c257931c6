// Stands in for the Hytale server API: an argument that may be left out (then it reads null).
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.arguments.types.SingleArgumentType;

public final class OptionalArg<T> extends Argument<T> {
    public OptionalArg(String name, SingleArgumentType<T> type) {
        super(name, type);
    }

    @Override
    public boolean isRequired() {
        return false;
    }
}
