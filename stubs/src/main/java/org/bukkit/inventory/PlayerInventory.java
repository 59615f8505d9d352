// Stand-in for the Bukkit API (stubs/): a player's 36 slots (0-8 the hotbar) and held slot.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public class PlayerInventory {
    private final ItemStack[] slots = new ItemStack[36];
    private ItemStack[] armor = new ItemStack[4];
    private int heldSlot;

    public int getSize() {
        return slots.length;
    }

    public ItemStack getItem(int index) {
        return slots[index];
    }

    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType() == Material.AIR ? null : item;
    }

    public ItemStack[] getContents() {
        return slots.clone();
    }

    /** Boots, leggings, chestplate, helmet; a copy of the array. */
    public ItemStack[] getArmorContents() {
        return armor.clone();
    }

    public void setArmorContents(ItemStack[] items) {
        armor = items.clone();
    }

    public int getHeldItemSlot() {
        return heldSlot;
    }

    /**
     * Stores any index without a check, whereas Bukkit throws IllegalArgumentException for a held
     * slot outside 0-8.
     */
    public void setHeldItemSlot(int slot) {
        heldSlot = slot;
    }

    public ItemStack getItemInHand() {
        return slots[heldSlot];
    }

    public void setItemInHand(ItemStack item) {
        setItem(heldSlot, item);
    }

    public int firstEmpty() {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /** Stacks onto similar stacks first, then into empty slots; returns what did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<Integer, ItemStack>();
        for (int n = 0; n < items.length; n++) {
            ItemStack item = items[n].clone();
            for (int i = 0; i < slots.length && item.getAmount() > 0; i++) {
                if (slots[i] != null && slots[i].isSimilar(item)) {
                    int moved = Math.min(item.getAmount(), item.getMaxStackSize() - slots[i].getAmount());
                    if (moved > 0) {
                        slots[i].setAmount(slots[i].getAmount() + moved);
                        item.setAmount(item.getAmount() - moved);
                    }
                }
            }
            while (item.getAmount() > 0) {
                int free = firstEmpty();
                if (free < 0) {
                    left.put(n, item);
                    break;
                }
                ItemStack put = item.clone();
                put.setAmount(Math.min(item.getAmount(), item.getMaxStackSize()));
                slots[free] = put;
                item.setAmount(item.getAmount() - put.getAmount());
            }
        }
        return left;
    }

    /** Takes similar items away; returns what could not be found. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<Integer, ItemStack>();
        for (int n = 0; n < items.length; n++) {
            int toRemove = items[n].getAmount();
            for (int i = 0; i < slots.length && toRemove > 0; i++) {
                if (slots[i] != null && slots[i].isSimilar(items[n])) {
                    int taken = Math.min(toRemove, slots[i].getAmount());
                    slots[i].setAmount(slots[i].getAmount() - taken);
                    toRemove -= taken;
                    if (slots[i].getAmount() <= 0) {
                        slots[i] = null;
                    }
                }
            }
            if (toRemove > 0) {
                ItemStack rest = items[n].clone();
                rest.setAmount(toRemove);
                left.put(n, rest);
            }
        }
        return left;
    }
}
