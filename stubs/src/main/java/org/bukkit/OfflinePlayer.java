// Stand-in for the Bukkit API (stubs/): a player looked up by name, online or not.
package org.bukkit;

import org.bukkit.entity.Player;

public class OfflinePlayer {
    private final Server server;
    private final String name;

    public OfflinePlayer(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Player getPlayer() {
        return server.getPlayerExact(name);
    }

    public boolean hasPlayedBefore() {
        return server.hasPlayedBefore(name);
    }
}
