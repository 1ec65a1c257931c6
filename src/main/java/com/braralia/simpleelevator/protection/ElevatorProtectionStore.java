/*
 * Keeps per-block elevator protection (private flag, owner UUID and lowercased name whitelist) in
 * a static in-memory map keyed by world and coordinates, and mirrors it to a properties file in a
 * data folder. init must run first: it resolves the file, loads every stored entry and starts a
 * daemon thread. That thread writes the whole map back about every three seconds, but only after a
 * change has set the dirty flag. The permission queries read the map, while the mutators change
 * entries in place and set that flag instead of writing, and shutdown stops the thread and does
 * one final synchronous write.
 */
package com.braralia.simpleelevator.protection;

import com.hypixel.hytale.server.core.universe.world.World;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Persistent storage for elevator protections (private/owner/whitelist).
 *
 * Key: world|x|y|z
 * Value: isPrivate;ownerUuid;whitelistCsv
 */
public final class ElevatorProtectionStore {

    /**
     * One file in the data folder given to init holds the entries of every world.
     */
    private static final String FILE_NAME = "elevator-protection.properties";
    /**
     * Sleep between flusher checks, so a change reaches disk within roughly this delay unless
     * shutdown flushes it first.
     */
    private static final long FLUSH_INTERVAL_MS = 3000L;

    /**
     * Mutable record for one block; while held in DATA its fields are changed in place by the
     * synchronized mutators.
     */
    public static final class Entry {
        public boolean isPrivate;
        public UUID owner;
        /**
         * Insertion-ordered and duplicate-free, so the serialized CSV keeps the order names were
         * added and a repeated name is stored once.
         */
        public final Set<String> whitelist = new LinkedHashSet<>();

        /**
         * Builds the three-field value from the private flag, the owner UUID or "-" when there is
         * none, and the comma-joined whitelist; e.g. a private block with no owner and names
         * alice, bob gives "true;-;alice,bob".
         */
        String serialize() {
            final String priv = String.valueOf(isPrivate);
            final String own = (owner == null) ? "-" : owner.toString();
            final String wl = String.join(",", this.whitelist);
            return priv + ";" + own + ";" + wl;
        }

        /**
         * Reverses serialize leniently: missing trailing fields keep their defaults, and null or
         * blank input yields a public, ownerless entry with an empty whitelist.
         */
        static Entry deserialize(String raw) {
            Entry e = new Entry();
            if (raw == null || raw.isBlank()) return e;
            // With a limit of 3, anything after the second semicolon stays in the whitelist part
            // instead of being split further.
            String[] parts = raw.split(";", 3);

            if (parts.length > 0) {
                // parseBoolean is true only for "true" in any letter case; any other text reads as
                // public.
                e.isPrivate = Boolean.parseBoolean(parts[0].trim());
            }

            if (parts.length > 1) {
                String o = parts[1].trim();
                if (!o.isBlank() && !o.equals("-")) {
                    // A malformed UUID leaves the owner null instead of dropping the whole entry.
                    try { e.owner = UUID.fromString(o); } catch (IllegalArgumentException ignored) {}
                }
            }

            if (parts.length > 2) {
                String wl = parts[2];
                if (wl != null && !wl.isBlank()) {
                    for (String n : wl.split(",")) {
                        // Names are trimmed and lowercased on load to match the form canUse
                        // compares against; empty pieces, such as the middle of "a,,b", are
                        // skipped.
                        String t = n.trim().toLowerCase(Locale.ROOT);
                        if (!t.isBlank()) e.whitelist.add(t);
                    }
                }
            }
            return e;
        }
    }

    /**
     * The getters read this map without the class lock, while the mutators and flushNow change or
     * copy it under that lock.
     */
    private static final Map<String, Entry> DATA = new ConcurrentHashMap<>();

    private static File file;
    private static volatile boolean initialized = false;
    /**
     * Set by each actual change and cleared by the flusher just before it writes, so a change made
     * during a write triggers another write.
     */
    private static final AtomicBoolean dirty = new AtomicBoolean(false);
    private static final AtomicBoolean running = new AtomicBoolean(false);

    private static Thread flusher;

    private ElevatorProtectionStore() {}

    /* =========================================================
       OP BYPASS CONFIG
       ========================================================= */
    private static volatile boolean opBypass = false;

    /**
     * When on, operators pass the private check in both canUse and canEdit.
     */
    public static void setOpBypass(boolean value) {
        opBypass = value;
    }

