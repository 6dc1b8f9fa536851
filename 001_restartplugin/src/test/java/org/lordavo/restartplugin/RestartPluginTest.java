package org.lordavo.restartplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** 001's own jobs; the shared ones are in RestartPluginJobs. */
class RestartPluginTest extends RestartPluginJobs {

    /**
     * Builds a config.yml text that sets only the interval and the announce marks; hours(2) gives
     * "restart-interval-hours: 2" followed by the list [30, 15, 10, 5, 3, 2, 1].
     */
    private static String hours(int hours) {
        return "restart-interval-hours: " + hours + "\nannounce-minutes: [30, 15, 10, 5, 3, 2, 1]\n";
    }

    @Test
    void enableSavesConfigSeedsWhitelistAndSchedulesRestart() throws Exception {
        // With null no config.yml is written, so the next assertion expects the plug-in to have
        // copied its own resource byte for byte.
        StandInServer server = start(null);
        assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes()),
                Files.readString(data().resolve("config.yml")));
        assertEquals("whitelist:\n- ExampleName\n", Files.readString(data().resolve("whitelist.yml")));
        assertTrue(String.join("\n", server.output).contains("RestartPlugin enabled. Next restart at"));
        // Two answers are accepted because a minute boundary may pass between enabling and asking:
        // exactly 12 hours reads "12 hours and 0", and a moment later reads "11 hours and 59".
        assertTrue(server.handle("rptime").matches("Restart in (11 hours and 59|12 hours and 0) minutes\\."));
    }

    @Test
    void rptimeShowsHoursAndMinutesOrThatTheTimeHasPassed() throws Exception {
        StandInServer server = start(hours(2));
        assertTrue(server.handle("rptime").matches("Restart in (1 hour and 59|2 hours and 0) minutes\\."));
        server.handle("rprestart 5");
        // Only minutes are shown once no whole hour is left: 5 while exactly five minutes remain,
        // 4 a moment later.
        assertTrue(server.handle("rptime").matches("Restart in [45] minutes\\."));
        // A second server in the same folder overwrites config.yml and takes over the static
        // Bukkit calls from the first server.
        assertEquals("No restart scheduled.", start(hours(0)).handle("rptime"));
    }

    @Test
    void rprestartRejectsABadNumberOfMinutes() throws Exception {
        StandInServer server = start(QUIET);
        assertEquals("Usage: /rprestart <minutes>", server.handle("rprestart soon"));
        assertEquals("Minutes must be 1 or more.", server.handle("rprestart 0"));
    }

    @Test
    void rprestartCountsDownThenRestarts() throws Exception {
        StandInServer server = startCountdownOfOneMinute();
        // Sleeps the 60 s countdown away plus 100 ms. The next second of ticks (20) must then kick
        // Sam, and the second after that must stop the server.
        Thread.sleep(60_100);
        assertTrue(server.tick(20).contains("[Sam] kicked: Server restarting."));
        assertTrue(server.tick(20).endsWith("Server stopped"));
    }

    @Test
    void rplockTurnsTheLockOnForAnyOtherWord() throws Exception {
        assertTrue(start(QUIET).handle("rplock whatever").endsWith("Partial lock enabled. Only OPs/whitelist may join."));
    }

    @Test
    void intervalOfZeroHoursRestartsAtTheFirstCheck() throws Exception {
        StandInServer server = start(hours(0));
        server.handle("join Sam");
        Thread.sleep(2); // the check after the restart time is strict, so a millisecond must pass
        // The first check runs at tick 20, so ticks 1 to 19 print nothing and the 20th tick kicks
        // Sam.
        assertEquals("", server.tick(19));
        assertTrue(server.tick(1).contains("[Sam] kicked: Server restarting."));
        assertTrue(server.tick(20).endsWith("Server stopped"));
    }

    @Test
    void automaticRestartIsAnnouncedAtAMarkOfWholeMinutesLeft() throws Exception {
        // At the first check just under 60 minutes remain, and how that is rounded decides whether
        // mark 59 or mark 60 fires, so the pattern accepts either.
        StandInServer server = start("restart-interval-hours: 1\nannounce-minutes: [59, 60]\n");
        server.handle("join Sam");
        String check = server.tick(20);
        assertTrue(check.matches("Server restarting in (59|60) minute\\(s\\)\\.\n\\[Sam] Server restarting in .*\n"
                + "\\[Sam] title: SERVER RESTARTING / in (59|60) minute\\(s\\)"), check);
    }

    @Test
    void stopCancelsTheCountdown() throws Exception {
        StandInServer server = start(QUIET);
        server.handle("rprestart 2");
        // Three tasks: the two checks from onEnable described below, plus the one countdown that
        // rprestart adds.
        assertEquals(3, server.scheduler.getPendingTasks().size());
        assertTrue(server.handle("stop").endsWith("Server stopped"));
        // Left: the two checks a minute from onEnable, which 001 leaves to the host to cancel.
        assertEquals(2, server.scheduler.getPendingTasks().size());
    }
}
