/*
 * Bukkit listener for ore detector items. It gates the crafting result, toggles a detector when
 * its item is right-clicked, and switches detectors off when the holder changes world, dies,
 * quits, enters a bed or drops the item. Crafting and use both scan the template list in
 * ODT_Manager in order, and the first matching template decides. Deactivation goes through static
 * OreDetector methods keyed by player.
 */
package nu.brivotra.obsidian.oredetectors;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;

class OD_Listener implements Listener {


	/**
	 * Handed to toggleOnPlayer when a detector is switched on or off.
	 */
	protected final OreDetectors plugin;
	/**
	 * Supplies the ordered detectorTemplates list and the recipeHelper used to match recipes.
	 */
	protected final ODT_Manager recipes;

	OD_Listener(OreDetectors plugin, ODT_Manager recipes) {
		this.plugin = plugin;
		this.recipes = recipes;
	}


	@EventHandler(ignoreCancelled=true, priority=EventPriority.HIGH)
	public void onPrepareItemCraftEvent(PrepareItemCraftEvent event) {
		final Recipe r = event.getRecipe();
		// Only shaped recipes are checked, so shapeless recipes leave the result untouched.
		if (r instanceof ShapedRecipe) {
			final ShapedRecipe sr = (ShapedRecipe)r;

			for (OreDetectorTemplate odt : recipes.detectorTemplates) {
				final ItemStack is = odt.tryCrafting(recipes.recipeHelper, sr);
				if (is != null) {
					// All viewers of the crafting inventory are checked. If they are refused, the
					// result slot is cleared so nothing can be taken out.
					if (odt.canCraft(event.getViewers())) {
						event.getInventory().setResult(is);
					} else {
						event.getInventory().setResult(null);
					}
					// The first template that recognises the recipe decides, and later templates
					// are never consulted, even when crafting was refused.
					return;
				}
			}
		}
	}

	
	/**
	 * Cancelled events are still delivered here on purpose, so the cancellation test below can be
	 * applied selectively.
	 */
	@EventHandler(ignoreCancelled=false, priority=EventPriority.LOW)
	public void onPlayerInteractEvent(PlayerInteractEvent event) {
		final ItemStack is = event.getItem();
		if (is == null) {
			return;
		}
		// Because && binds tighter than ||, the isCancelled test applies only to block clicks. A
		// right-click in the air is handled even when the event is already cancelled.
		if (event.getAction() == Action.RIGHT_CLICK_AIR
				|| event.getAction() == Action.RIGHT_CLICK_BLOCK && !event.isCancelled()) {
			if (is.getType() == OreDetectorTemplate.DETECTOR_MATERIAL && is.hasItemMeta()) {
				final Block block = event.getClickedBlock();
				if (block != null) {
					// Right-clicking a container or other interactive block keeps its normal use
					// instead of toggling the detector.
					if (nonClickMaterials.contains(block.getType())) {
						return;
					}
				}

				String name;
				final ItemMeta im = is.getItemMeta();
				// An item of the detector material without both a display name and lore is treated
				// as an ordinary item.
				if (im.hasDisplayName() && im.hasLore()) {
					name = im.getDisplayName();
				} else {
					return;
				}

				for (OreDetectorTemplate odt : recipes.detectorTemplates) {
					// The match is an exact, case-sensitive string comparison of the display name
					// against each template name.
					if (odt.getName().equals(name)) {
						final Player player = event.getPlayer();
						if (odt.canUse(player)) {
							odt.toggleOnPlayer(plugin, player, is);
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
	 * MONITOR priority lets these handlers react only after other plugins have decided the
	 * outcome.
	 */
	@EventHandler(ignoreCancelled=true, priority=EventPriority.MONITOR)
	public void onPlayerChangedWorldEvent(PlayerChangedWorldEvent event) {
		OreDetector.deactivateOnPlayer(event.getPlayer());
	}

	@EventHandler(ignoreCancelled=true, priority=EventPriority.MONITOR)
	public void onPlayerDeathEvent(PlayerDeathEvent event) {
		OreDetector.deactivateOnPlayer(event.getEntity());
	}

	@EventHandler(ignoreCancelled=true, priority=EventPriority.MONITOR)
	public void onPlayerQuitEvent(PlayerQuitEvent event) {
		OreDetector.deactivateOnPlayer(event.getPlayer());
	}
	
	@EventHandler(ignoreCancelled=true, priority=EventPriority.MONITOR)
	public void onPlayerBedEnterEvent(PlayerBedEnterEvent event) {
		// Bed entry can be cancelled, and ignoreCancelled means a cancelled entry leaves the
		// detector running.
		OreDetector.deactivateOnPlayer(event.getPlayer());
	}

	@EventHandler(ignoreCancelled=true, priority=EventPriority.HIGHEST)
	public void onPlayerDropItemEvent(PlayerDropItemEvent event) {
		final Item item = event.getItemDrop();
		final ItemStack is = item.getItemStack();
		if (is != null) {
			// A null result means the player has no active detector, so there is nothing to switch
			// off.
			OreDetector od = OreDetector.getODFromPlayer(event.getPlayer());
			if (od != null) {
				OreDetector.deactivateItem(od, is, true);
			}
		}
	}

	// Right-clicking these blocks does not toggle a detector
	static final Set<Material> nonClickMaterials = new HashSet<Material>();
	static {
		// Blocks with on and off states, such as furnaces, diodes and comparators, are separate
		// Material values, so each state is listed.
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

}
