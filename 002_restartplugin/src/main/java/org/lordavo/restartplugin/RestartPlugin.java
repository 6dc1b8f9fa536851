/*
 * Schedules server restarts at a fixed interval, warns players at configured minute marks, gates
 * logins, and after shutdown starts a separate process to bring the server back up. onEnable
 * upgrades and completes config.yml, loads whitelist.yml, sets restartAtMillis and starts
 * tickRestart once per second; tickRestart announces marks and, once the time passes, calls
 * beginShutdown. beginShutdown sets hardLock, kicks everyone and polls until nobody is online,
 * then queueRestartAction spawns the relaunch command before Bukkit.shutdown stops the server. The
 * commands change restartAtMillis, partialLock or whitelist.yml, and all of it runs on the server
 * thread through runTaskTimer.
 */
package org.lordavo.restartplugin;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Serves as its own event listener; onEnable registers this instance for onPlayerLogin.
 */
public class RestartPlugin extends JavaPlugin implements Listener {

    // ===== State =====
    private long restartAtMillis;     // when the restart should occur
    /**
     * Set only by beginShutdown and never cleared here, so once shutdown starts it stays on and
     * also stops tickRestart and a second beginShutdown.
     */
    private boolean hardLock = false; // when true: refuse all logins
    private boolean partialLock = false; // when true: only OP/whitelist may join
    /**
     * Cleared again only when starting the process throws, which lets a later call retry.
     */
    private boolean restartLauncherQueued = false; // restart process already launched

    /**
     * A non-null handle also makes tickRestart return early.
     */
    private BukkitTask shutdownWaitTask; // waits for players to leave, then stops server
    /**
     * This timer only cancels itself; the shutdown at the scheduled time is started by
     * tickRestart.
     */
    private BukkitTask manualCountdownTask; // handles one-off /rprestart countdowns
    private BukkitTask restartCheckTask; // checks the restart time once per second

    // ===== Whitelist =====
    private File whitelistFile;
    private FileConfiguration whitelistCfg;
    /**
     * Holds trimmed, lowercased names; loadWhitelist rebuilds it from disk on each call.
     */
    private final Set<String> whitelistNames = new HashSet<>(); // lowercase for case-insensitive check
    /**
     * Minute marks already broadcast for the current restartAtMillis; cleared on every reschedule
     * so each mark fires once per countdown.
     */
    private final Set<Integer> announcedMarks = new HashSet<>();

    // ===== Enable / Disable =====
    @Override
    public void onEnable() {
        // Must run before installMissingDefaults because it may replace config.yml on disk; the
        // defaults then fill any keys the file lacks.
        ensureModernConfig();
        installMissingDefaults();
        loadWhitelist();
        scheduleNextAutomaticRestart();

        Bukkit.getPluginManager().registerEvents(this, this);
        // 20 ticks is one second at the normal tick rate; the first check runs after one second.
        restartCheckTask = Bukkit.getScheduler().runTaskTimer(this, this::tickRestart, 20L, 20L);

        getLogger().info("RestartPlugin enabled. Next restart at " + new Date(restartAtMillis));
        getLogger().info("Restart action: "
                + getConfig().getString("restart-action.type", "command"));
    }

    @Override
    public void onDisable() {
        cancelTask(shutdownWaitTask);
        cancelTask(manualCountdownTask);
        cancelTask(restartCheckTask);
    }

    private void cancelTask(BukkitTask task) {
        // Skipping null lets callers pass handles that were never set or were already cleared.
        if (task != null && !task.isCancelled()) task.cancel();
    }

    private void installMissingDefaults() {
        FileConfiguration cfg = getConfig();
        cfg.addDefault("restart-interval-hours", 12);
        cfg.addDefault("announce-minutes", List.of(30, 15, 10, 5, 3, 2, 1));

        cfg.addDefault("restart-action.enabled", true);
        cfg.addDefault("restart-action.type", "command"); // command or file
        cfg.addDefault("restart-action.command", "java -Xms10G -Xmx12G -jar paper-*.jar --nogui");
        cfg.addDefault("restart-action.file", "./start.sh");
        cfg.addDefault("restart-action.working-directory", ".");
        cfg.addDefault("restart-action.wait-for-exit", true);
        cfg.addDefault("restart-action.extra-delay-seconds", 1);

        // copyDefaults makes saveConfig write missing keys into the file while keeping values
        // already there.
        cfg.options().copyDefaults(true);
        saveConfig();
    }

