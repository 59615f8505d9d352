/*
 * Connects ore detector items to Bukkit events, with every handler reading the shared ODT_Manager
 * and leaving detector state to OreDetector's static methods. Crafting a shaped recipe gives the
 * result of the first matching template, or no result if the viewers may not craft it. A
 * right-click with a named detector toggles it. Moving the token by click, drag or drop, or
 * changing world, dying, quitting or entering a bed, deactivates it, and a deactivating drag
 * schedules a DragSlotUpdater for a later tick.
 */
package nu.brivotra.obsidian.oredetectors;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import nu.brivotra.obsidian.aztb.bukkit.inventory.v1_1.InventoryHelper;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;

/*
 * Internal listener for the ore detector events.
 */
class OD_Listener implements Listener {

	/**
	 * Block types on which a right-click with a detector returns early without toggling, leaving
	 * the click to the block itself (opening a chest, pressing a button); filled once in the
	 * static block below.
	 */
	final static Set<Material> nonClickMaterials;
	
	static {
		nonClickMaterials = new HashSet<Material>();
		nonClickMaterials.add(Material.ANVIL);
		nonClickMaterials.add(Material.BEACON);
		nonClickMaterials.add(Material.BED_BLOCK);
		nonClickMaterials.add(Material.BREWING_STAND);
		nonClickMaterials.add(Material.BURNING_FURNACE);
		nonClickMaterials.add(Material.CAULDRON);
		nonClickMaterials.add(Material.CHEST);
		nonClickMaterials.add(Material.DIODE_BLOCK_OFF);
		nonClickMaterials.add(Material.DIODE_BLOCK_ON);
		nonClickMaterials.add(Material.DISPENSER);
		nonClickMaterials.add(Material.DROPPER);
		nonClickMaterials.add(Material.ENCHANTMENT_TABLE);
		nonClickMaterials.add(Material.ENDER_CHEST);
		nonClickMaterials.add(Material.FENCE_GATE);
		nonClickMaterials.add(Material.FURNACE);
		nonClickMaterials.add(Material.HOPPER);
		nonClickMaterials.add(Material.IRON_DOOR_BLOCK);
		nonClickMaterials.add(Material.ITEM_FRAME);
		nonClickMaterials.add(Material.JUKEBOX);
		nonClickMaterials.add(Material.LEVER);
		nonClickMaterials.add(Material.NOTE_BLOCK);
		nonClickMaterials.add(Material.REDSTONE_COMPARATOR_OFF);
		nonClickMaterials.add(Material.REDSTONE_COMPARATOR_ON);
		nonClickMaterials.add(Material.SIGN_POST);
		nonClickMaterials.add(Material.STONE_BUTTON);
		nonClickMaterials.add(Material.TRAP_DOOR);
		nonClickMaterials.add(Material.TRAPPED_CHEST);
		nonClickMaterials.add(Material.WALL_SIGN);
		nonClickMaterials.add(Material.WOOD_BUTTON);
		nonClickMaterials.add(Material.WOODEN_DOOR);
		nonClickMaterials.add(Material.WORKBENCH);
	}
		
	protected final OreDetectors plugin;
	protected final ODT_Manager manager;
	
	OD_Listener(OreDetectors plugin, ODT_Manager manager) {
		this.plugin = plugin;
		this.manager = manager;
	}

	
	/*
	 * Handles: Setting the result from the grid when
	 *          it is crafted.
	 */
	@EventHandler(ignoreCancelled=true, priority=EventPriority.HIGH)
	public void onPrepareItemCraftEvent(PrepareItemCraftEvent event) {
		Recipe _recipe = event.getRecipe();

		//  Cheapest test first.
		if (!(_recipe instanceof ShapedRecipe)) {
			return;
		}
		
		ShapedRecipe recipe = (ShapedRecipe)_recipe;
		
		// The first template whose tryCrafting gives a non-null result decides the outcome, and
		// the return stops later templates from overriding it. If no template matches, the result
		// set by the server is left unchanged.
		for (OreDetectorTemplate odt : manager.detectorTemplates) {
			ItemStack result = odt.tryCrafting(manager.recipeHelper, recipe);

			if (result != null) {
				// If the viewers lack permission, the result is cleared to null rather than left
				// untouched, so the detector can't be taken from the grid.
				if (odt.canCraft(event.getViewers())) {
					event.getInventory().setResult(result);
				} else {
					event.getInventory().setResult(null);
				}
				
				return;
			}
		}
	}
	
