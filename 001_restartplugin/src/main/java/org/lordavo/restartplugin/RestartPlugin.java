/*
 * Restarts a Bukkit server on a timer or on command, with countdown announcements and two levels
 * of login lock. A single restartTime drives /rptime, the once-a-minute scheduled check and both
 * countdowns, and /rprestart with minutes replaces it. When the time arrives, beginShutdown sets
 * the hard lock, kicks everyone and polls until the server is empty before stopping it. A separate
 * partial lock, toggled by /rplock, admits only operators and names from whitelist.yml, and
 * /rpkick removes other online players. The file is reread into a lowercase name cache before each
 * lock, kick and add.
 */
package org.lordavo.restartplugin;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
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
 * Acts as both plugin and event listener; onEnable registers this instance so onPlayerLogin
 * receives login events.
 */
public class RestartPlugin extends JavaPlugin implements Listener {

    /**
     * Target moment for the next restart, set at enable from the configured interval and replaced
     * by a manual schedule; read by /rptime, the scheduled check and both countdowns.
     */
    private Calendar restartTime;
    /**
     * Set once shutdown begins and not cleared anywhere, so every login is refused, operators
     * included, until the server stops.
     */
    private boolean hardLock = false;
    /**
     * Toggled by /rplock; while set, logins pass only if isAllowed accepts the player.
     */
    private boolean partialLock = false;

    /**
     * Non-null once beginShutdown has run; the scheduled check and scheduled announcements treat
     * it as shutdown already under way.
     */
    private BukkitTask shutdownWaitTask = null;
    /**
     * Non-null while a /rprestart countdown runs, which suppresses the automatic check and the
     * config-driven announcements.
     */
    private BukkitTask manualCountdownTask = null;
    /**
     * Last minute mark the manual countdown broadcast, kept so the same mark is not announced
     * twice.
     */
    private long lastAnnouncedMinutes;

    // Whitelist storage
    private File whitelistFile;
    private FileConfiguration whitelistCfg;
    /**
     * Trimmed, lowercased names rebuilt by loadWhitelist; comparing against this cache makes
     * whitelist matching case-insensitive.
     */
    private final Set<String> whitelistNames = new HashSet<>();

    @Override
    public void onEnable() {
        // --- config setup/migration ---
        ensureModernConfig();

        // --- whitelist load ---
        loadWhitelist();

        // Example: with an interval of 12 the first restart lands 12 hours after the plugin is
        // enabled; 12 is also the fallback when the key is missing.
        int hours = getConfig().getInt("restart-interval-hours", 12);
        restartTime = Calendar.getInstance();
        restartTime.add(Calendar.HOUR, hours);

        // Registering the listener activates onPlayerLogin; both timers below start after 20 ticks
        // and repeat every 1200 ticks, about once a minute at 20 ticks per second.
        Bukkit.getPluginManager().registerEvents(this, this);

        // Check every minute for scheduled restarts when no manual restart is set
        Bukkit.getScheduler().runTaskTimer(this, this::checkScheduledRestart, 20L, 20L * 60); // 1/min
        // Scheduled auto-restart announcements (based on config)
        Bukkit.getScheduler().runTaskTimer(this, this::scheduledCountdownBroadcast, 20L, 20L * 60); // 1/min

        getLogger().info("RestartPlugin enabled. Next restart at " + restartTime.getTime());
    }

    @Override
    public void onDisable() {
        // Stops a pending shutdown poll or manual countdown from running after the plugin is
        // disabled.
        if (shutdownWaitTask != null) shutdownWaitTask.cancel();
        if (manualCountdownTask != null) manualCountdownTask.cancel();
    }

    // ===================== CONFIG MIGRATION =====================
    private void ensureModernConfig() {
        // Writes the bundled config only when none exists, then reloads so the checks below read
        // what is on disk.
        saveDefaultConfig();
        reloadConfig();

        FileConfiguration cfg = getConfig();

        // Legacy means the old restart-interval key is present, or neither restart-interval-hours
        // nor a messages section exists; a file holding only restart-interval: 6 is migrated.
        boolean legacy = cfg.contains("restart-interval") || (!cfg.contains("restart-interval-hours") && !cfg.isConfigurationSection("messages"));
        if (!legacy) return;

        // Read before the file is replaced so the old interval survives the upgrade; 12 is used
        // when the old key is absent.
        int oldHours = cfg.getInt("restart-interval", 12);

        File configFile = new File(getDataFolder(), "config.yml");
        if (configFile.exists()) {
            String ts = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
            // The old file is kept under a name with the current time appended instead of being
            // deleted.
            configFile.renameTo(new File(getDataFolder(), "config.yml.bak-" + ts));
        }

        // Overwrites with the bundled default; the old interval is then written into the new
        // layout and saved.
        saveResource("config.yml", true);
        reloadConfig();

        getConfig().set("restart-interval-hours", oldHours);
        saveConfig();

        getLogger().warning("Legacy config upgraded (restart-interval-hours=" + oldHours + ")");
    }

