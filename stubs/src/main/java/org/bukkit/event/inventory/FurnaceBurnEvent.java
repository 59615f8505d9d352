// Stand-in for the Bukkit API (stubs/): a furnace is about to burn a piece of fuel for burnTime
// ticks; cancelled, the fuel stays and the furnace gets no burn time.
package org.bukkit.event.inventory;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class FurnaceBurnEvent extends Event implements Cancellable {
    private final Block furnace;
    /**
     * Fixed here, while Bukkit's event also lets a listener set the burn time.
     */
    private final int burnTime;
    private boolean cancelled;

    public FurnaceBurnEvent(Block furnace, int burnTime) {
        this.furnace = furnace;
        this.burnTime = burnTime;
    }

    public Block getBlock() {
        return furnace;
    }

    public int getBurnTime() {
        return burnTime;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
