// Stand-in for the Bukkit API (stubs/): a furnace's slots for the item smelting and the result.
package org.bukkit.inventory;

public class FurnaceInventory {
    private ItemStack smelting;
    private ItemStack result;

    public ItemStack getSmelting() {
        return smelting;
    }

    public void setSmelting(ItemStack item) {
        smelting = item;
    }

    public ItemStack getResult() {
        return result;
    }

    public void setResult(ItemStack item) {
        result = item;
    }
}
