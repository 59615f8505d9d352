// Stand-in for the Bukkit API (stubs/): a furnace's three slots: the item smelting, the fuel and
// the result.
package org.bukkit.inventory;

public class FurnaceInventory {
    private ItemStack smelting;
    private ItemStack fuel;
    private ItemStack result;

    public ItemStack getSmelting() {
        return smelting;
    }

    public void setSmelting(ItemStack item) {
        smelting = item;
    }

    public void setFuel(ItemStack item) {
        fuel = item;
    }

    public ItemStack getResult() {
        return result;
    }

    public void setResult(ItemStack item) {
        result = item;
    }
}
