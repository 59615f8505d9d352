// Stand-in for the Bukkit API (stubs/): whoever runs a command, a player or the console.
package org.bukkit.command;

import org.bukkit.Server;
import org.bukkit.permissions.Permission;

public interface CommandSender {
    void sendMessage(String message);

    Server getServer();

    String getName();

    boolean hasPermission(String name);

    boolean hasPermission(Permission perm);
}
