/*
 * Starts a server once and checks three things: startup registered the four systems, the command
 * and the interaction; config.properties holds exactly the eight default settings; and stopping
 * writes both store files.
 */
package com.braralia.simpleelevator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @Test
    void startWritesDefaultsAndRegistersAll_stopWritesStores(@TempDir File dir) throws Exception {
        Server s = new Server(dir);
        for (String line : new String[]{"system ElevatorSystem", "system ElevatorBreakGuard", "system ElevatorCraftGuard",
                "system UpdateNotify", "command /simpleelevator", "interaction Braralia:SetElevatorStateFromHeldBlock"}) {
            assertTrue(s.startup.contains("[host] " + line), s.startup);
        }

        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(s.data, "config.properties"))) {
            p.load(in);
        }
        // Properties is a Hashtable, so equality with the Map compares entries, and an extra ninth
        // key would fail the check.
        assertEquals(Map.of("teleportSound", "true", "teleportParticles", "true", "updateNotify", "true",
                "allowCrafting", "true", "opPrivateBypass", "false", "opOnlyUse", "false",
                "opOnlyInteract", "false", "opOnlyBreak", "false"), p);

        // The two store files are checked only after stop.
        s.stop();
        assertTrue(new File(s.data, "elevator-facing.properties").isFile());
        assertTrue(new File(s.data, "elevator-protection.properties").isFile());
    }
}