    /* =========================================================
       INIT / SHUTDOWN
       ========================================================= */
    public static synchronized void init(File dataFolder) {
        // Calls after a successful init do nothing, so the file is loaded and the thread started
        // only once until shutdown.
        if (initialized) return;

        if (dataFolder == null) {
            dataFolder = new File("mods/SimpleElevator");
        }
        if (!dataFolder.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dataFolder.mkdirs();
        }

        file = new File(dataFolder, FILE_NAME);
        // Loading before the flusher starts means the first flush writes back what was read plus
        // later changes, not an empty map.
        load();

        startFlusher();
        initialized = true;
    }

    /**
     * Stops the background thread and writes synchronously so changes since the last periodic
     * flush are kept; init can run again afterwards.
     */
    public static synchronized void shutdown() {
        if (!initialized) return;
        running.set(false);
        if (flusher != null) {
            // The interrupt wakes the thread from its sleep so it returns at once instead of
            // waiting out the interval.
            flusher.interrupt();
        }
        flushNow();
        initialized = false;
    }

    /* =========================================================
       PUBLIC API
       ========================================================= */
    public static boolean isPrivate(World world, int x, int y, int z) {
        Entry e = DATA.get(key(world, x, y, z));
        return e != null && e.isPrivate;
    }

    public static UUID getOwner(World world, int x, int y, int z) {
        Entry e = DATA.get(key(world, x, y, z));
        return e == null ? null : e.owner;
    }

    /**
     * Returns an immutable copy so callers cannot alter the stored set, and the lock keeps the
     * copy from racing a concurrent add or remove.
     */
    public static synchronized List<String> getWhitelist(World world, int x, int y, int z) {
        Entry e = DATA.get(key(world, x, y, z));
        return e == null ? List.of() : List.copyOf(e.whitelist);
    }

    /** Use/Interact permission (supports op bypass). */
    public static synchronized boolean canUse(World world, int x, int y, int z,
                                 UUID uuid, String playerName, boolean isOp) {

        Entry e = DATA.get(key(world, x, y, z));
        // A block without an entry, or marked public, is usable by anyone, even a caller with no
        // UUID or name.
        if (e == null || !e.isPrivate) return true;

        // Operators pass here only while the bypass setting is on; otherwise they go through the
        // owner and whitelist checks like anyone else.
        if (isOp && opBypass) return true;

        if (uuid != null && uuid.equals(e.owner)) return true;

        // The name is trimmed and lowercased before lookup, e.g. " Alice " matches a stored
        // "alice".
        return playerName != null && e.whitelist.contains(playerName.trim().toLowerCase(Locale.ROOT));
    }

    /** Edit permission: OWNER-ONLY on private elevators (except OP bypass). */
    public static boolean canEdit(World world, int x, int y, int z,
                                  UUID uuid, boolean isOp) {

        Entry e = DATA.get(key(world, x, y, z));
        if (e == null || !e.isPrivate) return true;

        if (isOp && opBypass) return true;

        // Only the owner passes: whitelisted names grant use but never edit, and a null UUID or an
        // ownerless private entry denies everyone but bypassing operators.
        boolean allowed = (uuid != null && uuid.equals(e.owner));
        if (!allowed) {
            System.out.println("[SimpleElevator] edit denied on private elevator (" + x + "," + y + "," + z
                    + ") for uuid=" + uuid + " isOp=" + isOp);
        }
        return allowed;
    }

    public static synchronized boolean setPrivate(World world, int x, int y, int z, boolean value, UUID ownerIfNone) {
        String k = key(world, x, y, z);
        Entry e = DATA.computeIfAbsent(k, kk -> new Entry());

        e.isPrivate = value;
        // An existing owner is kept; the given owner is assigned only when the block becomes
        // private without one.
        if (value && e.owner == null) e.owner = ownerIfNone;

        if (!value) {
            // Going public drops the entry only when nothing else is stored; e.g. a public entry
            // with no owner and no names is removed, but one with an owner stays so the owner is
            // kept if it turns private again.
            if (e.whitelist.isEmpty() && e.owner == null) {
                DATA.remove(k);
            }
        }

        markDirty();
        // Returns the flag just set, also when the entry was removed.
        return e.isPrivate;
    }

    public static synchronized boolean addPlayer(World world, int x, int y, int z, String name) {
        String clean = sanitizeName(name);
        if (clean.isBlank()) return false;

        // Adding a name to an unknown block creates a public entry that carries only the
        // whitelist.
        Entry e = DATA.computeIfAbsent(key(world, x, y, z), kk -> new Entry());
        // Set.add returns false for a name already present, so a duplicate neither marks the store
        // dirty nor reports success.
        boolean changed = e.whitelist.add(clean);
        if (changed) markDirty();
        return changed;
    }

    public static synchronized boolean removePlayer(World world, int x, int y, int z, String name) {
        String clean = sanitizeName(name);
        if (clean.isBlank()) return false;

        Entry e = DATA.get(key(world, x, y, z));
        // No entry means nothing to remove, and none is created here.
        if (e == null) return false;

        boolean changed = e.whitelist.remove(clean);
        if (changed) markDirty();
        return changed;
    }

