// Stand-in for the Bukkit API (stubs/): a crafting grid matched a recipe; listeners may change the
// result in the inventory before the player takes it.
package org.bukkit.event.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Recipe;

public class PrepareItemCraftEvent extends Event {
    private final CraftingInventory inventory;
    private final Recipe recipe;
    private final HumanEntity viewer;

    public PrepareItemCraftEvent(CraftingInventory inventory, Recipe recipe, HumanEntity viewer) {
        this.inventory = inventory;
        this.recipe = recipe;
        this.viewer = viewer;
    }

    public CraftingInventory getInventory() {
        return inventory;
    }

    public Recipe getRecipe() {
        return recipe;
    }

    /** Who looks at the grid: the crafting player. */
    public List<HumanEntity> getViewers() {
        List<HumanEntity> viewers = new ArrayList<HumanEntity>();
        viewers.add(viewer);
        return viewers;
    }
}
