// Stands in for the Hytale server API: a running command's sender and parsed arguments.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.command.system.arguments.system.Argument;

import java.util.Map;

public final class CommandContext {
    private final CommandSender sender;
    private final Map<Argument<?>, Object> values;

    public CommandContext(CommandSender sender, Map<Argument<?>, Object> values) {
        this.sender = sender;
        this.values = values;
    }

    public CommandSender sender() {
        return sender;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Argument<T> argument) {
        return (T) values.get(argument);
    }
}
