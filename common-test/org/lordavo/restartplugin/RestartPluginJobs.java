/*
 * Holds the tests that both plug-in modules share, together with the helpers that each module's
 * RestartPluginTest builds on. start writes an optional config.yml into a fresh JUnit temp folder,
 * then creates a StandInServer there, which reads plugin.yml through the test class loader and
 * enables the plug-in. From then on each test works only through handle for console lines and tick
 * for time, and reads back the printed output. Each new StandInServer re-points the static Bukkit
 * methods at itself, so a test may start several servers in turn, and the last one receives the
 * calls.
 */
package org.lordavo.restartplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * The jobs that both versions of the plug-in do alike, run in each module through the stand-in
 * server as it loads that module's plug-in from plugin.yml.
 */
abstract class RestartPluginJobs {
    /** A config whose restart stops the server only (002), so that no test starts a server command. */
    static final String QUIET = "restart-interval-hours: 12\nrestart-action:\n  enabled: false\n";

    /**
     * JUnit gives each test its own empty folder, which serves as the server folder, so no
     * config.yml or whitelist.yml carries over between tests.
     */
    @TempDir
    Path dir;

    Path data() {
        return dir.resolve("plugins/RestartPlugin");
    }

    /** Writes config.yml when one is given, then loads and enables the plug-in. */
    StandInServer start(String config) throws Exception {
        // The data folder is created before loading, so a given config is already in place when
        // onEnable reads it.
        Files.createDirectories(data());
        if (config != null) Files.writeString(data().resolve("config.yml"), config);
        StandInServer server = new StandInServer(dir.toFile());
        // The test's class loader must see this module's plugin.yml and main class. load also
        // enables the plug-in, so the returned server is ready for commands.
        server.load(getClass().getClassLoader());
        return server;
    }

    /** Sam online, then `rprestart 1`: announced to all at once. The countdown runs out after 60 s. */
    StandInServer startCountdownOfOneMinute() throws Exception {
        StandInServer server = start(QUIET);
        server.handle("join Sam");
        String started = server.handle("rprestart 1");
        // Only the start and the end of the output are pinned, and the full text is shown if
        // either check fails.
        assertTrue(started.startsWith("Server restarting in 1 minute(s).\n[Sam] Server restarting in 1 minute(s).\n"
                + "[Sam] title: SERVER RESTARTING / in 1 minute(s)"), started);
        assertTrue(started.endsWith("Restart scheduled in 1 minutes."));
        return server;
    }

