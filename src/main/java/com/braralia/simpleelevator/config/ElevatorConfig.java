/*
 * Loads, repairs and writes the elevator settings, stored as eight boolean entries in
 * config.properties inside a data folder. loadOrCreate starts from built-in defaults and overlays
 * values read from the file, after mapping older key names to current ones. It rewrites the file
 * when anything was missing, renamed or extra, then turns the result into an instance through
 * fromProperties. Instances hold plain mutable flags. saveSetting writes the current flags plus
 * one override through the same writer, which emits the eight keys in a fixed order under a
 * header, so unknown and legacy keys drop out of the file whenever it is rewritten.
 */
package com.braralia.simpleelevator.config;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

public final class ElevatorConfig {

    private static final String FILE_NAME = "config.properties";

    public static final String KEY_TP_SOUND = "teleportSound";
    public static final String KEY_TP_PARTICLES = "teleportParticles";
    public static final String KEY_UPDATE_NOTIFY = "updateNotify";
    public static final String KEY_ALLOW_CRAFTING = "allowCrafting";
    public static final String KEY_PRIVATE_OP_BYPASS = "opPrivateBypass";
    public static final String KEY_OP_ONLY_USE = "opOnlyUse";
    public static final String KEY_OP_ONLY_INTERACT = "opOnlyInteract";
    public static final String KEY_OP_ONLY_BREAK = "opOnlyBreak";

    private static final String DEFAULT_TP_SOUND = "true";
    private static final String DEFAULT_TP_PARTICLES = "true";
    private static final String DEFAULT_UPDATE_NOTIFY = "true";
    private static final String DEFAULT_ALLOW_CRAFTING = "true";
    private static final String DEFAULT_PRIVATE_OP_BYPASS = "false";
    private static final String DEFAULT_OP_ONLY_USE = "false";
    private static final String DEFAULT_OP_ONLY_INTERACT = "false";
    private static final String DEFAULT_OP_ONLY_BREAK = "false";

    /**
     * These are the keys read from the file and kept; any other String key found in the file,
     * legacy names included, makes loadOrCreate rewrite it.
     */
    private static final Set<String> ALLOWED_KEYS = Set.of(
            KEY_TP_SOUND,
            KEY_TP_PARTICLES,
            KEY_UPDATE_NOTIFY,
            KEY_ALLOW_CRAFTING,
            KEY_PRIVATE_OP_BYPASS,
            KEY_OP_ONLY_USE,
            KEY_OP_ONLY_INTERACT,
            KEY_OP_ONLY_BREAK
    );

    /**
     * Maps each current key to the older name it replaces, and only four settings have one; the
     * old value is used only when the current key is absent.
     */
    private static final Map<String, String> LEGACY_KEYS = Map.of(
            KEY_TP_SOUND, "teleportSoundEnabled",
            KEY_TP_PARTICLES, "teleportParticlesEnabled",
            KEY_UPDATE_NOTIFY, "updateNotifyEnabled",
            KEY_PRIVATE_OP_BYPASS, "privateOpBypass"
    );

    private boolean teleportSoundEnabled;
    private boolean teleportParticlesEnabled;
    private boolean updateNotifyEnabled;
    private boolean allowCrafting;
    private boolean privateOpBypass;
    private boolean opOnlyUse;
    private boolean opOnlyInteract;
    private boolean opOnlyBreak;

    /**
     * The parameters are not in field declaration order, and fromProperties passes its arguments
     * in exactly this order, so changing one means changing the other; all are booleans, so a swap
     * still compiles.
     */
    private ElevatorConfig(
            boolean teleportSoundEnabled,
            boolean updateNotifyEnabled,
            boolean teleportParticlesEnabled,
            boolean opOnlyUse,
            boolean opOnlyInteract,
            boolean privateOpBypass,
            boolean opOnlyBreak,
            boolean allowCrafting
    ) {
        this.teleportSoundEnabled = teleportSoundEnabled;
        this.updateNotifyEnabled = updateNotifyEnabled;
        this.teleportParticlesEnabled = teleportParticlesEnabled;
        this.opOnlyUse = opOnlyUse;
        this.opOnlyInteract = opOnlyInteract;
        this.privateOpBypass = privateOpBypass;
        this.opOnlyBreak = opOnlyBreak;
        this.allowCrafting = allowCrafting;
    }

    public boolean isTeleportSoundEnabled() {
        return teleportSoundEnabled;
    }

    public boolean isTeleportParticlesEnabled() {
        return teleportParticlesEnabled;
    }

    public boolean isUpdateNotifyEnabled() {
        return updateNotifyEnabled;
    }

    public boolean isAllowCrafting() {
        return allowCrafting;
    }

    public boolean isPrivateOpBypass() {
        return privateOpBypass;
    }

    public boolean isOpOnlyUse() {
        return opOnlyUse;
    }

    public boolean isOpOnlyInteract() {
        return opOnlyInteract;
    }

