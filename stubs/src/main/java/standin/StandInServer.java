// Stand-in for the Minecraft server that hosts Bukkit plug-ins (see README): it loads
// plugins/*.jar, enables them, ticks their scheduler 20 times a second on one thread, takes console
// lines and lets stand-in players join. Tests drive the same class tick by tick.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StandInServer {
    public final PluginManager pluginManager = new PluginManager();
    public final BukkitScheduler scheduler = new BukkitScheduler();
    /** Every line the server printed, colour codes left out. */
    public final List<String> output = new ArrayList<>();

    private final File folder;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, Registered> commands = new HashMap<>();
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private boolean running = true;

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    private record Registered(JavaPlugin plugin, Command command) {
    }

    public StandInServer(File folder) {
        this.folder = folder;
        // Each new server replaces the one that Bukkit hands out, whereas Bukkit's own setServer
        // throws once a server is set; the tests rely on this to start several servers in one run.
        Bukkit.setServer(this);
    }

    /** Started from the server folder: loads each plugins/*.jar, then ticks until stopped. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."));
        File[] jars = new File(server.folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add));
        reader.setDaemon(true);
        reader.start();
        while (server.running) {
            server.tick(1);
            for (String line; server.running && (line = lines.poll()) != null; ) server.handle(line);
            Thread.sleep(50);
        }
        System.exit(0);
    }

    /** Reads plugin.yml through the loader, creates the plug-in's main class and enables it. */
    @SuppressWarnings("unchecked")
    public void load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        print("Enabling " + name + " v" + description.get("version"));
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(new File(folder, "plugins/" + name), logger(name));
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
        declared.forEach((label, info) -> commands.put(label.toLowerCase(Locale.ROOT),
                new Registered(plugin, new Command(label, String.valueOf(info.get("usage"))))));
        plugins.add(plugin);
        plugin.onEnable();
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + name + "] " + record.getLevel() + ": " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** Runs that many ticks and returns what they printed. */
    public String tick(int ticks) {
        int from = output.size();
        for (int i = 0; i < ticks; i++) scheduler.tick();
        return printedSince(from);
    }

    /** A console line: join NAME, op NAME, as NAME COMMAND ARGS, stop, or a command. Returns what it printed. */
    public String handle(String line) {
        int from = output.size();
        String[] words = line.trim().split("\\s+");
        String first = words[0].toLowerCase(Locale.ROOT);
        if (first.equals("stop")) {
            shutdown();
        } else if (first.equals("join") && words.length == 2) {
            join(words[1]);
        } else if (first.equals("op") && words.length == 2) {
            ops.add(words[1].toLowerCase(Locale.ROOT));
            print(words[1] + " is now an operator");
        } else if (first.equals("as") && words.length > 2) {
            Player player = online.get(words[1].toLowerCase(Locale.ROOT));
            if (player == null) print(words[1] + " is not online");
            else dispatch(player, Arrays.copyOfRange(words, 2, words.length));
        } else if (!first.isEmpty()) {
            dispatch(console, words);
        }
        return printedSince(from);
    }

    private String printedSince(int from) {
        return String.join("\n", output.subList(from, output.size()));
    }

    private void join(String name) {
        Player player = new Player(name, this);
        PlayerLoginEvent event = new PlayerLoginEvent(player);
        pluginManager.callEvent(event);
        if (event.getResult() == PlayerLoginEvent.Result.ALLOWED) {
            online.put(name.toLowerCase(Locale.ROOT), player);
            print(name + " joined the game");
        } else {
            print(name + " was refused: " + event.getKickMessage());
        }
    }

    private void dispatch(CommandSender sender, String[] words) {
        Registered registered = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (registered == null) {
            sender.sendMessage("Unknown command. Console: join NAME, op NAME, as NAME COMMAND, stop, or a plug-in's command.");
        } else if (!registered.plugin().onCommand(sender, registered.command(), words[0],
                Arrays.copyOfRange(words, 1, words.length))) {
            // The usage is sent exactly as declared, whereas Bukkit replaces <command> in it with
            // the label.
            sender.sendMessage(registered.command().getUsage());
        }
    }

    public void broadcast(String message) {
        print(message);
        for (Player player : online.values()) player.sendMessage(message);
    }

    public Collection<Player> onlinePlayers() {
        return Collections.unmodifiableCollection(online.values());
    }

    public boolean isOp(String name) {
        return ops.contains(name.toLowerCase(Locale.ROOT));
    }

    public void leave(Player player) {
        online.remove(player.getName().toLowerCase(Locale.ROOT));
    }

    /** Ends the main loop and disables every plug-in; only main ends the process. */
    public void shutdown() {
        if (!running) return;
        running = false;
        print("Stopping the server");
        // Only onDisable runs here, and the plug-ins' scheduler tasks stay pending, whereas Bukkit
        // cancels a plug-in's tasks when it disables that plug-in.
        plugins.forEach(JavaPlugin::onDisable);
        print("Server stopped");
    }

    public void print(String line) {
        line = line.replaceAll("\u00a7[0-9a-fk-or]", "");
        output.add(line);
        System.out.println(line);
    }
}
