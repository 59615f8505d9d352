// Stand-in for the Bukkit API (stubs/): a player dragged the cursor's items over slots of an
// inventory view; the stand-in server puts them there afterwards unless a listener cancels it.
package org.bukkit.event.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final ItemStack newCursor;
    private final ItemStack oldCursor;
    private final Map<Integer, ItemStack> newItems;
    private boolean cancelled;

    public InventoryDragEvent(InventoryView view, ItemStack newCursor, ItemStack oldCursor,
            Map<Integer, ItemStack> newItems) {
        this.view = view;
        this.newCursor = newCursor;
        this.oldCursor = oldCursor;
        this.newItems = newItems;
    }

    public InventoryView getView() {
        return view;
    }

    public HumanEntity getWhoClicked() {
        return view.getPlayer();
    }

    /** The cursor after the drag; null when all of it was placed. */
    public ItemStack getCursor() {
        return newCursor;
    }

    /** A copy of the cursor before the drag. */
    public ItemStack getOldCursor() {
        return oldCursor.clone();
    }

    /** Copies of the stacks the drag puts in, by raw slot; changing them changes nothing placed. */
    public Map<Integer, ItemStack> getNewItems() {
        Map<Integer, ItemStack> copy = new HashMap<Integer, ItemStack>();
        for (Map.Entry<Integer, ItemStack> e : newItems.entrySet()) {
            copy.put(e.getKey(), e.getValue().clone());
        }
        return copy;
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