	/*
	 * Handles: Updating the player inventory when a detector is shift-clicked out of a crafting result.
	 *          Deactivatating detectors when their token is moved.
	 */
	@EventHandler(ignoreCancelled=true, priority=EventPriority.LOW)
	public void onInventoryClickEvent(InventoryClickEvent event) {		
		InventoryAction action = event.getAction();
		
		switch (action) {
		// The cursor item is being put into the clicked slot; the token counts as moved unless
		// that slot is a hotbar slot.
		case PLACE_ALL:
		case PLACE_SOME:
		case PLACE_ONE:
		case SWAP_WITH_CURSOR:
			if (!isQuickbarSlot(event)) {
				HumanEntity whoClicked = event.getWhoClicked();
				ItemStack cursor = event.getCursor();
				onInventoryClickEventHelper(whoClicked, cursor);
			}
			break;

		case MOVE_TO_OTHER_INVENTORY:
			// Shift-click out of the crafting output: a detector with item meta makes
			// InventoryHelper update the clicking player's inventory.
			if (event.getSlotType() == InventoryType.SlotType.RESULT) {
				ItemStack item = event.getCurrentItem();
				if (item != null && item.hasItemMeta() && item.getType() == OreDetectorTemplate.DETECTOR_MATERIAL) {				
					HumanEntity actor = event.getWhoClicked();
					if (actor instanceof Player) {
						Player player = (Player)actor;
						InventoryHelper.updatePlayerInventory(plugin, player);
					}
				}
			} else if (isQuickbarSlot(event))  {
				HumanEntity whoClicked = event.getWhoClicked();
				ItemStack item = whoClicked.getInventory().getItem(event.getSlot());
				onInventoryClickEventHelper(whoClicked, item);
			}
			break;

		case HOTBAR_MOVE_AND_READD:
			// firstEmpty gives -1 for a full inventory, and slots 0 to 8 are the hotbar. Example:
			// firstEmpty 3 skips the check, while 12 or -1 checks the item at the pressed hotbar
			// button.
			int emptySlot = event.getWhoClicked().getInventory().firstEmpty();
			if (emptySlot >= 9 || emptySlot == -1) {
				HumanEntity whoClicked = event.getWhoClicked();
				ItemStack item = whoClicked.getInventory().getItem(event.getHotbarButton());
				onInventoryClickEventHelper(whoClicked, item);
			}
			break;

		case HOTBAR_SWAP:
			// A number-key swap with a slot outside the hotbar carries the hotbar item out, so
			// that item is checked.
			if (!isQuickbarSlot(event)) {
				HumanEntity whoClicked = event.getWhoClicked();
				ItemStack item = whoClicked.getInventory().getItem(event.getHotbarButton());
				onInventoryClickEventHelper(whoClicked, item);
			}
			break;

		default:
			// Ignore it.
			break;
		}
	}

	/*
	 * Function added to remove repeated code from the onInventoryClickEvent
	 * function.
	 * Handles: Deactivating detectors when their token is moved.
	 */
	protected void onInventoryClickEventHelper(HumanEntity who, ItemStack item) {
		// Non-player clickers and empty slots or cursors are ignored; instanceof also excludes
		// null, so the first test only states it.
		if (who != null && item != null && who instanceof Player) {
			Player player = (Player)who;
			OreDetector.deactivateDetector(player, item, true);
		}
	}

	/*
	 * Function added to remove repeated code from the onInventoryClickEvent
	 * function.
	 */
	protected boolean isQuickbarSlot(InventoryClickEvent event) {
		// True only when both hold: the slot type is QUICKBAR and the slot index is below 9.
		if (event.getSlotType() == InventoryType.SlotType.QUICKBAR && event.getSlot() < 9) {
			return true;
		} else {
			return false;
		}
	}
	
	/*
	 * Handles: Deactivatating detectors when their token is moved.
	 */
	@EventHandler(ignoreCancelled=true, priority=EventPriority.HIGH)
	public void onInventoryDragEvent(InventoryDragEvent event) {
		Map<Integer,ItemStack> items = event.getNewItems();
		
		// Only single-slot drags are handled; the map key is the raw slot in the view.
		if (items.size() == 1) {
			Map.Entry<Integer, ItemStack> entry = items.entrySet().iterator().next();
			// The && chain short-circuits, so deactivateDetector is called only once the slot is
			// outside the hotbar, the actor is a player and the cursor is empty after the drag.
			// Its boolean result then gates the slot check.
			if (InventoryHelper.getSlotType(event.getView(), entry.getKey()) != InventoryType.SlotType.QUICKBAR &&
					event.getWhoClicked() instanceof Player &&
					event.getCursor() == null &&
					OreDetector.deactivateDetector((Player)event.getWhoClicked(), entry.getValue(), false)) {
				ItemStack currentItem = event.getView().getItem(entry.getKey()); 
				// The updater is scheduled only when the target slot in the view is still null or
				// AIR when the event fires.
				if (currentItem == null || currentItem.getType() == Material.AIR) {
					DragSlotUpdater.UpdateSlots(plugin, event.getView(), entry, event.getOldCursor());
				}
			}
		}
	}

