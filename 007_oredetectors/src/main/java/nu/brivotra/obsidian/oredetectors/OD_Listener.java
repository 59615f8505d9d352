/*
 * Connects crafting and item use to the detector logic. When a shaped recipe's ingredients match
 * one of five detector recipes, tried in the order iron, gold, diamond, lapis, emerald, the
 * crafting result gets that detector's display name and the off lore. A right click with a named
 * watch that has lore toggles the player's detector if the display name equals one of the same
 * five names. The click counts if it is in air, or on a block whose event is not cancelled and
 * whose type is not in the excluded set. Toggling reuses the detector already registered for the
 * player, or builds one with radius 8.
 */
package nu.brivotra.obsidian.oredetectors;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Holds the plugin only to hand it to detectors created here.
 */
class OD_Listener implements Listener {

	private final OreDetectors plugin;

	OD_Listener(final OreDetectors plugin) {
		this.plugin = plugin;
	}

	/**
	 * Block types on which a right click with a detector is ignored, so using a container or
	 * switch does not also toggle the detector; filled once in the static block and only read
	 * afterwards.
	 */
	static final Set<Material> nonClickMaterials = new HashSet<>();

	static {
		nonClickMaterials.add(Material.ANVIL);
		nonClickMaterials.add(Material.BEACON);
		nonClickMaterials.add(Material.BOAT);
		nonClickMaterials.add(Material.BREWING_STAND);
		nonClickMaterials.add(Material.BURNING_FURNACE);
		nonClickMaterials.add(Material.CAULDRON);
		nonClickMaterials.add(Material.CHEST);
		nonClickMaterials.add(Material.COCOA);
		nonClickMaterials.add(Material.DIODE_BLOCK_OFF);
		nonClickMaterials.add(Material.DIODE_BLOCK_ON);
		nonClickMaterials.add(Material.DISPENSER);
		nonClickMaterials.add(Material.DROPPER);
		nonClickMaterials.add(Material.ENCHANTMENT_TABLE);
		nonClickMaterials.add(Material.ENDER_CHEST);
		nonClickMaterials.add(Material.FENCE_GATE);
		nonClickMaterials.add(Material.FURNACE);
		nonClickMaterials.add(Material.HOPPER);
		nonClickMaterials.add(Material.HOPPER_MINECART);
		nonClickMaterials.add(Material.IRON_DOOR_BLOCK);
		nonClickMaterials.add(Material.ITEM_FRAME);
		nonClickMaterials.add(Material.JUKEBOX);
		nonClickMaterials.add(Material.LEVER);
		nonClickMaterials.add(Material.MINECART);
		nonClickMaterials.add(Material.NOTE_BLOCK);
		nonClickMaterials.add(Material.POWERED_MINECART);
		nonClickMaterials.add(Material.REDSTONE_COMPARATOR_OFF);
		nonClickMaterials.add(Material.REDSTONE_COMPARATOR_ON);
		nonClickMaterials.add(Material.SIGN);
		nonClickMaterials.add(Material.SIGN_POST);
		nonClickMaterials.add(Material.STONE_BUTTON);
		nonClickMaterials.add(Material.STORAGE_MINECART);
		nonClickMaterials.add(Material.TRAP_DOOR);
		nonClickMaterials.add(Material.TRAPPED_CHEST);
		nonClickMaterials.add(Material.WALL_SIGN);
		nonClickMaterials.add(Material.WOOD_BUTTON);
		nonClickMaterials.add(Material.WOOD_DOOR);
		nonClickMaterials.add(Material.WOODEN_DOOR);
		nonClickMaterials.add(Material.WORKBENCH);
	}

	/**
	 * Handle finishing touches when crafting Ore Detectors--
	 *
	 * Sets the detector name on the crafting result. Also sets the
	 * lore.
	 */
	@EventHandler(ignoreCancelled = true, priority = EventPriority.NORMAL)
	public void onPrepareItemCraftEvent(final PrepareItemCraftEvent event) {
		// Only shaped recipes are handled; any other recipe keeps the result the server computed.
		final Recipe r = event.getRecipe();
		if (r instanceof ShapedRecipe) {
			final ShapedRecipe sr = (ShapedRecipe) r;

			// The first match wins, so if two detector recipes shared ingredients, the earlier one
			// in this chain would name the result.
			ItemStack is = detectorCraftingHelper(sr, OreDetectors.Recipes.iron, OreDetectors.Strings.iron);
			if (is != null) {
				event.getInventory().setResult(is);
				return;
			}

			is = detectorCraftingHelper(sr, OreDetectors.Recipes.gold, OreDetectors.Strings.gold);
			if (is != null) {
				event.getInventory().setResult(is);
				return;
			}

			is = detectorCraftingHelper(sr, OreDetectors.Recipes.diamond, OreDetectors.Strings.diamond);
			if (is != null) {
				event.getInventory().setResult(is);
				return;
			}

			is = detectorCraftingHelper(sr, OreDetectors.Recipes.lapis, OreDetectors.Strings.lapis);
			if (is != null) {
				event.getInventory().setResult(is);
				return;
			}

			is = detectorCraftingHelper(sr, OreDetectors.Recipes.emerald, OreDetectors.Strings.emerald);
			if (is != null) {
				event.getInventory().setResult(is);
				return;
			}
		}
	}