    /**
     * Detect older config.yml files that use `restart-interval` instead of
     * `restart-interval-hours` and upgrade them: keep the same interval and move the
     * old file to config.yml.bak-<timestamp> for reference.
     */
    private void ensureModernConfig() {
        // saveDefaultConfig writes the bundled config.yml only when none exists; reloadConfig then
        // reads whatever is on disk.
        saveDefaultConfig();
        reloadConfig();
        FileConfiguration cfg = getConfig();

        // Legacy means the old key is present, or neither restart-interval-hours nor a messages
        // section exists; a file holding only announce-minutes counts as legacy.
        boolean legacy = cfg.contains("restart-interval")
                || (!cfg.contains("restart-interval-hours") && !cfg.isConfigurationSection("messages"));
        if (!legacy) return;

        // Carries the old interval over, using 12 hours when the old key is absent too.
        int oldHours = cfg.getInt("restart-interval", 12);
        File configFile = new File(getDataFolder(), "config.yml");
        if (configFile.exists()) {
            // The timestamp gives each backup a distinct name down to the second.
            String ts = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
            File backup = new File(getDataFolder(), "config.yml.bak-" + ts);
            // If the rename fails, the old file is still overwritten by the saveResource call
            // below.
            if (!configFile.renameTo(backup)) {
                getLogger().warning("Could not rename old config.yml to " + backup.getName());
            }
        }

        saveResource("config.yml", true);
        reloadConfig();
        // Set after the reload so the carried interval is written into the freshly copied file.
        getConfig().set("restart-interval-hours", oldHours);
        saveConfig();
        getLogger().warning("Legacy config upgraded (restart-interval-hours=" + oldHours + ")");
    }

    private void scheduleNextAutomaticRestart() {
        // Zero or negative intervals become 1 hour. The long factors keep the multiplication from
        // overflowing int; 12 h gives 43,200,000 ms.
        int hours = Math.max(1, getConfig().getInt("restart-interval-hours", 12));
        restartAtMillis = System.currentTimeMillis() + hours * 60L * 60L * 1000L;
        // A new restart time starts a new countdown, so every mark must be able to fire again.
        announcedMarks.clear();
    }

    // ===== Whitelist helpers =====
    private void loadWhitelist() {
        try {
            // Failure here is only logged; createNewFile below would then throw and land in the
            // catch.
            if (!getDataFolder().exists() && !getDataFolder().mkdirs()) {
                getLogger().warning("Could not create plugin data folder.");
            }
            whitelistFile = new File(getDataFolder(), "whitelist.yml");
            // A new file gets an empty list saved so the whitelist key exists.
            if (!whitelistFile.exists()) {
                if (!whitelistFile.createNewFile()) {
                    getLogger().warning("Could not create whitelist.yml.");
                }
                whitelistCfg = YamlConfiguration.loadConfiguration(whitelistFile);
                whitelistCfg.set("whitelist", new ArrayList<String>());
                whitelistCfg.save(whitelistFile);
            }
            // Rereading the file on every call means manual edits take effect when a command calls
            // this.
            whitelistCfg = YamlConfiguration.loadConfiguration(whitelistFile);
            whitelistNames.clear();
            for (String s : whitelistCfg.getStringList("whitelist")) {
                // Blank entries are skipped; "  Steve " is cached as "steve".
                if (s != null && !s.trim().isEmpty()) whitelistNames.add(s.trim().toLowerCase(Locale.ROOT));
            }
            getLogger().info("Loaded whitelist.yml (" + whitelistNames.size() + " names)");
        } catch (IOException e) {
            getLogger().severe("Failed to load whitelist.yml: " + e.getMessage());
        }
    }

    private boolean isAllowed(Player p) {
        // OPs pass unconditionally; both sides are lowercased, so the check ignores case.
        return p.isOp() || whitelistNames.contains(p.getName().toLowerCase(Locale.ROOT));
    }

    private boolean addToWhitelist(String username) {
        // Reloads first so the duplicate check sees the current file.
        loadWhitelist();
        if (username == null) return false;
        username = username.trim();
        if (username.isEmpty()) return false;

        // Works on a mutable copy and compares trimmed names ignoring case, so "Steve" is rejected
        // when "steve" is listed; false covers blank, duplicate and failed saves alike.
        List<String> wl = new ArrayList<>(whitelistCfg.getStringList("whitelist"));
        for (String existing : wl) {
            if (existing != null && existing.trim().equalsIgnoreCase(username)) return false;
        }

        // The trimmed name is stored with its original case.
        wl.add(username);
        whitelistCfg.set("whitelist", wl);
        try {
            whitelistCfg.save(whitelistFile);
        } catch (IOException e) {
            getLogger().severe("Failed to save whitelist.yml: " + e.getMessage());
            return false;
        }

        loadWhitelist(); // refresh in-memory cache
        return true;
    }

