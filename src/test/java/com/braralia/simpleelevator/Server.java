/*
 * Starts the plugin inside the console host on a given folder and captures everything it prints.
 * The constructor sends System.out into an in-memory buffer before the host starts, so the startup
 * lines land in that buffer. run notes the buffer's size, passes each line to the host in order
 * and returns only what was printed after that mark.
 */
package com.braralia.simpleelevator;

import com.hypixel.hytale.server.core.plugin.ConsoleHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The plugin started in the stand-in console host; run() returns what the typed lines printed. */
final class Server {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final File data;
    final String startup;
    private final ConsoleHost host;

    Server(File folder) throws Exception {
        // No update server in tests unless one sets its own
        if (System.getProperty("simpleelevator.updateUrl") == null) {
            System.setProperty("simpleelevator.updateUrl", "http://127.0.0.1:1/none.json");
        }
        // Autoflush keeps the buffer current after each print. The redirect applies to the whole
        // JVM, so each new Server takes over System.out.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        host = new ConsoleHost(folder);
        data = new File(folder, "mods/SimpleElevator");
        // Keeps the text printed during startup, from byte 0 up to now.
        startup = printed(0);
    }

    String run(String... lines) {
        int mark = out.size();
        for (String line : lines) host.run(line);
        return printed(mark);
    }

    void stop() {
        host.stop();
    }

    private String printed(int from) {
        // The mark counts bytes, so the bytes are sliced before being decoded as UTF-8.
        byte[] all = out.toByteArray();
        return new String(Arrays.copyOfRange(all, from, all.length), StandardCharsets.UTF_8);
    }
}
