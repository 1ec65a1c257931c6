/*
 * Holds five of the settings in memory for concurrent reads and writes and saves them to
 * config.properties on every change. init builds the single shared instance from an already loaded
 * ElevatorConfig, and get must be called only after it. Each setter stores its flag, then persist
 * rewrites the whole file from the current values of all five flags. Three of the entries are
 * written under the older names that ElevatorConfig.loadOrCreate maps to current names on its next
 * load.
 */
package com.braralia.simpleelevator.config;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ElevatorConfigLive {

    /**
     * This stays null until init runs.
     */
    private static ElevatorConfigLive instance;

    private final File configFile;

    private final AtomicBoolean teleportSoundEnabled;
    private final AtomicBoolean teleportParticlesEnabled;
    private final AtomicBoolean updateNotifyEnabled;
    private final AtomicBoolean opOnlyUse;
    private final AtomicBoolean opOnlyInteract;

    private ElevatorConfigLive(File configFile, ElevatorConfig initial) {
        this.configFile = configFile;
        this.teleportSoundEnabled = new AtomicBoolean(initial.isTeleportSoundEnabled());
        this.teleportParticlesEnabled = new AtomicBoolean(initial.isTeleportParticlesEnabled());
        this.updateNotifyEnabled = new AtomicBoolean(initial.isUpdateNotifyEnabled());
        this.opOnlyUse = new AtomicBoolean(initial.isOpOnlyUse());
        this.opOnlyInteract = new AtomicBoolean(initial.isOpOnlyInteract());
    }

    /**
     * Builds the file path from dataFolder without checking it; calling init again replaces the
     * instance that get returns.
     */
    public static void init(File dataFolder, ElevatorConfig initial) {
        File file = new File(dataFolder, "config.properties");
        instance = new ElevatorConfigLive(file, initial);
    }

    public static ElevatorConfigLive get() {
        // Calling get before init fails fast here.
        if (instance == null) {
            throw new IllegalStateException("[SimpleElevator] ElevatorConfigLive not initialized");
        }
        return instance;
    }

    public boolean isTeleportSoundEnabled() {
        return teleportSoundEnabled.get();
    }

    public boolean isTeleportParticlesEnabled() {
        return teleportParticlesEnabled.get();
    }

    public boolean isUpdateNotifyEnabled() {
        return updateNotifyEnabled.get();
    }

    public boolean isOpOnlyUse() {
        return opOnlyUse.get();
    }

    public boolean isOpOnlyInteract() {
        return opOnlyInteract.get();
    }

    /**
     * The flag changes before persist runs, so if writing fails the new value stays in memory
     * while the exception reaches the caller.
     */
    public void setTeleportSoundEnabled(boolean value) {
        teleportSoundEnabled.set(value);
        persist();
    }

    public void setTeleportParticlesEnabled(boolean value) {
        teleportParticlesEnabled.set(value);
        persist();
    }

    public void setUpdateNotifyEnabled(boolean value) {
        updateNotifyEnabled.set(value);
        persist();
    }

    public void setOpOnlyUse(boolean value) {
        opOnlyUse.set(value);
        persist();
    }

    public void setOpOnlyInteract(boolean value) {
        opOnlyInteract.set(value);
        persist();
    }

    /**
     * Synchronized, so concurrent setters write the file one at a time. Each write reads every
     * flag when it runs, so the file written last reflects every set made before that write began.
     */
    private synchronized void persist() {
        try (BufferedWriter bw = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(configFile), StandardCharsets.UTF_8)
        )) {
            bw.write("#################################\n# Simple Elevator Configuration #\n#################################");
            bw.newLine();
            writeEntry(bw, "teleportSoundEnabled", teleportSoundEnabled.get(), "Play a sound when teleporting");
            writeEntry(bw, "teleportParticlesEnabled", teleportParticlesEnabled.get(), "Show particles when teleporting");
            writeEntry(bw, "updateNotifyEnabled", updateNotifyEnabled.get(), "Notify ops when an update is available");
            writeEntry(bw, "opOnlyUse", opOnlyUse.get(), "Only allow ops to use elevators");
            writeEntry(bw, "opOnlyInteract", opOnlyInteract.get(), "Only allow ops to disguise elevator blocks");
        } catch (IOException e) {
            // The failure surfaces as an UncheckedIOException to whoever called the setter.
            throw new UncheckedIOException("[SimpleElevator] Could not write " + configFile, e);
        }
    }

    private static void writeEntry(BufferedWriter bw, String key, boolean value, String comment) throws IOException {
        bw.newLine();
        bw.write("# " + comment);
        bw.newLine();
        bw.write(key + "=" + value);
        bw.newLine();
    }
}
