// Stand-in for the Bukkit API: a player of the stand-in server; what the player receives is printed
// with the player's name.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

import standin.StandInServer;

public class Player implements CommandSender {
    private final String name;
    private final StandInServer server;

    public Player(String name, StandInServer server) {
        this.name = name;
        this.server = server;
    }

    public String getName() {
        return name;
    }

    public boolean isOp() {
        return server.isOp(name);
    }

    /** No permission is declared in plugin.yml, so each defaults to OPs. */
    @Override
    public boolean hasPermission(String permission) {
        return isOp();
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        server.print("[" + name + "] title: " + title + " / " + subtitle);
    }

    public void kickPlayer(String message) {
        server.print("[" + name + "] kicked: " + message);
        server.leave(this);
    }
}