    public boolean isOpOnlyBreak() {
        return opOnlyBreak;
    }

    /**
     * Setters change memory only; nothing reaches the file until saveSetting is called.
     */
    public void setTeleportSoundEnabled(boolean value) {
        this.teleportSoundEnabled = value;
    }

    public void setTeleportParticlesEnabled(boolean value) {
        this.teleportParticlesEnabled = value;
    }

    public void setUpdateNotifyEnabled(boolean value) {
        this.updateNotifyEnabled = value;
    }

    public void setAllowCrafting(boolean value) {
        this.allowCrafting = value;
    }

    public void setPrivateOpBypass(boolean value) {
        this.privateOpBypass = value;
    }

    public void setOpOnlyUse(boolean value) {
        this.opOnlyUse = value;
    }

    public void setOpOnlyInteract(boolean value) {
        this.opOnlyInteract = value;
    }

    public void setOpOnlyBreak(boolean value) {
        this.opOnlyBreak = value;
    }

    /**
     * Writes all eight current flags, with the value for key replacing that one entry, and returns
     * false for a null folder or a failed write. The fields are not changed: saveSetting(folder,
     * "opOnlyUse", true) while opOnlyUse is false puts opOnlyUse=true in the file, but
     * isOpOnlyUse() still returns false. A key outside the eight names is set in p but never
     * written, since writeProperties emits only those keys.
     */
    public boolean saveSetting(File dataFolder, String key, boolean value) {
        if (dataFolder == null) {
            return false;
        }
        File file = new File(dataFolder, FILE_NAME);
        Properties p = new Properties();
        p.setProperty(KEY_TP_SOUND, String.valueOf(teleportSoundEnabled));
        p.setProperty(KEY_TP_PARTICLES, String.valueOf(teleportParticlesEnabled));
        p.setProperty(KEY_UPDATE_NOTIFY, String.valueOf(updateNotifyEnabled));
        p.setProperty(KEY_ALLOW_CRAFTING, String.valueOf(allowCrafting));
        p.setProperty(KEY_PRIVATE_OP_BYPASS, String.valueOf(privateOpBypass));
        p.setProperty(KEY_OP_ONLY_USE, String.valueOf(opOnlyUse));
        p.setProperty(KEY_OP_ONLY_INTERACT, String.valueOf(opOnlyInteract));
        p.setProperty(KEY_OP_ONLY_BREAK, String.valueOf(opOnlyBreak));
        p.setProperty(key, String.valueOf(value));
        return writeProperties(file, p);
    }

    /**
     * Returns the settings to use and creates or repairs the file as a side effect; write failures
     * are only logged, so defaults or file values are still returned.
     */
    public static ElevatorConfig loadOrCreate(File dataFolder) {
        if (dataFolder == null) {
            // This relative path is resolved against the process working directory.
            dataFolder = new File("mods/SimpleElevatorV2");
        }
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }

        File file = new File(dataFolder, FILE_NAME);
        // Starts as the defaults and ends as the effective settings; it is both what gets returned
        // and what gets written.
        Properties target = new Properties();
        target.setProperty(KEY_TP_SOUND, DEFAULT_TP_SOUND);
        target.setProperty(KEY_TP_PARTICLES, DEFAULT_TP_PARTICLES);
        target.setProperty(KEY_UPDATE_NOTIFY, DEFAULT_UPDATE_NOTIFY);
        target.setProperty(KEY_ALLOW_CRAFTING, DEFAULT_ALLOW_CRAFTING);
        target.setProperty(KEY_PRIVATE_OP_BYPASS, DEFAULT_PRIVATE_OP_BYPASS);
        target.setProperty(KEY_OP_ONLY_USE, DEFAULT_OP_ONLY_USE);
        target.setProperty(KEY_OP_ONLY_INTERACT, DEFAULT_OP_ONLY_INTERACT);
        target.setProperty(KEY_OP_ONLY_BREAK, DEFAULT_OP_ONLY_BREAK);

        Properties loaded = new Properties();
        boolean needWrite = false;

        // A missing file is created holding just the defaults.
        if (!file.exists()) {
            writeProperties(file, target);
            return fromProperties(target);
        }

        try (InputStream is = new FileInputStream(file)) {
            loaded.load(is);
        } catch (IOException ignored) {
            writeProperties(file, target);
            return fromProperties(target);
        }

        for (Map.Entry<String, String> legacy : LEGACY_KEYS.entrySet()) {
            String newKey = legacy.getKey();
            String oldKey = legacy.getValue();
            // For example, a file with only teleportSoundEnabled=false gets teleportSound=false
            // here and is flagged for rewrite, so the next write stores it under the new name and
            // drops the old one. If both names exist, the current one wins.
            if (loaded.getProperty(newKey) == null && loaded.getProperty(oldKey) != null) {
                loaded.setProperty(newKey, loaded.getProperty(oldKey));
                needWrite = true;
            }
        }