    // ===================== WHITELIST STORAGE =====================

    private void loadWhitelist() {
        try {
            // The data folder may not exist on first run, so it is created before the file is
            // touched.
            if (!getDataFolder().exists()) getDataFolder().mkdirs();
            whitelistFile = new File(getDataFolder(), "whitelist.yml");
            if (!whitelistFile.exists()) {
                whitelistFile.createNewFile();
                whitelistCfg = YamlConfiguration.loadConfiguration(whitelistFile);
                // A new file is seeded with one sample entry so the expected list layout is
                // visible to whoever edits it.
                whitelistCfg.set("whitelist", List.of("ExampleName"));
                whitelistCfg.save(whitelistFile);
            }
            whitelistCfg = YamlConfiguration.loadConfiguration(whitelistFile);

            // Clearing first makes each load a full rebuild, so names removed from the file stop
            // being allowed.
            whitelistNames.clear();
            for (String name : whitelistCfg.getStringList("whitelist")) {
                // Blank and null entries are skipped; names are trimmed and lowercased to match
                // the lookup in isAllowed.
                if (name != null && !name.trim().isEmpty()) {
                    whitelistNames.add(name.trim().toLowerCase());
                }
            }
            getLogger().info("Loaded whitelist.yml (" + whitelistNames.size() + " names)");
        } catch (IOException e) {
            // If file setup fails before the clear, the cache keeps the names from the previous
            // load.
            getLogger().severe("Failed to load whitelist.yml: " + e.getMessage());
        }
    }

    private boolean isAllowed(Player p) {
        // Operators always pass; others pass when their lowercased name is cached, so a stored
        // Steve admits a player named STEVE.
        return p.isOp() || whitelistNames.contains(p.getName().toLowerCase());
    }

    private boolean addToWhitelist(String name) {
        // Reloading first lets the duplicate check see hand edits made to the file since the last
        // load.
        loadWhitelist();
        if (name == null) return false;
        name = name.trim();
        if (name.isEmpty()) return false;

        // Check duplicates (case-insensitive)
        List<String> list = whitelistCfg.getStringList("whitelist");
        for (String existing : list) {
            // Duplicates are matched ignoring case and surrounding spaces, while the new entry is
            // stored with the casing given.
            if (existing != null && existing.trim().equalsIgnoreCase(name)) {
                return false; // already present
            }
        }
        list.add(name);
        whitelistCfg.set("whitelist", list);
        try {
            whitelistCfg.save(whitelistFile);
        } catch (IOException e) {
            getLogger().severe("Failed to save whitelist.yml: " + e.getMessage());
            // A false result covers a failed save as well as null, blank and duplicate names; the
            // /rpadd handler tells a duplicate apart by checking the cache.
            return false;
        }
        // reload cache
        loadWhitelist();
        return true;
    }

    // ===================== EVENTS =====================

    @EventHandler
    public void onPlayerLogin(PlayerLoginEvent event) {
        // Checked first and returning early, so during shutdown even operators and whitelisted
        // players are refused.
        if (hardLock) {
            event.disallow(PlayerLoginEvent.Result.KICK_OTHER, ChatColor.RED + "Server is restarting. Try again shortly.");
            return;
        }
        if (partialLock && !isAllowed(event.getPlayer())) {
            event.disallow(PlayerLoginEvent.Result.KICK_OTHER, ChatColor.RED + "Server is locked. You are not on the allowed list.");
        }
    }

