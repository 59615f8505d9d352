package nu.brivotra.obsidian.aztb.bukkit.inventory.v1_1;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.Plugin;

/**
 * Inventory chores that the Bukkit API leaves to plugins.
 */
public class InventoryHelper {

    /**
     * Sends the player's inventory to their client on the next tick, once the event that changed it
     * is over.
     */
    public static void updatePlayerInventory(final Plugin plugin, final Player player) {
        // Deferred by one tick so that the client is sent the inventory as it stands after the
        // event has finished.
        plugin.getServer().getScheduler().runTask(plugin, new Runnable() {
            @Override
            public void run() {
                player.updateInventory();
            }
        });
    }

    /**
     * The type of a raw slot of the view. The last nine raw slots of every view are the player's
     * quickbar; the player's own view starts with the crafting result, the 2x2 grid and the armour.
     */
    public static InventoryType.SlotType getSlotType(final InventoryView view, final int rawSlot) {
        // In a view of 45 raw slots, slots 36 to 44 are the quickbar. This test comes first, so it
        // applies to every view type.
        if (rawSlot >= view.countSlots() - 9) {
            return InventoryType.SlotType.QUICKBAR;
        }
        // In the player's own view, slot 0 is the result, 1 to 4 are the 2x2 grid and 5 to 8 are
        // the armour. Any other slot that is not quickbar counts as container.
        if (view.getType() == InventoryType.CRAFTING) {
            if (rawSlot == 0) {
                return InventoryType.SlotType.RESULT;
            }
            if (rawSlot < 5) {
                return InventoryType.SlotType.CRAFTING;
            }
            if (rawSlot < 9) {
                return InventoryType.SlotType.ARMOR;
            }
        }
        return InventoryType.SlotType.CONTAINER;
    }
}
