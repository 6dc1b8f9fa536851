// Stand-in for the Bukkit API: the server's static entry point, handed on to the stand-in server.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.StandInServer;

public final class Bukkit {
    private static StandInServer server;

    private Bukkit() {
    }

    public static void setServer(StandInServer newServer) {
        server = newServer;
    }

    public static PluginManager getPluginManager() {
        return server.pluginManager;
    }

    public static BukkitScheduler getScheduler() {
        return server.scheduler;
    }

    public static void broadcastMessage(String message) {
        server.broadcast(message);
    }

    /** A read-only live view: a player who leaves drops out of it at once. */
    public static Collection<? extends Player> getOnlinePlayers() {
        return server.onlinePlayers();
    }

    public static void shutdown() {
        server.shutdown();
    }
}