    // ===================== COMMANDS =====================

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // /rptime
        if (command.getName().equalsIgnoreCase("rptime")) {
            long diffMs = restartTime.getTimeInMillis() - System.currentTimeMillis();
            // A restart time already reached or passed is reported as no restart scheduled.
            if (diffMs <= 0) {
                sender.sendMessage(ChatColor.RED + "No restart scheduled.");
                return true;
            }
            // Integer division truncates: 5,430,000 ms gives 90 minutes, shown as 1 hour and 30
            // minutes; under a minute left shows 0 minutes.
            long totalMinutes = diffMs / 60000;
            long hours = totalMinutes / 60;
            long minutes = totalMinutes % 60;

            if (hours > 0) {
                sender.sendMessage(ChatColor.YELLOW + "Restart in " + hours + " hour" + (hours == 1 ? "" : "s")
                        + " and " + minutes + " minute" + (minutes == 1 ? "" : "s") + ".");
            } else {
                sender.sendMessage(ChatColor.YELLOW + "Restart in " + minutes + " minute" + (minutes == 1 ? "" : "s") + ".");
            }
            return true;
        }

        // /rprestart [minutes]
        if (command.getName().equalsIgnoreCase("rprestart")) {
            if (!sender.hasPermission("restartplugin.prestart")) {
                sender.sendMessage(ChatColor.RED + "No permission.");
                return true;
            }
            // Exactly one argument schedules a countdown; any other count, including none, falls
            // through to an immediate shutdown.
            if (args.length == 1) {
                int mins;
                try {
                    mins = Integer.parseInt(args[0]);
                } catch (Exception e) {
                    sender.sendMessage(ChatColor.RED + "Usage: /rprestart <minutes>");
                    return true;
                }
                // Zero and negative values are rejected so a countdown starts at least one minute
                // out.
                if (mins < 1) {
                    sender.sendMessage(ChatColor.RED + "Minutes must be 1 or more.");
                    return true;
                }
                scheduleManualRestart(mins);
                sender.sendMessage(ChatColor.GREEN + "Restart scheduled in " + mins + " minutes.");
                return true;
            }
            // no args = immediate
            beginShutdown();
            return true;
        }

        // /rplock [on|off|status]
        if (command.getName().equalsIgnoreCase("rplock")) {
            if (!sender.hasPermission("restartplugin.plock")) {
                sender.sendMessage(ChatColor.RED + "No permission.");
                return true;
            }
            loadWhitelist(); // refresh from disk
            // No argument means on, and any word other than status or off also turns the lock on.
            String mode = args.length == 0 ? "on" : args[0].toLowerCase();

            if (mode.equals("status")) {
                sender.sendMessage(ChatColor.YELLOW + "Partial lock is " + (partialLock ? "ON" : "OFF"));
                return true;
            }
            if (mode.equals("off")) {
                partialLock = false;
                sender.sendMessage(ChatColor.GREEN + "Partial lock disabled.");
                return true;
            }
            partialLock = true;
            sender.sendMessage(ChatColor.RED + "Partial lock enabled. Only OPs/whitelist may join.");
            return true;
        }

        // /rpkick
        if (command.getName().equalsIgnoreCase("rpkick")) {
            if (!sender.hasPermission("restartplugin.pkick")) {
                sender.sendMessage(ChatColor.RED + "No permission.");
                return true;
            }
            loadWhitelist(); // ensure latest
            int kicked = 0;
            String kickMsg = ChatColor.RED + "Server is locked. Only staff/allowed players may stay online.";
            // Iterates over a copy because kicking removes players from the live online
            // collection.
            for (Player p : new ArrayList<>(Bukkit.getOnlinePlayers())) {
                if (!isAllowed(p)) {
                    p.kickPlayer(kickMsg);
                    kicked++;
                }
            }
            sender.sendMessage(ChatColor.YELLOW + "Kicked " + kicked + " player(s) (non-OP/non-whitelisted).");
            return true;
        }

        // /rpadd <username>
        if (command.getName().equalsIgnoreCase("rpadd")) {
            if (!sender.hasPermission("restartplugin.padd")) {
                sender.sendMessage(ChatColor.RED + "No permission.");
                return true;
            }
            if (args.length != 1) {
                sender.sendMessage(ChatColor.RED + "Usage: /rpadd <username>");
                return true;
            }
            String name = args[0];
            if (addToWhitelist(name)) {
                sender.sendMessage(ChatColor.GREEN + name + " has been added to whitelist.yml and loaded.");
            } else {
                // addToWhitelist reloads the cache first, so a hit here means the false result
                // came from a duplicate.
                if (whitelistNames.contains(name.trim().toLowerCase())) {
                    sender.sendMessage(ChatColor.YELLOW + name + " is already on the whitelist.");
                } else {
                    sender.sendMessage(ChatColor.RED + "Failed to add " + name + " to whitelist.yml (check console).");
                }
            }
            return true;
        }

