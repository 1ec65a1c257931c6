/*
 * Drives the /simpleelevator command through the console host and checks that settings can be
 * read, changed, listed and reloaded, and that the config file obeys its rules. Each test starts a
 * fresh Server in a JUnit temp folder, so a config.properties is written there at start. The load
 * helper reads that file back, which lets assertions check what was saved to disk and not only the
 * in-memory state. Guard flags are read through static getters on the guard classes.
 */
package com.braralia.simpleelevator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braralia.simpleelevator.config.ElevatorConfig;
import com.braralia.simpleelevator.system.ElevatorBreakGuard;
import com.braralia.simpleelevator.system.ElevatorCraftGuard;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandTest {

    @TempDir
    File dir;

    /**
     * Reads config.properties from the given data folder. Try-with-resources closes the stream
     * even if parsing fails, and a missing file throws FileNotFoundException, which fails the
     * test.
     */
    private static Properties load(File data) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(data, "config.properties"))) {
            p.load(in);
        }
        return p;
    }

    @Test
    void setTellsChangesAppliesAndSaves() throws Exception {
        Server s = new Server(dir);
        // With no value given, set only reports the current value, and false is what first start
        // writes.
        assertTrue(s.run("/simpleelevator set opOnlyBreak").contains("[console] [SimpleElevator] opOnlyBreak is currently: false"));

        // The reply carries the [console] prefix. The change must show up in three places: the
        // reply, the guard's static flag and the saved file.
        String out = s.run("/simpleelevator set opOnlyBreak true");
        assertTrue(out.contains("[console] [SimpleElevator] opOnlyBreak set to: true"), out);
        assertTrue(ElevatorBreakGuard.isOpOnlyBreak());
        assertEquals("true", load(s.data).getProperty("opOnlyBreak"));

        // An unknown key is refused with the list of valid names, which begins with teleportSound.
        assertTrue(s.run("/simpleelevator set nonsense true").contains("Unknown setting \"nonsense\". Valid: teleportSound"));
        // bob has joined but was never opped, so his set is refused and the flag must still read
        // true afterwards.
        assertTrue(s.run("join bob", "/simpleelevator set opOnlyBreak false").contains("[bob] You do not have permission"));
        assertTrue(ElevatorBreakGuard.isOpOnlyBreak());
    }

    @Test
    void statusListsTheEightSettings() throws Exception {
        Server s = new Server(dir);
        // Turning opOnlyUse on first makes five settings true. The newline after each name in the
        // match makes sure a whole name matched, not just the start of one.
        String out = s.run("/simpleelevator set opOnlyUse true", "/simpleelevator status");
        for (String on : new String[]{"teleportSound", "teleportParticles", "updateNotify", "allowCrafting", "opOnlyUse"}) {
            assertTrue(out.contains("[ TRUE ] " + on + "\n"), out);
        }
        for (String off : new String[]{"opPrivateBypass", "opOnlyInteract", "opOnlyBreak"}) {
            assertTrue(out.contains("[FALSE] " + off + "\n"), out);
        }
    }

    @Test
    void reloadAppliesTheFileAsEditedOnDisk() throws Exception {
        Server s = new Server(dir);
        File file = new File(s.data, "config.properties");
        // Edits the file on disk by plain text replacement, which works only because the default
        // file contains the exact line allowCrafting=true.
        Files.writeString(file.toPath(), Files.readString(file.toPath()).replace("allowCrafting=true", "allowCrafting=false"));

        assertTrue(s.run("/simpleelevator reload").contains("Settings reloaded from config.properties."));
        assertFalse(ElevatorCraftGuard.isAllowCrafting());
        assertTrue(s.run("/simpleelevator status").contains("[FALSE] allowCrafting"));
    }

    @Test
    void configFileRules() throws Exception {
        // No Server here: loadOrCreate is called directly on a data folder holding a hand-written
        // file.
        File data = new File(dir, "data");
        data.mkdirs();
        File file = new File(data, "config.properties");

        // Old keys carry over to the new ones; an unknown key is dropped and the file rewritten
        Files.writeString(file.toPath(), "teleportSoundEnabled=false\nteleportParticlesEnabled=false\n"
                + "updateNotifyEnabled=false\nprivateOpBypass=true\nsomethingElse=1\n");
        ElevatorConfig cfg = ElevatorConfig.loadOrCreate(data);
        assertFalse(cfg.isTeleportSoundEnabled());
        assertFalse(cfg.isTeleportParticlesEnabled());
        assertFalse(cfg.isUpdateNotifyEnabled());
        assertTrue(cfg.isPrivateOpBypass());
        Properties p = load(data);
        assertEquals("false", p.getProperty("teleportSound"));
        assertEquals("true", p.getProperty("opPrivateBypass"));
        // The four old keys carry over under new names and the four missing settings are filled
        // with defaults, which gives eight; somethingElse is not kept.
        assertEquals(8, p.size(), p.toString());

        // A changed setting survives a restart
        cfg.setOpOnlyInteract(true);
        // setOpOnlyInteract changes only the object in memory. saveSetting writes that one key,
        // and a second loadOrCreate on the same folder must read it back.
        cfg.saveSetting(data, ElevatorConfig.KEY_OP_ONLY_INTERACT, true);
        assertTrue(ElevatorConfig.loadOrCreate(data).isOpOnlyInteract());
    }
}