	/** Helps with the crafting of detectors. */
	protected ItemStack detectorCraftingHelper(final ShapedRecipe sr, final ShapedRecipe detectorRecipe, final String name) {
		// A null return tells the caller's chain that this detector did not match.
		if (OreDetectors.Recipes.helper.ingredientsMatchS(sr, detectorRecipe)) {
			// The recipe result is renamed and given the off lore, so a fresh detector starts
			// switched off; activation later checks the first lore line against the on and off
			// strings.
			final ItemStack is = sr.getResult();
			// A stack without meta gets a fresh meta for its type, so the name and lore can still
			// be set.
			final ItemMeta im = (is.hasItemMeta() ? is.getItemMeta() : Bukkit.getItemFactory().getItemMeta(is.getType()));
			im.setDisplayName(name);
			im.setLore(OreDetectors.Strings.offList);
			is.setItemMeta(im);
			return is;
		}
		return null;
	}

	/**
	 * Handle clicks with Ore Detectors (for activate/deactivate).
	 */
	@EventHandler(ignoreCancelled = false, priority = EventPriority.NORMAL)
	public void onPlayerInteractEvent(final PlayerInteractEvent event) {
		final ItemStack is = event.getItem();
		if (is != null) {
			// Ensure valid action (no blocks with UI, etc.)
			final Action a = event.getAction();
			// Air clicks are taken whether or not the event is cancelled, since the handler does
			// not ignore cancelled events; block clicks must not be cancelled.
			if ((a == Action.RIGHT_CLICK_AIR
					|| (a == Action.RIGHT_CLICK_BLOCK && !event.isCancelled()))
					&& (is.getType() == Material.WATCH) && is.hasItemMeta()) {
				// Exclude some container and other blocks
				final Block block = event.getClickedBlock();
				// A null block is an air click, which is never excluded.
				if (block == null || !nonClickMaterials.contains(block.getType())) {
					final ItemMeta im = is.getItemMeta();
					// Both name and lore are required; crafted detectors have both.
					if (im.hasDisplayName() && im.hasLore()) {
						final String name = im.getDisplayName();
						final Player player = event.getPlayer();
						// The short-circuit or stops at the first matching name, so at most one
						// detector is toggled, and emerald is tried only when the four others
						// fail.
						if (detectorToggleHelper(name, OreDetectors.Strings.iron, Material.IRON_ORE, player, is)
								|| detectorToggleHelper(name, OreDetectors.Strings.gold, Material.GOLD_ORE, player, is)
								|| detectorToggleHelper(name, OreDetectors.Strings.diamond, Material.DIAMOND_ORE, player, is)
								|| detectorToggleHelper(name, OreDetectors.Strings.lapis, Material.LAPIS_ORE, player, is)) {
							// do nothing here
						} else {
							detectorToggleHelper(name, OreDetectors.Strings.emerald, Material.EMERALD_ORE, player, is);
						}
					}
				}
			}
		}
	}

	/** Helps with detector activation/deactivation. */
	protected boolean detectorToggleHelper(final String itemName, final String detectorName, final Material detectionMat,
			final Player player, final ItemStack is) {
		if (itemName.equals(detectorName)) {
			// One detector per player is kept in the shared map, so an existing one is toggled
			// instead of replaced.
			OreDetector detector = OreDetector.detectors.get(player);
			if (detector == null) {
				// It is put into the map only if toggleDetector manages to activate it.
				detector = new OreDetector(plugin, Material.WATCH, detectorName, detectionMat, 8);
			}
			detector.toggleDetector(player, is);
			// True means the name matched, even when the toggle changed nothing.
			return true;
		}
		return false;
	}

}