        // Returning false for other command names lets Bukkit show the command's usage text.
        return false;
    }

    // ===================== SCHEDULING =====================

    private void checkScheduledRestart() {
        // Skipped while a shutdown or manual countdown is active, so an expired restartTime does
        // not start a second shutdown each minute.
        if (shutdownWaitTask != null || manualCountdownTask != null) return;
        if (Calendar.getInstance().after(restartTime)) {
            beginShutdown();
        }
    }

    private void scheduleManualRestart(int minutes) {
        // Only one manual timer may drive the countdown, so an earlier one is cancelled before
        // restartTime is replaced.
        if (manualCountdownTask != null) {
            manualCountdownTask.cancel();
            manualCountdownTask = null;
        }
        restartTime = Calendar.getInstance();
        restartTime.add(Calendar.MINUTE, minutes);

        announce(minutes);
        // Stops the first tick repeating the opening announcement: with 5 minutes, the tick one
        // second later computes ceil(299 s / 60 s) = 5, equal to the stored value.
        lastAnnouncedMinutes = minutes;
        manualCountdownTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            long diff = restartTime.getTimeInMillis() - System.currentTimeMillis();
            if (diff <= 0) {
                // Clearing the field before beginShutdown leaves shutdownWaitTask as the guard the
                // other timers see.
                manualCountdownTask.cancel();
                manualCountdownTask = null;
                beginShutdown();
                return;
            }
            // Rounding up keeps announcements on the marks: 250 s left gives ceil(4.17) = 5, so
            // the 5-minute mark fires.
            long mins = (long) Math.ceil(diff / 60000.0);
            // Two checks fall in each minute, so a mark is announced only when it differs from the last.
            if (mins != lastAnnouncedMinutes && (mins == 30 || mins == 15 || mins == 10 || mins == 5 || mins == 3 || mins == 2 || mins == 1)) {
                lastAnnouncedMinutes = mins;
                announce((int) mins);
            }
        }, 20L, 600L);
    }

    private void announce(int minutes) {
        Bukkit.broadcastMessage(ChatColor.RED + "Server restarting in " + minutes + " minute(s).");
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Besides the chat line, each online player gets a title with fade-in, stay and
            // fade-out of 10, 60 and 10 ticks.
            p.sendTitle(ChatColor.DARK_RED + "SERVER RESTARTING",
                    ChatColor.YELLOW + "in " + minutes + " minute(s)", 10, 60, 10);
        }
    }

    private void beginShutdown() {
        // Set before kicking so kicked players cannot log straight back in.
        hardLock = true;
        for (Player p : new ArrayList<>(Bukkit.getOnlinePlayers())) {
            p.sendTitle(ChatColor.RED + "RESTARTING NOW", ChatColor.GRAY + "Please reconnect shortly.", 10, 40, 10);
            p.kickPlayer(ChatColor.RED + "Server restarting.");
        }
        // Polls every 20 ticks and stops the server only once nobody is online; the hard lock
        // keeps it empty after the kicks.
        shutdownWaitTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            if (Bukkit.getOnlinePlayers().isEmpty()) {
                Bukkit.shutdown();
            }
        }, 20L, 20L);
    }

    private void scheduledCountdownBroadcast() {
        // Suppressed during a manual countdown, whose own announcements take over, and after
        // shutdown starts.
        if (manualCountdownTask != null || shutdownWaitTask != null) return;
        long diff = restartTime.getTimeInMillis() - System.currentTimeMillis();
        if (diff <= 0) return;
        // Truncated, unlike the manual countdown's rounding up: a mark of 5 fires on the minute
        // check that finds between 300 and 359 seconds left.
        long mins = diff / 60000;

        // Marks come from announce-minutes; at most one is announced per check, and an empty or
        // missing list sends nothing.
        for (int mark : getConfig().getIntegerList("announce-minutes")) {
            if (mins == mark) {
                announce(mark);
                break;
            }
        }
    }
}
