// Stand-in for the Bukkit API (stubs/): the kinds of inventory a view shows, and the kinds of slot
// in a view.
package org.bukkit.event.inventory;

public enum InventoryType {
    /** The player's own view: the 2x2 crafting grid and its result above the player's inventory. */
    CRAFTING;

    public enum SlotType {
        RESULT, CRAFTING, ARMOR, CONTAINER, QUICKBAR
    }
}
