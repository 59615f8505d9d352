// Stand-in for the Bukkit API (stubs/): a human: inventory, cursor, game mode and permissions.
package org.bukkit.entity;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.Permission;

public class HumanEntity extends LivingEntity {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private ItemStack cursor;
    private GameMode gameMode = GameMode.SURVIVAL;
    private final Set<String> granted = new HashSet<String>();

    public HumanEntity(Server server, String name, Location location) {
        super(server, EntityType.PLAYER, location);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public ItemStack getItemInHand() {
        ItemStack item = inventory.getItemInHand();
        return item == null ? new ItemStack(Material.AIR, 0) : item;
    }

    public ItemStack getItemOnCursor() {
        return cursor == null ? new ItemStack(Material.AIR, 0) : cursor;
    }

    public void setItemOnCursor(ItemStack item) {
        cursor = item;
    }

    /** A human that is not a player is no operator. */
    public boolean isOp() {
        return false;
    }

    /** Whether a grant or else the permission's default gives it to this human. */
    public boolean hasPermission(Permission perm) {
        return isGranted(perm.getName()) || perm.getDefault().getValue(isOp());
    }

    /** Stand-in server only: grants a permission, as a permissions plugin would. */
    public void grant(String permission) {
        granted.add(permission.toLowerCase(Locale.ENGLISH));
    }

    /** Whether the permission or a permission whose children give it (recursively) was granted. */
    protected boolean isGranted(String permission) {
        String name = permission.toLowerCase(Locale.ENGLISH);
        for (String g : granted) {
            if (gives(g, name)) {
                return true;
            }
        }
        return false;
    }

    private boolean gives(String from, String permission) {
        if (from.equals(permission)) {
            return true;
        }
        Permission p = getServer().getPluginManager().getPermission(from);
        if (p != null) {
            for (Map.Entry<String, Boolean> child : p.getChildren().entrySet()) {
                // A child set to false is skipped here, so unlike in Bukkit it never takes the
                // permission away.
                if (child.getValue() && gives(child.getKey().toLowerCase(Locale.ENGLISH), permission)) {
                    return true;
                }
            }
        }
        return false;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        gameMode = mode;
    }
}
