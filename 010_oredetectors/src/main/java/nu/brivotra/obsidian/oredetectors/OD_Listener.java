/*
 * Turns detector templates into crafting results and lets players switch detectors on and off by
 * right-clicking. During crafting, a shaped recipe is offered to each template in list order, and
 * the first template that returns an item supplies the result. On a right click, a detector item
 * with a display name and lore is matched by name against the same templates, and the matching
 * template toggles a detector for that player through OreDetectorTemplate.toggleOnPlayer.
 */
package nu.brivotra.obsidian.oredetectors;

import java.util.HashSet;
import java.util.Set;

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

class OD_Listener implements Listener
{
	/**
	 * Gives access to the template list and the recipe helper that the templates use.
	 */
	private final OreDetectors plugin;


	OD_Listener (final OreDetectors plugin)
	{
		this.plugin = plugin;
	}


	@EventHandler (ignoreCancelled=true, priority=EventPriority.NORMAL) public void
	onPrepareItemCraftEvent(final PrepareItemCraftEvent event)
	{
		// A shapeless or absent recipe fails the instanceof test, so the grid's own result stays
		// in place.
		final Recipe r = event.getRecipe();
		if (r instanceof ShapedRecipe)
		{
			final ShapedRecipe sr = (ShapedRecipe) r;
			for (final OreDetectorTemplate odt : plugin.detectorTemplates)
			{
				final ItemStack is = odt.tryCrafting(plugin.recipeHelper, sr);
				if (is != null)
				{
					event.getInventory().setResult(is);
					// Returning at the first match means that when two templates accept the same
					// grid, the one earlier in plugin.detectorTemplates wins.
					return;
				}
			}
		}
	}


	/**
	 * Right-clicking one of these block types with a detector leaves the detector as it is, even
	 * when the item otherwise qualifies.
	 */
	static final Set<Material> nonClickMaterials = new HashSet<>();
	static
	{
		nonClickMaterials.add(Material.ANVIL);
		nonClickMaterials.add(Material.BEACON);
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

	@EventHandler (ignoreCancelled=false, priority=EventPriority.NORMAL) public void
	onPlayerInteractEvent(final PlayerInteractEvent event)
	{
		final ItemStack is = event.getItem();
		if (is == null) return;
		final Action a = event.getAction();
		// Air clicks pass even when the event arrives cancelled, because this handler also
		// receives cancelled events; block clicks count only when nothing cancelled them.
		if (a == Action.RIGHT_CLICK_AIR || (a == Action.RIGHT_CLICK_BLOCK && !event.isCancelled()))
			if (is.getType()==OreDetectorTemplate.DETECTOR_MATERIAL && is.hasItemMeta())
		{
			final Block block = event.getClickedBlock();
			if (block!=null && nonClickMaterials.contains(block.getType()))
					return;
			final ItemMeta im = is.getItemMeta();
			// Only the display name picks the template here; whether the lore reads on or off is
			// decided later in OreDetector.toggleDetector.
			if (im.hasDisplayName() && im.hasLore())
			{
				final String name = im.getDisplayName();
				final Player player = event.getPlayer();
				for (final OreDetectorTemplate odt : plugin.detectorTemplates)
					if (odt.getName().equals(name))
				{
					odt.toggleOnPlayer(plugin, player, is);
					// Names are compared exactly, so a renamed item matches no template and is
					// ignored.
					break;
				}
			}
		}
	}
}
