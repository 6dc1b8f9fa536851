package org.lordavo.restartplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

import standin.StandInServer;

/** 002's own jobs; the shared ones are in RestartPluginJobs. */
class RestartPluginTest extends RestartPluginJobs {

    /**
     * Parsed with SnakeYAML into a Map, so comparisons ignore comments, layout and key order,
     * since Map equality does not depend on order.
     */
    private Map<String, Object> savedConfig() throws Exception {
        return new Yaml().load(Files.readString(data().resolve("config.yml")));
    }

    @Test
    void enableSavesConfigCreatesWhitelistAndSchedulesRestart() throws Exception {
        StandInServer server = start(null);
        // Compared as parsed values, so the saved file may differ from the jar's resource in
        // comments and formatting.
        assertEquals(new Yaml().load(getClass().getResourceAsStream("/config.yml")), savedConfig());
        assertEquals("whitelist: []\n", Files.readString(data().resolve("whitelist.yml")));
        assertTrue(String.join("\n", server.output).contains("RestartPlugin enabled. Next restart at"));
        assertTrue(server.handle("rptime").matches("Restart in (11h 59m 5\\ds|12h 0m 0s)\\."));
    }

    @Test
    void missingDefaultsAreWrittenAndPresentValuesKept() throws Exception {
        // Only three keys are given here. The expected file keeps 5, "file" and 4, and fills every
        // other key, including the missing keys inside the restart-action section, from the
        // defaults.
        start("restart-interval-hours: 5\nrestart-action:\n  type: file\n  extra-delay-seconds: 4\n");
        assertEquals(Map.of("restart-interval-hours", 5, "announce-minutes", List.of(30, 15, 10, 5, 3, 2, 1),
                "restart-action", Map.of("enabled", true, "type", "file",
                        "command", "java -Xms10G -Xmx12G -jar paper-*.jar --nogui", "file", "./start.sh",
                        "working-directory", ".", "wait-for-exit", true, "extra-delay-seconds", 4)), savedConfig());
    }

    @Test
    void rptimeShowsHoursMinutesAndSeconds() throws Exception {
        StandInServer server = start(QUIET);
        server.handle("rprestart 5");
        // Accepts exactly 5m 0s, or 4m 50s to 4m 59s, so up to ten seconds may pass before asking.
        assertTrue(server.handle("rptime").matches("Restart in (4m 5\\ds|5m 0s)\\."));
    }

    @Test
    void rprestartRejectsBadArguments() throws Exception {
        StandInServer server = start(QUIET);
        assertEquals("Usage: /rprestart [minutes]", server.handle("rprestart soon"));
        // Two numbers are refused like a word; a bare rprestart is allowed, as the action test
        // uses it.
        assertEquals("Usage: /rprestart [minutes]", server.handle("rprestart 1 2"));
        assertEquals("Minutes must be 1 or more.", server.handle("rprestart 0"));
    }

    @Test
    void rprestartCountsDownThenTheRestartCheckRestarts() throws Exception {
        StandInServer server = startCountdownOfOneMinute();
        // A check inside the countdown prints nothing.
        assertEquals("", server.tick(20));
        Thread.sleep(60_100);
        // The countdown is over but no check has run yet, so rptime reports the restart as
        // imminent; the kick waits for the next check within 20 ticks.
        assertEquals("Restart is imminent.", server.handle("rptime"));
        assertTrue(server.tick(20).contains("[Sam] kicked: Server restarting."));
        String stop = server.tick(20);
        // QUIET sets enabled to false, so the stop happens without the action.
        assertTrue(stop.contains("Restart action is disabled. Server will stop only."));
        assertTrue(stop.endsWith("Server stopped"));
    }

    @Test
    void restartActionLaunchesTheCommandOrScriptAfterTheStop() throws Exception {
        Path script = dir.resolve("start.sh");
        Path ran = dir.resolve("ran.txt");
        // pwd -P prints the path with symlinks resolved, which is why the expected values below go
        // through toRealPath.
        Files.writeString(script, "pwd -P > '" + ran + "'\n");
        // A shared prefix: both runs append type, target and working-directory as more keys of
        // this restart-action section, so their two-space indent must match.
        String action = "restart-interval-hours: 12\nrestart-action:\n  wait-for-exit: false\n  extra-delay-seconds: 0\n";

        StandInServer server = start(action + "  type: file\n  file: " + script + "\n  working-directory: " + dir + "\n");
        server.handle("rprestart");
        assertTrue(server.tick(20).endsWith("Server stopped"));
        assertEquals(dir.toRealPath().toString(), awaitLine(ran));

        // Deleted so that awaitLine waits for the second run's line instead of reading the first.
        Files.delete(ran);
        // The working directory "missing" does not exist, so the launch is expected to fall back
        // to the JVM's user.dir.
        server = start(action + "  type: command\n  command: pwd -P > '" + ran + "'\n  working-directory: missing\n");
        server.handle("rprestart");
        assertTrue(server.tick(20).contains("Falling back to server working directory."));
        assertEquals(Path.of(System.getProperty("user.dir")).toRealPath().toString(), awaitLine(ran));
    }

    /**
     * Polls every 100 ms, at most 100 times (about 10 s), until the file exists and ends with a
     * newline, so a half-written line is not read. If the file never appears, readString throws
     * NoSuchFileException and the test fails.
     */
    private static String awaitLine(Path file) throws Exception {
        for (int i = 0; i < 100 && (!Files.exists(file) || !Files.readString(file).endsWith("\n")); i++) {
            Thread.sleep(100);
        }
        return Files.readString(file).trim();
    }

    @Test
    void rplockGivesTheUsageForAnyOtherWord() throws Exception {
        StandInServer server = start(QUIET);
        assertTrue(server.handle("rplock whatever").endsWith("Usage: /rplock [on|off|status]"));
        // The unknown word did not change the lock, which is still off.
        assertTrue(server.handle("rplock status").endsWith("Partial lock is OFF"));
    }

    @Test
    void automaticRestartIsAnnouncedOnceAtEachMarkOfMinutesLeftRoundedUp() throws Exception {
        StandInServer server = start("restart-interval-hours: 1\nannounce-minutes: [60, 30]\n");
        server.handle("join Sam");
        // At tick 20 just under 60 minutes remain; rounded up, that gives 60, so mark 60 fires at
        // once.
        assertEquals("Server restarting in 60 minute(s).\n[Sam] Server restarting in 60 minute(s).\n"
                + "[Sam] title: SERVER RESTARTING / in 60 minute(s)", server.tick(20));
        // The next two checks repeat nothing: mark 60 is announced once, and mark 30 is still far
        // off.
        assertEquals("", server.tick(40));
    }

    @Test
    void stopCancelsThePluginsTasks() throws Exception {
        StandInServer server = start(QUIET);
        server.handle("rprestart 2");
        assertTrue(server.handle("stop").endsWith("Server stopped"));
        // Unlike 001, no task survives the stop, not even the checks from onEnable.
        assertTrue(server.scheduler.getPendingTasks().isEmpty());
    }
}
