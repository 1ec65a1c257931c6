// Stands in for the Hytale server API: an argument that must be given.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.arguments.types.SingleArgumentType;

public final class RequiredArg<T> extends Argument<T> {
    public RequiredArg(String name, SingleArgumentType<T> type) {
        super(name, type);
    }

    @Override
    public boolean isRequired() {
        return true;
    }
}
