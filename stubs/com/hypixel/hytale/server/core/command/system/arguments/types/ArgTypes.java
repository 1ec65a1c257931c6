// Stands in for the Hytale server API: the built-in argument types.
package com.hypixel.hytale.server.core.command.system.arguments.types;

import com.hypixel.hytale.server.core.command.system.ParseResult;

/**
 * This stub defines only BOOLEAN, unlike the server's ArgTypes, which also offers other built-in
 * types such as numbers and strings.
 */
public final class ArgTypes {
    private ArgTypes() {}

    public static final SingleArgumentType<Boolean> BOOLEAN =
            new SingleArgumentType<Boolean>("boolean", "true|false", new String[]{"true", "false"}) {
                @Override
                public Boolean parse(String input, ParseResult parseResult) {
                    if (input.equalsIgnoreCase("true")) return true;
                    if (input.equalsIgnoreCase("false")) return false;
                    parseResult.fail("Expected true or false, got " + input);
                    return null;
                }
            };
}
