// Stands in for the Hytale server API: collects why an argument did not parse.
package com.hypixel.hytale.server.core.command.system;

public final class ParseResult {
    private String failure;

    public void fail(String reason) {
        failure = reason;
    }

    public String getFailure() {
        return failure;
    }
}
