// Stands in for the Hytale server API: collects tab-completion suggestions; the console has no tab completion.
package com.hypixel.hytale.server.core.command.system.suggestion;

public final class SuggestionResult {
    public void suggest(String suggestion) {
    }
}
