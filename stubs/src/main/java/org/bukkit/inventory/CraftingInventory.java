// Stand-in for the Bukkit API (stubs/): a crafting grid's inventory; the stand-in keeps only its
// result slot.
package org.bukkit.inventory;

public class CraftingInventory {
    private ItemStack result;

    public CraftingInventory(ItemStack result) {
        this.result = result;
    }

    public ItemStack getResult() {
        return result;
    }

    public void setResult(ItemStack newResult) {
        result = newResult;
    }
}