    /**
     * Trims, lowercases and keeps only a-z, digits, underscore, dot and hyphen, e.g. " Bob!X "
     * becomes "bobx"; null or fully stripped input becomes empty, which both callers reject.
     */
    private static String sanitizeName(String name) {
        if (name == null) return "";
        String t = name.trim().toLowerCase(Locale.ROOT);
        return t.replaceAll("[^a-z0-9_.\\-]", "");
    }

    public static synchronized void clear(World world, int x, int y, int z) {
        // Only an actual removal marks the store dirty, so clearing an unprotected block causes no
        // write.
        if (DATA.remove(key(world, x, y, z)) != null) {
            markDirty();
        }
    }

    /* =========================================================
       KEY
       ========================================================= */
    private static final Map<World, String> WORLD_KEY_CACHE = new ConcurrentHashMap<>();

    /**
     * Builds keys such as "world|10|64|-3"; a null world uses the literal prefix "world", so all
     * null-world positions share one namespace.
     */
    private static String key(World world, int x, int y, int z) {
        // Each World instance is resolved once and cached, so the reflective lookup runs only on
        // first use of that instance.
        String wk = (world == null) ? "world" : WORLD_KEY_CACHE.computeIfAbsent(world, ElevatorProtectionStore::resolveWorldKey);
        return wk + "|" + x + "|" + y + "|" + z;
    }

    private static String resolveWorldKey(World world) {
        if (world == null) return "world";
        // Tries these accessors in order and takes the first non-null, non-blank result; a missing
        // method or any thrown error moves on to the next.
        for (String method : new String[]{"getId", "getName", "getIdentifier", "getWorldId"}) {
            try {
                Method m = world.getClass().getMethod(method);
                m.setAccessible(true);
                Object out = m.invoke(world);
                if (out == null) continue;
                String s = out.toString().trim();
                if (s.isBlank()) continue;
                return s;
            } catch (Throwable ignored) {}
        }
        // Falls back to the world's toString, and to "world" if that is blank.
        String s = String.valueOf(world).trim();
        return s.isBlank() ? "world" : s;
    }

    /* =========================================================
       LOAD / FLUSH
       ========================================================= */
    private static void load() {
        // Clearing first means a missing file leaves an empty store rather than old entries.
        DATA.clear();
        if (file == null || !file.exists()) return;

        Properties p = new Properties();
        try (InputStream is = new FileInputStream(file)) {
            p.load(is);
            for (String k : p.stringPropertyNames()) {
                String v = p.getProperty(k);
                // A key with a blank value is not loaded, so it is dropped from the file at the
                // next flush.
                if (v == null || v.isBlank()) continue;
                DATA.put(k, Entry.deserialize(v));
            }
        } catch (IOException | IllegalArgumentException e) {
            // Keep the unreadable file as it is: no flush writes over it
            System.out.println("[SimpleElevator] Could not read " + file + ": " + e.getMessage());
            file = null;
        }
    }

    private static void markDirty() {
        dirty.set(true);
    }

    private static void startFlusher() {
        running.set(true);
        // Wakes every interval and writes only if something changed; an interrupt during the sleep
        // ends the thread at once.
        flusher = new Thread(() -> {
            while (running.get()) {
                try {
                    Thread.sleep(FLUSH_INTERVAL_MS);
                } catch (InterruptedException ie) {
                    return;
                }
                // getAndSet clears the flag before writing, so a change arriving mid-write is
                // picked up in the next round.
                if (dirty.getAndSet(false)) {
                    flushNow();
                }
            }
        }, "SimpleElevator-ProtectionFlush");
        // As a daemon the thread does not keep the JVM alive if shutdown is never called.
        flusher.setDaemon(true);
        flusher.start();
    }

    /**
     * Shares the class lock with the mutators, so the map copied into the file never holds a
     * half-applied change.
     */
    private static synchronized void flushNow() {
        // A null file, as left by a failed load, turns every flush into a no-op.
        if (file == null) return;

        Properties p = new Properties();
        for (Map.Entry<String, Entry> e : DATA.entrySet()) {
            if (e.getKey() == null || e.getKey().isBlank()) continue;
            if (e.getValue() == null) continue;
            p.setProperty(e.getKey(), e.getValue().serialize());
        }

        // Opening the stream truncates the file, so each flush rewrites the whole map rather than
        // appending.
        try (OutputStream os = new FileOutputStream(file)) {
            p.store(os, "Simple Elevator protection (private/owner/whitelist) per block");
        } catch (IOException e) {
            System.out.println("[SimpleElevator] Could not write " + file + ": " + e.getMessage());
            markDirty(); // written again at the next flush
        }
    }
}
