// Stand-in for the Bukkit API (stubs/): the server console; it holds every permission and its
// messages are printed as "[console] text".
package org.bukkit.command;

import org.bukkit.Server;
import org.bukkit.permissions.Permission;

public class ConsoleCommandSender implements CommandSender {
    private final Server server;

    public ConsoleCommandSender(Server server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[console] " + message);
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name) {
        // Always true; Bukkit's console gets false for a permission whose default is false.
        return true;
    }

    @Override
    public boolean hasPermission(Permission perm) {
        return true;
    }
}