        // Values are copied as read, not validated; Boolean.parseBoolean later treats any text
        // other than true, ignoring case, such as yes, as false.
        for (String k : ALLOWED_KEYS) {
            String v = loaded.getProperty(k);
            if (v != null) {
                target.setProperty(k, v);
            } else {
                needWrite = true;
            }
        }

        // One unknown key is enough, hence the break; legacy keys migrated above are still in
        // loaded and trigger this as well.
        for (Object keyObj : loaded.keySet()) {
            if (!(keyObj instanceof String k)) {
                continue;
            }
            if (!ALLOWED_KEYS.contains(k)) {
                needWrite = true;
                break;
            }
        }

        // This last check compares values after trimming, so a value differing only by surrounding
        // whitespace does not force a rewrite.
        if (!needWrite && !samePropertiesStrict(loaded, target)) {
            needWrite = true;
        }

        if (needWrite) {
            writeProperties(file, target);
        }

        return fromProperties(target);
    }

    /**
     * Falls back to the matching default for any key that is absent.
     */
    private static ElevatorConfig fromProperties(Properties p) {
        boolean tpSound = Boolean.parseBoolean(p.getProperty(KEY_TP_SOUND, DEFAULT_TP_SOUND));
        boolean tpParticles = Boolean.parseBoolean(p.getProperty(KEY_TP_PARTICLES, DEFAULT_TP_PARTICLES));
        boolean updateNotify = Boolean.parseBoolean(p.getProperty(KEY_UPDATE_NOTIFY, DEFAULT_UPDATE_NOTIFY));
        boolean allowCrafting = Boolean.parseBoolean(p.getProperty(KEY_ALLOW_CRAFTING, DEFAULT_ALLOW_CRAFTING));
        boolean privateOpBypass = Boolean.parseBoolean(p.getProperty(KEY_PRIVATE_OP_BYPASS, DEFAULT_PRIVATE_OP_BYPASS));
        boolean opOnlyUse = Boolean.parseBoolean(p.getProperty(KEY_OP_ONLY_USE, DEFAULT_OP_ONLY_USE));
        boolean opOnlyInteract = Boolean.parseBoolean(p.getProperty(KEY_OP_ONLY_INTERACT, DEFAULT_OP_ONLY_INTERACT));
        boolean opOnlyBreak = Boolean.parseBoolean(p.getProperty(KEY_OP_ONLY_BREAK, DEFAULT_OP_ONLY_BREAK));

        return new ElevatorConfig(tpSound, updateNotify, tpParticles, opOnlyUse, opOnlyInteract, privateOpBypass, opOnlyBreak, allowCrafting);
    }

    /**
     * Overwrites the whole file and returns true only if every line was written and the stream
     * closed without an IOException; otherwise it logs to standard output and returns false.
     */
    private static boolean writeProperties(File file, Properties p) {
        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            bw.write("#################################\n# Simple Elevator Configuration #\n#################################");
            bw.newLine();

            writeEntry(bw, KEY_TP_SOUND, p, "Play a sound when teleporting");
            writeEntry(bw, KEY_TP_PARTICLES, p, "Show particles when teleporting");
            writeEntry(bw, KEY_UPDATE_NOTIFY, p, "Notify ops when an update is available");
            writeEntry(bw, KEY_ALLOW_CRAFTING, p, "Allow crafting elevator blocks");
            writeEntry(bw, KEY_PRIVATE_OP_BYPASS, p, "Allow ops to bypass private elevator protection (owner/whitelist only when false)");
            writeEntry(bw, KEY_OP_ONLY_USE, p, "Only allow ops to use elevators");
            writeEntry(bw, KEY_OP_ONLY_INTERACT, p, "Only allow ops to configure elevator blocks");
            writeEntry(bw, KEY_OP_ONLY_BREAK, p, "Only allow ops to break elevator blocks");

            return true;
        } catch (IOException e) {
            System.out.println("[SimpleElevator] Could not write " + file + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Writes a blank line, the comment line and key=value; every caller fills all eight keys
     * first, so the value is never missing.
     */
    private static void writeEntry(BufferedWriter bw, String key, Properties p, String comment) throws IOException {
        bw.newLine();
        bw.write("# " + comment);
        bw.newLine();
        bw.write(key + "=" + p.getProperty(key));
        bw.newLine();
    }

    /**
     * Returns true only if both hold the same number of entries and every String key of second has
     * the same trimmed value in first; non-String keys are skipped but still count toward the
     * size.
     */
    private static boolean samePropertiesStrict(Properties first, Properties second) {
        if (first.size() != second.size()) {
            return false;
        }
        for (Object kObj : second.keySet()) {
            if (!(kObj instanceof String k)) {
                continue;
            }
            String av = first.getProperty(k);
            String bv = second.getProperty(k);
            if (!Objects.equals(trimOrNull(av), trimOrNull(bv))) {
                return false;
            }
        }
        return true;
    }

    private static String trimOrNull(String s) {
        return (s == null) ? null : s.trim();
    }
}
