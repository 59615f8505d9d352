// Stand-in for the Bukkit API (stubs/): an item stack lying in the world as an entity.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private final ItemStack stack;

    public Item(Server server, Location location, ItemStack stack) {
        super(server, EntityType.DROPPED_ITEM, location);
        this.stack = stack;
    }

    /** The stack itself: changes to it are changes to the lying item. */
    public ItemStack getItemStack() {
        return stack;
    }
}
