// Stand-in for the Bukkit API (stubs/): a furnace block's contents and the ticks its current fuel
// still burns. The stand-in keeps one per furnace block, so changes apply at once.
package org.bukkit.block;

import org.bukkit.inventory.FurnaceInventory;

public class Furnace extends BlockState {
    private final FurnaceInventory inventory = new FurnaceInventory();
    private short burnTime;

    public FurnaceInventory getInventory() {
        return inventory;
    }

    public short getBurnTime() {
        return burnTime;
    }

    public void setBurnTime(short burnTime) {
        this.burnTime = burnTime;
    }
}
