/*
 * Keeps one facing per elevator block in memory, keyed by world and coordinates, and saves it to a
 * properties file in the data folder. `init` loads the file and starts a daemon thread that checks
 * every three seconds for pending changes and rewrites the whole file. `shutdown` stops that
 * thread and writes once more. The setters raise a shared dirty flag, which the flusher clears
 * before each write. Reads go straight to the concurrent map, so `getFacing` also runs before
 * `init`; it then finds no stored value.
 */
package com.braralia.simpleelevator.direction;

import com.hypixel.hytale.server.core.universe.world.World;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ElevatorDirectionStore {

    private static final String FILE_NAME = "elevator-facing.properties";
    /**
     * A change reaches disk about three to six seconds after it is marked, because the flag is
     * only checked after each full sleep.
     */
    private static final long FLUSH_INTERVAL_MS = 3000L;

    /**
     * Maps "worldKey|x|y|z" to a facing id; it is concurrent because callers and the flusher
     * thread use it at the same time.
     */
    private static final Map<String, String> DATA = new ConcurrentHashMap<>();
    /**
     * While this is null, `flushNow` writes nothing: before `init`, or after a failed `load`.
     */
    private static File file;
    private static volatile boolean initialized = false;

    /**
     * Cleared by `getAndSet` just before a write, so a change made during the write sets it again
     * and is saved on the next tick.
     */
    private static final AtomicBoolean dirty = new AtomicBoolean(false);
    private static final AtomicBoolean running = new AtomicBoolean(false);
    private static Thread flusher;

    private ElevatorDirectionStore() {}

    public static synchronized void init(File dataFolder) {
        // A second call does nothing, even with another folder.
        if (initialized) return;

        if (dataFolder == null) dataFolder = new File("mods/SimpleElevator");
        if (!dataFolder.exists()) dataFolder.mkdirs();

        file = new File(dataFolder, FILE_NAME);
        // Loading before the flusher starts keeps an empty map from being written over the saved
        // file.
        load();
        startFlusher("SimpleElevator-FacingFlush");
        initialized = true;
    }

    public static synchronized void shutdown() {
        if (!initialized) return;
        // Clearing `running` and interrupting ends the sleeping thread; the following flush writes
        // the map whether or not it is dirty.
        running.set(false);
        if (flusher != null) {
            flusher.interrupt();
        }
        flushNow();
        initialized = false;
    }

    public static ElevatorFacing getFacing(World world, int x, int y, int z) {
        String raw = DATA.get(key(world, x, y, z));
        return ElevatorFacing.fromString(raw);
    }

    /**
     * Null removes the entry. The flag is raised only when the stored id changes, so setting EAST
     * over EAST writes nothing.
     */
    public static ElevatorFacing setFacing(World world, int x, int y, int z, ElevatorFacing facing) {
        String k = key(world, x, y, z);
        if (facing == null) {
            if (DATA.remove(k) != null) markDirty();
            return null;
        }
        String next = facing.getId();
        String prev = DATA.put(k, next);
        if (!next.equals(prev)) markDirty();
        return facing;
    }

    public static ElevatorFacing cycleFacing(World world, int x, int y, int z) {
        ElevatorFacing current = getFacing(world, x, y, z);
        // A block with no facing starts at WEST; after that, `ElevatorFacing.next` sets the order.
        ElevatorFacing next = current == null ? ElevatorFacing.WEST : current.next();
        DATA.put(key(world, x, y, z), next.getId());
        markDirty();
        return next;
    }

    public static void clearFacing(World world, int x, int y, int z) {
        if (DATA.remove(key(world, x, y, z)) != null) markDirty();
    }

    private static void markDirty() {
        dirty.set(true);
    }

    // Background daemon that periodically writes pending changes to disk
    private static void startFlusher(String threadName) {
        running.set(true);
        flusher = new Thread(() -> {
            while (running.get()) {
                try {
                    Thread.sleep(FLUSH_INTERVAL_MS);
                } catch (InterruptedException ie) {
                    return;
                }
                if (dirty.getAndSet(false)) {
                    flushNow();
                }
            }
        }, threadName);
        flusher.setDaemon(true);
        flusher.start();
    }

    /**
     * Uses the class lock, like `init` and `shutdown`, so a flush from the thread and one from
     * `shutdown` never write the file at the same time.
     */
    private static synchronized void flushNow() {
        if (file == null) return;

        Properties p = new Properties();
        for (Map.Entry<String, String> e : DATA.entrySet()) {
            if (e.getKey() == null || e.getKey().isBlank()) continue;
            if (e.getValue() == null || e.getValue().isBlank()) continue;
            p.setProperty(e.getKey(), e.getValue());
        }

        // Rewrites the whole file from the current map on each flush.
        try (OutputStream os = new FileOutputStream(file)) {
            p.store(os, "Simple Elevator directional facing per block");
        } catch (IOException e) {
            System.out.println("[SimpleElevator] Could not write " + file + ": " + e.getMessage());
            markDirty(); // written again at the next flush
        }
    }

    private static final Map<World, String> WORLD_KEY_CACHE = new ConcurrentHashMap<>();

    // Key format: worldKey|x|y|z
    private static String key(World world, int x, int y, int z) {
        // A null world uses "world". Example: a world resolving to "main" with 10, 64, -3 gives
        // "main|10|64|-3".
        String wk = world == null
                ? "world"
                : WORLD_KEY_CACHE.computeIfAbsent(world, ElevatorDirectionStore::resolveWorldKey);
        return wk + "|" + x + "|" + y + "|" + z;
    }

    // Tries several possible accessor names via reflection, falling back to toString()
    private static String resolveWorldKey(World world) {
        if (world == null) return "world";

        // The first non-null, non-blank result wins, and a failing accessor is skipped, so `getId`
        // takes precedence over `getName`.
        for (String method : new String[]{"getId", "getName", "getIdentifier", "getWorldId"}) {
            try {
                Method m = world.getClass().getMethod(method);
                m.setAccessible(true);
                Object out = m.invoke(world);
                if (out == null) continue;
                String s = out.toString().trim();
                if (s.isBlank()) continue;
                return s;
            } catch (Throwable ignored) {

            }
        }

        // If no accessor works, `toString` is used; blank falls back to "world".
        String s = String.valueOf(world).trim();
        return s.isBlank() ? "world" : s;
    }

    private static void load() {
        DATA.clear();
        if (file == null || !file.exists()) return;

        Properties p = new Properties();
        try (InputStream is = new FileInputStream(file)) {
            p.load(is);
            for (String k : p.stringPropertyNames()) {
                String v = p.getProperty(k);
                // Blank values are dropped and values trimmed; keys are kept as read.
                if (v == null || v.isBlank()) continue;
                DATA.put(k, v.trim());
            }
        } catch (IOException | IllegalArgumentException e) {
            // Keep the unreadable file as it is: no flush writes over it
            System.out.println("[SimpleElevator] Could not read " + file + ": " + e.getMessage());
            file = null;
        }
    }
}
