// Stand-in for the Bukkit API (stubs/): a crafting recipe the server knows, with what it makes.
package org.bukkit.inventory;

public interface Recipe {
    ItemStack getResult();
}