    // ===== Login gate =====
    @EventHandler
    public void onPlayerLogin(PlayerLoginEvent e) {
        // Checked first so that during shutdown even OPs and whitelisted players are refused.
        if (hardLock) {
            e.disallow(PlayerLoginEvent.Result.KICK_OTHER,
                    ChatColor.RED + "Server is restarting. Try again shortly.");
            return;
        }
        // The partial lock only matters outside shutdown; OPs and whitelisted names pass.
        if (partialLock && !isAllowed(e.getPlayer())) {
            e.disallow(PlayerLoginEvent.Result.KICK_OTHER,
                    ChatColor.RED + "Server is locked. You are not on the allowed list.");
        }
    }

    // ===== Commands =====
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // An unknown name returns false, which makes Bukkit show the command's usage.
        switch (cmd.getName().toLowerCase(Locale.ROOT)) {
            case "rptime" -> { showRestartTime(sender); return true; }
            case "rprestart" -> { return handleRestartCommand(sender, args); }
            case "rplock" -> { return handleLockCommand(sender, args); }
            case "rpkick" -> { return handleKickCommand(sender); }
            case "rpadd" -> { return handleAddCommand(sender, args); }
            default -> { return false; }
        }
    }

    private void showRestartTime(CommandSender s) {
        long diffMs = restartAtMillis - System.currentTimeMillis();
        // Zero or less means the time has passed and tickRestart is about to act or shutdown is
        // already under way.
        if (diffMs <= 0) { s.sendMessage(ChatColor.RED + "Restart is imminent."); return; }

        // Example: 3,725,400 ms gives 3725 s, so 1 h, (3725 % 3600) / 60 = 2 m and 3725 % 60 = 5
        // s.
        long totalSeconds = Math.max(0, diffMs / 1000L);
        long h = totalSeconds / 3600L;
        long m = (totalSeconds % 3600L) / 60L;
        long sec = totalSeconds % 60L;

        if (h > 0) s.sendMessage(ChatColor.YELLOW + "Restart in " + h + "h " + m + "m " + sec + "s.");
        else s.sendMessage(ChatColor.YELLOW + "Restart in " + m + "m " + sec + "s.");
    }

    private boolean handleRestartCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("restartplugin.prestart")) {
            sender.sendMessage(ChatColor.RED + "No permission.");
            return true;
        }

        // With no argument the shutdown starts at once, skipping any countdown.
        if (args.length == 0) {
            sender.sendMessage(ChatColor.GREEN + "Restarting now.");
            beginShutdown();
            return true;
        }

        if (args.length != 1) {
            sender.sendMessage(ChatColor.RED + "Usage: /rprestart [minutes]");
            return true;
        }

        int minutes;
        try {
            minutes = Integer.parseInt(args[0]);
        } catch (NumberFormatException e) {
            sender.sendMessage(ChatColor.RED + "Usage: /rprestart [minutes]");
            return true;
        }

        if (minutes < 1) {
            sender.sendMessage(ChatColor.RED + "Minutes must be 1 or more.");
            return true;
        }

        // Replaces the current restart time, including the automatic one.
        scheduleManualRestart(minutes);
        sender.sendMessage(ChatColor.GREEN + "Restart scheduled in " + minutes + " minutes.");
        return true;
    }

    private boolean handleLockCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("restartplugin.plock")) {
            sender.sendMessage(ChatColor.RED + "No permission.");
            return true;
        }
        loadWhitelist(); // ensure latest
        // No argument turns the lock on; the argument is lowercased, so "ON" also works.
        String action = args.length == 0 ? "on" : args[0].toLowerCase(Locale.ROOT);
        switch (action) {
            case "status" -> sender.sendMessage(ChatColor.YELLOW + "Partial lock is " + (partialLock ? "ON" : "OFF"));
            case "off" -> { partialLock = false; sender.sendMessage(ChatColor.GREEN + "Partial lock disabled."); }
            case "on" -> { partialLock = true; sender.sendMessage(ChatColor.RED + "Partial lock enabled. Only OPs/whitelist may join."); }
            default -> sender.sendMessage(ChatColor.RED + "Usage: /rplock [on|off|status]");
        }
        return true;
    }

    private boolean handleKickCommand(CommandSender sender) {
        if (!sender.hasPermission("restartplugin.pkick")) {
            sender.sendMessage(ChatColor.RED + "No permission.");
            return true;
        }
        loadWhitelist(); // ensure whitelist is fresh
        int kicked = 0;
        String msg = ChatColor.RED + "Server is locked. Only staff/allowed players may stay online.";
        // Iterates over a copy so kicking players cannot change the collection being looped over.
        for (Player p : new ArrayList<>(Bukkit.getOnlinePlayers())) {
            if (!isAllowed(p)) {
                p.kickPlayer(msg);
                kicked++;
            }
        }
        sender.sendMessage(ChatColor.YELLOW + "Kicked " + kicked + " player(s) (non-OP/non-whitelisted).");
        return true;
    }

    private boolean handleAddCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("restartplugin.padd")) {
            sender.sendMessage(ChatColor.RED + "No permission.");
            return true;
        }
        if (args.length != 1) {
            sender.sendMessage(ChatColor.RED + "Usage: /rpadd <username>");
            return true;
        }
        String username = args[0];
        if (addToWhitelist(username)) {
            sender.sendMessage(ChatColor.GREEN + username + " has been added to whitelist.yml and loaded.");
        } else {
            // After a false result the cache separates a duplicate from a failure; a blank name is
            // never cached, so it reports failure.
            if (whitelistNames.contains(username.trim().toLowerCase(Locale.ROOT))) {
                sender.sendMessage(ChatColor.YELLOW + username + " is already on the whitelist.");
            } else {
                sender.sendMessage(ChatColor.RED + "Failed to add " + username + " to whitelist.yml (check console).");
            }
        }
        return true;
    }

    // ===== Tick loop = auto restart scheduler =====
    private void tickRestart() {
        // Once shutdown has begun, the countdown has nothing left to do.
        if (hardLock || shutdownWaitTask != null) return;

        long diff = restartAtMillis - System.currentTimeMillis();
        // This is the single point where both automatic and /rprestart restarts reach their
        // deadline.
        if (diff <= 0) {
            if (manualCountdownTask != null) {
                manualCountdownTask.cancel();
                manualCountdownTask = null;
            }
            beginShutdown();
            return;
        }

        // Both values round up: 61,500 ms gives 62 s and so 2 minutes, while 60,000 ms gives 60 s
        // and so 1 minute, so mark m fires on the first tick with more than 60(m-1) and at most
        // 60m seconds left.
        long secondsRemaining = (long) Math.ceil(diff / 1000.0);
        long minutesRemaining = (long) Math.ceil(secondsRemaining / 60.0);

        for (int mark : getConfig().getIntegerList("announce-minutes")) {
            // add returns false for a mark already used, and break limits each tick to one
            // announcement.
            if (minutesRemaining == mark && announcedMarks.add(mark)) {
                announce(mark);
                break;
            }
        }
    }

    private void scheduleManualRestart(int minutes) {
        // Only one manual countdown timer exists at a time.
        cancelTask(manualCountdownTask);
        restartAtMillis = System.currentTimeMillis() + minutes * 60L * 1000L;
        announcedMarks.clear();
        // Announces the chosen number at once and records it, so tickRestart does not repeat it;
        // /rprestart 5 broadcasts 5 now and skips the 5 mark.
        announce(minutes);
        announcedMarks.add(minutes);

        manualCountdownTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            if (hardLock || System.currentTimeMillis() >= restartAtMillis) {
                cancelTask(manualCountdownTask);
                manualCountdownTask = null;
            }
        }, 20L, 20L);
    }

    private void announce(int min) {
        Bukkit.broadcastMessage(ChatColor.RED + "Server restarting in " + min + " minute(s).");
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.sendTitle(ChatColor.DARK_RED + "SERVER RESTARTING",
                    ChatColor.YELLOW + "in " + min + " minute(s)", 10, 60, 10);
        }
    }

    private void beginShutdown() {
        // Guards against a second call, such as /rprestart with no argument during shutdown.
        if (hardLock) return;
        hardLock = true;

        cancelTask(manualCountdownTask);
        manualCountdownTask = null;

        for (Player p : new ArrayList<>(Bukkit.getOnlinePlayers())) {
            p.sendTitle(ChatColor.RED + "RESTARTING NOW",
                    ChatColor.GRAY + "Please reconnect shortly.", 10, 40, 10);
            p.kickPlayer(ChatColor.RED + "Server restarting.");
        }

        // Checks once per second until the online list is empty, so the stop waits for every kick
        // to complete.
        shutdownWaitTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            if (Bukkit.getOnlinePlayers().isEmpty()) {
                cancelTask(shutdownWaitTask);
                shutdownWaitTask = null;
                // Runs before Bukkit.shutdown so the child process exists while this JVM is still
                // alive; with wait-for-exit it then waits for this PID to end.
                queueRestartAction();
                Bukkit.shutdown();
            }
        }, 20L, 20L);
    }

    private void queueRestartAction() {
        // Stops a second relaunch process from being started.
        if (restartLauncherQueued) return;
        if (!getConfig().getBoolean("restart-action.enabled", true)) {
            getLogger().info("Restart action is disabled. Server will stop only.");
            return;
        }

        restartLauncherQueued = true;
        // Any type other than "file" falls through to the command branch.
        String type = getConfig().getString("restart-action.type", "command").trim().toLowerCase(Locale.ROOT);
        String command;
        if ("file".equals(type)) {
            String file = getConfig().getString("restart-action.file", "./start.sh");
            // cmd and PowerShell do not read POSIX single quotes, so on Windows cmd runs the file.
            command = isWindows() ? "cmd /c \"" + file + "\"" : shellQuote(file);
        } else {
            command = getConfig().getString("restart-action.command",
                    "java -Xms10G -Xmx12G -jar paper-*.jar --nogui");
        }

        int extraDelay = Math.max(0, getConfig().getInt("restart-action.extra-delay-seconds", 1));
        boolean waitForExit = getConfig().getBoolean("restart-action.wait-for-exit", true);
        // The child waits on this PID so the new server does not start while this one still runs.
        long currentPid = ProcessHandle.current().pid();

        try {
            ProcessBuilder builder;
            if (isWindows()) {
                StringBuilder wrapped = new StringBuilder();
                if (waitForExit) {
                    // Wait-Process blocks until the PID exits; inner double quotes are escaped
                    // because the whole script sits inside one double-quoted argument. The extra
                    // delay is added on Windows only when waiting.
                    wrapped.append("powershell -NoProfile -Command ")
                            .append("\"Wait-Process -Id ").append(currentPid).append("; ");
                    if (extraDelay > 0) wrapped.append("Start-Sleep -Seconds ").append(extraDelay).append("; ");
                    wrapped.append(command.replace("\"", "\\\"")).append("\"");
                } else {
                    wrapped.append(command);
                }
                builder = new ProcessBuilder("cmd.exe", "/c", wrapped.toString());
            } else {
                StringBuilder wrapped = new StringBuilder();
                if (waitForExit) {
                    // kill -0 tests whether the process exists without signalling it, so the loop
                    // sleeps one second at a time until the server JVM is gone.
                    wrapped.append("while kill -0 ").append(currentPid).append(" 2>/dev/null; do sleep 1; done; ");
                }
                if (extraDelay > 0) wrapped.append("sleep ").append(extraDelay).append("; ");
                if ("file".equals(type)) {
                    // The quoted file path is run through /bin/sh, while a command is run as
                    // written; exec replaces the wrapper shell in both cases.
                    wrapped.append("exec /bin/sh ").append(command);
                } else {
                    wrapped.append("exec ").append(command);
                }
                builder = new ProcessBuilder("/bin/sh", "-c", wrapped.toString());
            }

            File workDir = resolveWorkingDirectory();
            builder.directory(workDir);
            // The child gets empty input and shares the server's output and error streams.
            if (!isWindows()) builder.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
            builder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
            builder.redirectError(ProcessBuilder.Redirect.INHERIT);
            builder.start();

            getLogger().info("Queued restart " + type + " from " + workDir.getAbsolutePath());
            getLogger().info("Restart command: " + command);
        } catch (IOException e) {
            // Clearing the flag lets a later call try again.
            restartLauncherQueued = false;
            getLogger().severe("Could not queue restart action: " + e.getMessage());
            getLogger().severe("The server will shut down but may not restart automatically.");
        }
    }

    private File resolveWorkingDirectory() {
        // A relative path is resolved against the JVM's current directory, and a missing directory
        // falls back to that directory.
        String configured = getConfig().getString("restart-action.working-directory", ".").trim();
        File dir = new File(configured);
        if (!dir.isAbsolute()) dir = new File(System.getProperty("user.dir"), configured);
        if (!dir.isDirectory()) {
            getLogger().warning("Configured restart working directory does not exist: "
                    + dir.getAbsolutePath() + ". Falling back to server working directory.");
            return new File(System.getProperty("user.dir"));
        }
        return dir;
    }

    private String shellQuote(String value) {
        // POSIX single quoting: each ' becomes '"'"', so it's.sh becomes 'it'"'"'s.sh'.
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }

    private boolean isWindows() {
        // Matching "win" in os.name detects Windows; a missing property defaults to empty and
        // gives false.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }
}
