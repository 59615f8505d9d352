// Stand-in for the Bukkit API (stubs/): a player's view of their own inventory, in raw slots: 0 the
// crafting result, 1-4 the crafting grid, 5-8 the armour (these nine held by the view), 9-35 the
// player's inventory slots 9-35 and 36-44 the hotbar, the player's slots 0-8.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class InventoryView {
    private final HumanEntity player;
    private final ItemStack[] top = new ItemStack[9];

    public InventoryView(HumanEntity player) {
        this.player = player;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public InventoryType getType() {
        return InventoryType.CRAFTING;
    }

    public int countSlots() {
        return top.length + player.getInventory().getSize();
    }

    /** The slot number within the inventory that holds the raw slot. */
    public int convertSlot(int rawSlot) {
        return rawSlot >= 36 ? rawSlot - 36 : rawSlot;
    }

    public ItemStack getItem(int rawSlot) {
        return rawSlot < top.length ? top[rawSlot] : player.getInventory().getItem(convertSlot(rawSlot));
    }

    public void setItem(int rawSlot, ItemStack item) {
        if (rawSlot < top.length) {
            top[rawSlot] = item;
        } else {
            player.getInventory().setItem(convertSlot(rawSlot), item);
        }
    }
}
