/*
 * Checks once, on a daemon thread, whether a newer version is published. fetch downloads the body,
 * pulls out the first "version" string with a regex and stores it, and sets done whatever happens.
 * Callers poll isDone, then isUpdateAvailable, which compares that value part by part with the
 * current version. latestVersion and done are volatile so the worker's writes are seen by other
 * threads.
 */
package com.braralia.simpleelevator.update;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the update JSON once, off the server thread, and compares its "version" with ours.
 */
public final class UpdateChecker {

    private static final int TIMEOUT_MS = 5000;
    /**
     * Captures the first quoted value of a "version" key, e.g. "version" : "1.2.0" gives 1.2.0.
     */
    private static final Pattern VERSION_FIELD = Pattern.compile("\"version\"\\s*:\\s*\"([^\"]*)\"");

    private final String url;
    private final String currentVersion;

    private volatile String latestVersion;
    /**
     * Set in finally, so it becomes true on success and failure alike; after a failed fetch or no
     * match, latestVersion stays null.
     */
    private volatile boolean done;

    public UpdateChecker(String url, String currentVersion) {
        this.url = url;
        this.currentVersion = currentVersion;
    }

    public void startAsync() {
        Thread t = new Thread(this::fetch, "SimpleElevator-UpdateCheck");
        // Daemon so a stalled request cannot keep the JVM from exiting.
        t.setDaemon(true);
        t.start();
    }

    private void fetch() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            try (InputStream in = conn.getInputStream()) {
                Matcher m = VERSION_FIELD.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                if (m.find()) latestVersion = m.group(1).trim();
            }
        } catch (Exception e) {
            System.out.println("[SimpleElevator] Update check failed: " + e.getClass().getSimpleName());
        } finally {
            done = true;
        }
    }

    public boolean isDone() {
        return done;
    }

    /** True only when the fetch worked and its version is newer than the current one. */
    public boolean isUpdateAvailable() {
        // Read once into a local so the null check and the comparison see the same value.
        String latest = latestVersion;
        return latest != null && compareVersions(latest, currentVersion) > 0;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    // Compares the numbers of two versions part by part ("4.0.2-275" -> 4, 0, 2, 275); missing parts count as 0
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\D+");
        String[] pb = b.split("\\D+");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // split gives an empty first part when the text starts with a non-digit ("v1.2" gives
            // "", "1", "2"), so empty parts count as 0.
            long na = i < pa.length && !pa[i].isEmpty() ? Long.parseLong(pa[i]) : 0;
            long nb = i < pb.length && !pb[i].isEmpty() ? Long.parseLong(pb[i]) : 0;
            if (na != nb) return Long.compare(na, nb);
        }
        return 0;
    }
}
