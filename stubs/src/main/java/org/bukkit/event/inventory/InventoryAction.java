// Stand-in for the Bukkit API (stubs/): what a click in an inventory view does with the clicked
// slot and the cursor.
package org.bukkit.event.inventory;

public enum InventoryAction {
    PICKUP_ALL, PLACE_ALL, PLACE_SOME, PLACE_ONE, SWAP_WITH_CURSOR, MOVE_TO_OTHER_INVENTORY,
    HOTBAR_MOVE_AND_READD, HOTBAR_SWAP
}
