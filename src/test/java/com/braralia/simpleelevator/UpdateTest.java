/*
 * Checks the update notice. A JDK HttpServer on a free local port serves a version JSON, and the
 * simpleelevator.updateUrl system property is pointed at it before the Server starts. The expected
 * notice shows the running version as 4.0.2-275. serve keeps the HTTP server in a field so the
 * AfterEach hook can stop it.
 */
package com.braralia.simpleelevator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braralia.simpleelevator.update.UpdateChecker;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateTest {

    private static final String NOTICE = "[SimpleElevator] Update available: ";

    @TempDir
    File dir;

    private HttpServer http;

    /** Serves {"version": version} on 127.0.0.1 and returns its URL. */
    private String serve(String version) throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/SimpleElevatorUpdate.json", ex -> {
            byte[] body = ("{\"version\": \"" + version + "\"}").getBytes(StandardCharsets.UTF_8);
            // The declared length matches the body, so exactly these bytes are sent.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/SimpleElevatorUpdate.json";
    }

    @AfterEach
    void stopHttp() {
        if (http != null) http.stop(0);
    }

    private String joinAndTick(String url) throws Exception {
        System.setProperty("simpleelevator.updateUrl", url);
        Server s = new Server(dir);
        return s.run("join alice", "tick 30");
    }

    @Test
    void aNewerVersionIsToldOnceToEachPlayer() throws Exception {
        System.setProperty("simpleelevator.updateUrl", serve("4.0.3-280"));
        Server s = new Server(dir);
        String first = s.run("join alice", "tick 30");
        // Splitting on the quoted notice gives one more piece than there are matches, so this
        // requires exactly one notice for alice.
        assertEquals(1, first.split("\\Q[alice] " + NOTICE + "4.0.3-280 (current: 4.0.2-275)\\E", -1).length - 1, first);
        // Later ticks do not repeat the notice for alice, while a newly joined player gets it.
        assertFalse(s.run("tick 10").contains(NOTICE));
        assertTrue(s.run("join bob", "tick 2").contains("[bob] " + NOTICE + "4.0.3-280"));
    }

    @Test
    void theSameOrAnOlderVersionOrAFailedCheckTellNothing() throws Exception {
        // The same version, an older one and an unreachable port all give no notice. Each serve
        // call replaces the field, so the previous HTTP server is stopped first.
        assertFalse(joinAndTick(serve("4.0.2-275")).contains(NOTICE));
        http.stop(0);
        assertFalse(joinAndTick(serve("4.0.1")).contains(NOTICE));
        http.stop(0);
        assertFalse(joinAndTick("http://127.0.0.1:1/SimpleElevatorUpdate.json").contains(NOTICE));
    }

    @Test
    void versionsCompareByNumber() throws Exception {
        // Compared as strings, 4.0.10 would sort before 4.0.9. Compared by number, 10 beats 9, so
        // an update is found.
        UpdateChecker checker = new UpdateChecker(serve("4.0.10"), "4.0.9");
        checker.startAsync();
        while (!checker.isDone()) Thread.sleep(10);
        assertTrue(checker.isUpdateAvailable());
    }
}
