// Stands in for the Hytale server API: what the server hands a plugin it creates.
package com.hypixel.hytale.server.core.plugin;

import java.io.File;

public final class JavaPluginInit {
    final String name;
    final File dataFolder;

    public JavaPluginInit(String name, File dataFolder) {
        this.name = name;
        this.dataFolder = dataFolder;
    }
}