    @Test
    void legacyConfigIsBackedUpAndUpgraded() throws Exception {
        // Gives only the old key restart-interval. The test expects a copy of the old file under a
        // config.yml.bak- name, and a new file with the hours key, the default marks and no old
        // key.
        StandInServer server = start("restart-interval: 3\n");
        try (var files = Files.list(data())) {
            // Only the prefix of the backup name is checked; orElseThrow fails the test when no
            // such file exists.
            Path backup = files.filter(f -> f.getFileName().toString().startsWith("config.yml.bak-")).findFirst().orElseThrow();
            assertEquals("restart-interval: 3\n", Files.readString(backup));
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(data().resolve("config.yml").toFile());
        // The fallback of 0 makes a missing key fail the check rather than match by chance.
        assertEquals(3, config.getInt("restart-interval-hours", 0));
        assertEquals(List.of(30, 15, 10, 5, 3, 2, 1), config.getIntegerList("announce-minutes"));
        assertFalse(config.contains("restart-interval"));
        assertTrue(String.join("\n", server.output).contains("Legacy config upgraded (restart-interval-hours=3)"));
    }

    @Test
    void onlyOpsAndTheConsoleMayUseTheCommandsButRptime() throws Exception {
        StandInServer server = start(QUIET);
        server.handle("join Sam");
        // A non-op gets only the refusal for each command, with or without arguments; rptime is
        // the one command left open.
        for (String command : List.of("rprestart", "rprestart 5", "rplock", "rpkick", "rpadd Sam")) {
            assertEquals("[Sam] No permission.", server.handle("as Sam " + command));
        }
        assertTrue(server.handle("as Sam rptime").startsWith("[Sam] Restart in"));
        // op stores the name lowercased, and the same rplock then succeeds for Sam.
        server.handle("op Sam");
        assertTrue(server.handle("as Sam rplock").endsWith("[Sam] Partial lock enabled. Only OPs/whitelist may join."));
    }

    @Test
    void restartLocksEveryoneOutKicksAllAndStopsOnceEmpty() throws Exception {
        StandInServer server = start(QUIET);
        // Alex is an operator and is still kicked: a restart spares no one.
        server.handle("op Alex");
        for (String name : List.of("Alex", "Sam", "Kim")) server.handle("join " + name);
        String restart = server.handle("rprestart");
        for (String name : List.of("Alex", "Sam", "Kim")) {
            assertTrue(restart.contains("[" + name + "] title: RESTARTING NOW / Please reconnect shortly.\n["
                    + name + "] kicked: Server restarting."));
        }
        // After the restart even an operator is refused at login.
        assertEquals("Alex was refused: Server is restarting. Try again shortly.", server.handle("join Alex"));
        // Ticks 1 to 19 print nothing, and tick 20 stops the server, so the stop comes at the
        // first check once the server is empty.
        assertEquals("", server.tick(19));
        assertTrue(server.tick(1).endsWith("Server stopped"));
    }

    @Test
    void rplockTurnsThePartialLockOnOffAndShowsIt() throws Exception {
        StandInServer server = start(QUIET);
        assertTrue(server.handle("rplock status").endsWith("Partial lock is OFF"));
        assertTrue(server.handle("rplock").endsWith("Partial lock enabled. Only OPs/whitelist may join."));
        assertTrue(server.handle("rplock status").endsWith("Partial lock is ON"));
        assertTrue(server.handle("rplock off").endsWith("Partial lock disabled."));
    }

    @Test
    void partialLockLetsInOnlyOpsAndWhitelistedNames() throws Exception {
        StandInServer server = start(QUIET);
        assertEquals("Sam joined the game", server.handle("join Sam"));
        // Written by hand after enabling, with a padded uppercase name. Letting "kim" in requires
        // the plug-in to read the file again after startup, and to compare names trimmed and
        // without regard to case.
        Files.writeString(data().resolve("whitelist.yml"), "whitelist:\n- '  KIM '\n");
        server.handle("op Alex");
        server.handle("rplock");
        assertEquals("Alex joined the game", server.handle("join Alex"));
        assertEquals("kim joined the game", server.handle("join kim"));
        assertEquals("Bob was refused: Server is locked. You are not on the allowed list.", server.handle("join Bob"));
    }

    @Test
    void rpkickKicksEveryoneWhoIsNeitherOpNorWhitelisted() throws Exception {
        StandInServer server = start(QUIET);
        server.handle("op Alex");
        server.handle("rpadd Kim");
        // Alex passes as an operator and Kim through rpadd; Sam, Bob and Eve are neither, which
        // makes the 3 in the summary.
        for (String name : List.of("Alex", "Kim", "Sam", "Bob", "Eve")) server.handle("join " + name);
        String kick = server.handle("rpkick");
        for (String name : List.of("Sam", "Bob", "Eve")) {
            assertTrue(kick.contains("[" + name + "] kicked: Server is locked. Only staff/allowed players may stay online."));
        }
        assertFalse(kick.contains("[Alex]") || kick.contains("[Kim]"));
        assertTrue(kick.endsWith("Kicked 3 player(s) (non-OP/non-whitelisted)."));
    }

    @Test
    void rpaddAddsANameOnceAndReadsHandEdits() throws Exception {
        StandInServer server = start(QUIET);
        assertTrue(server.handle("rpadd Kim").endsWith("Kim has been added to whitelist.yml and loaded."));
        // The duplicate check ignores case, so KIM is not added a second time.
        assertTrue(server.handle("rpadd KIM").endsWith("KIM is already on the whitelist."));
        assertEquals("Usage: /rpadd <username>", server.handle("rpadd"));
        assertEquals("Usage: /rpadd <username>", server.handle("rpadd Kim Sam"));
        // The file is replaced by hand; finding "bob" requires rpadd to read the file again first.
        Files.writeString(data().resolve("whitelist.yml"), "whitelist:\n- Kim\n- Bob\n");
        assertTrue(server.handle("rpadd bob").endsWith("bob is already on the whitelist."));
        assertTrue(server.handle("rpadd Sam").endsWith("Sam has been added to whitelist.yml and loaded."));
        // The new name goes at the end, and the hand-written entries are kept in a YAML block
        // list.
        assertEquals("whitelist:\n- Kim\n- Bob\n- Sam\n", Files.readString(data().resolve("whitelist.yml")));
    }
}
