package nu.brivotra.obsidian.aztb.bukkit.furnace.v1_0;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Furnace;
import org.bukkit.event.inventory.FurnaceBurnEvent;
import org.bukkit.plugin.Plugin;

public final class FurnaceHelper {

    private FurnaceHelper() {
    }

    /**
     * The block state of the furnace that is about to burn fuel.
     */
    public static Furnace getFurnace(FurnaceBurnEvent event) {
        // The cast assumes the event's block is a furnace.
        return (Furnace) event.getBlock().getState();
    }

    /**
     * Cancels the fuel burn. A cancelled burn leaves the furnace lit with no burn time, stuck, so on
     * the next tick a lit furnace that still has no burn time is put out (its data value kept).
     */
    public static void cancelBurningNonStuck(FurnaceBurnEvent event, Plugin plugin) {
        event.setCancelled(true);
        final Block block = event.getBlock();
        // This runs on the next tick, after the cancelled burn has left the furnace in its stuck
        // state.
        plugin.getServer().getScheduler().runTask(plugin, new Runnable() {
            @Override
            public void run() {
                if ((block.getType() == Material.BURNING_FURNACE) && (((Furnace) block.getState()).getBurnTime() <= 0)) {
                    // setType resets the data value, so it is read first and put back afterwards.
                    final byte data = block.getData();
                    block.setType(Material.FURNACE);
                    block.setData(data);
                }
            }
        });
    }
}