    /*
     * Update the given slot one tick after dragging something onto it,
     * if it still holds an item matching the dragged stack.
     */
    protected static class DragSlotUpdater implements Runnable {
    	/**
    	 * Captured at drag time so that run can compare and write back on a later tick.
    	 */
    	final InventoryView view;
    	final int rawSlot;
    	final ItemStack newStack;
    	final ItemStack oldStack;
        
    	
    	private DragSlotUpdater(InventoryView view, Map.Entry<Integer, ItemStack> entry, ItemStack oldStack) {
            this.view = view;
            this.rawSlot = entry.getKey();
            // The dragged stack is cloned, so that later changes to the event's item don't change
            // what run writes back.
            this.newStack = entry.getValue().clone();
            this.oldStack = oldStack;
        }

        public static void UpdateSlots(OreDetectors plugin, InventoryView view, Map.Entry<Integer, ItemStack> entry, ItemStack oldStack) {
            // runTask queues run on the server's main thread for a later tick, after the drag
            // event has finished.
            plugin.getServer().getScheduler().runTask(plugin, new DragSlotUpdater(view, entry, oldStack));
        }
        
        @Override
        public void run() {
        	// newStack is written to the slot only if the slot now holds an item with item meta,
        	// of the old cursor's type, and with the same display name as the old cursor.
        	ItemStack curStack = view.getItem(rawSlot);
        	if (curStack != null &&
        			curStack.getType() == oldStack.getType() &&
        			curStack.hasItemMeta() &&
        			oldStack.getItemMeta().getDisplayName().equals(curStack.getItemMeta().getDisplayName())) {
        		view.setItem(rawSlot, newStack);
        	}
        }
    }
    
    
	/*
	 * Handles: Enabling/Disabling detectors.
	 */
	@EventHandler(ignoreCancelled=false, priority=EventPriority.LOW)
	public void onPlayerInteractEvent(PlayerInteractEvent event) {
		ItemStack item = event.getItem();

		// An interaction without an item in hand can't involve a detector.
		if (item == null) return;

		// The handler also receives cancelled events: air clicks count even when cancelled, but
		// block clicks count only if no earlier handler cancelled them.
		if ((event.getAction() == Action.RIGHT_CLICK_AIR ||
				(event.getAction() == Action.RIGHT_CLICK_BLOCK &&
				!event.isCancelled())) &&
				item.getType() == OreDetectorTemplate.DETECTOR_MATERIAL &&
				item.hasItemMeta()) {
			
			Block block = event.getClickedBlock();
			if (block != null && nonClickMaterials.contains(block.getType())) {
				return;
			}
			
			ItemMeta im = item.getItemMeta();
			// A detector needs both a display name and lore. Templates are matched by exact
			// display name, and the first match ends the search.
			if (im.hasDisplayName() && im.hasLore()) {
				String name = im.getDisplayName();
				for (OreDetectorTemplate odt : manager.detectorTemplates) {
					if (odt.getName().equals(name)) {
						Player player = event.getPlayer();
						// Players allowed to use the template toggle the detector; others get that
						// template's no-permission feedback and nothing toggles.
						if (odt.canUse(player)) {
							odt.toggleOnPlayer(plugin, player, item);
						} else {
							odt.feedback_NoPermission(player);
						}
						return;
					}
				}
			}
		}
	}

	/**
	 * MONITOR handlers only observe: each of the four player events deactivates whatever detector
	 * the player has running.
	 */
	@EventHandler(ignoreCancelled=true, priority=EventPriority.MONITOR)
	public void onPlayerChangedWorldEvent(PlayerChangedWorldEvent event) {
		OreDetector.deactivateDetector(event.getPlayer());
	}
	
	/*
	 * Registered at MONITOR priority.
	 */
	@EventHandler(ignoreCancelled=true, priority=EventPriority.MONITOR)
	public void onPlayerDeathEvent(PlayerDeathEvent event) {
		// getEntity is the player who died.
		OreDetector.deactivateDetector(event.getEntity());
	}

	@EventHandler(ignoreCancelled=true, priority=EventPriority.MONITOR)
	public void onPlayerQuitEvent(PlayerQuitEvent event) {
		OreDetector.deactivateDetector(event.getPlayer());
	}

	@EventHandler(ignoreCancelled=true, priority=EventPriority.MONITOR)
	public void onPlayerBedEnterEvent(PlayerBedEnterEvent event) {
		OreDetector.deactivateDetector(event.getPlayer());
	}
	
	/*
	 * Handles: deactivating detectors when their token is dropped.
	 */
	@EventHandler(ignoreCancelled=true, priority=EventPriority.HIGH)
	public void onPlayerDropItemEvent(PlayerDropItemEvent event) {
		Item item = event.getItemDrop();
		ItemStack stack = item.getItemStack();
		if (stack != null) {
			// A null result means the player has no detector to deactivate, so dropping a token
			// then does nothing.
			OreDetector od = OreDetector.getODFromPlayer(event.getPlayer());
			if (od != null) {
				// The dropped stack is passed together with the player's detector to
				// deactivateItem.
				OreDetector.deactivateItem(od, stack, true);
			}
		}
	}
}
