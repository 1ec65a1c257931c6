// Stands in for the Hytale server API: an argument type that parses one word.
package com.hypixel.hytale.server.core.command.system.arguments.types;

import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.ParseResult;
import com.hypixel.hytale.server.core.command.system.suggestion.SuggestionResult;

public abstract class SingleArgumentType<T> {
    private final String usage;

    protected SingleArgumentType(String name, String usage, String[] examples) {
        this.usage = usage;
    }

    public String getUsage() {
        return usage;
    }

    public abstract T parse(String input, ParseResult parseResult);

    public void suggest(CommandSender sender, String textAlreadyEntered, int numParametersTyped, SuggestionResult result) {
    }
}
