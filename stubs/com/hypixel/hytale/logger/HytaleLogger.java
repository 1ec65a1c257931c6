// Stands in for the Hytale server API: a plugin's logger; the console host prints its lines.
package com.hypixel.hytale.logger;

import java.util.logging.Level;

public final class HytaleLogger {
    private final String name;

    public HytaleLogger(String name) {
        this.name = name;
    }

    public Api at(Level level) {
        return message -> System.out.println("[" + level.getName() + "] [" + name + "] " + message);
    }

    public interface Api {
        void log(String message);
    }
}
