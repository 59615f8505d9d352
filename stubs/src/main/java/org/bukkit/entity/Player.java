// Stand-in for the Bukkit API (stubs/): a player joined to the stand-in server. Messages print as
// "[name] text", sounds as "[name] sound NAME vol pitch at x y z".
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.Permission;

public class Player extends HumanEntity implements CommandSender {
    private final boolean op;
    private boolean online = true;

    public Player(Server server, String name, Location location, boolean op) {
        super(server, name, location);
        this.op = op;
    }

    @Override
    public void sendMessage(String message) {
        getServer().print("[" + getName() + "] " + message);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public boolean hasPermission(String name) {
        Permission perm = getServer().getPluginManager().getPermission(name);
        return perm == null ? isGranted(name) || Permission.DEFAULT_PERMISSION.getValue(op) : hasPermission(perm);
    }

    public String getDisplayName() {
        return getName();
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        getServer().print(String.format(Locale.ROOT, "[%s] sound %s %s %s at %.2f %.2f %.2f", getName(),
                sound, volume, pitch, at.getX(), at.getY(), at.getZ()));
    }

    /**
     * This empty body does nothing; Bukkit's updateInventory resends the player's inventory to the
     * client.
     */
    public void updateInventory() {
    }
}
