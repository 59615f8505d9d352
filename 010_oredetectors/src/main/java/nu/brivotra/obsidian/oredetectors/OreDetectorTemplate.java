/*
 * Describes one kind of detector: its display name, the block it detects, its range and a shaped
 * crafting recipe that surrounds the detector item with four pieces of a chosen material. Crafting
 * goes through tryCrafting, which names the result and sets its lore to off. Right-click toggling
 * goes through toggleOnPlayer, which reuses the player's mapped detector or builds a new one. The
 * on and off lore lines are shared with OreDetector, which reads the first line as the detector's
 * state.
 */
package nu.brivotra.obsidian.oredetectors;

import java.util.ArrayList;
import java.util.List;

import nu.brivotra.obsidian.aztb.bukkit.recipes.v2_0.RecipeHelper;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.material.MaterialData;

public class OreDetectorTemplate
{
	static final class Strings
	{
		static final String on = "[ON]", off = "[OFF]";
		/**
		 * Single-line lore lists; whichever one is set replaces an item's whole lore.
		 */
		static final List<String> onList= new ArrayList<>(1), offList= new ArrayList<>(1);

		static
		{
			onList.add(on);
			offList.add(off);
		}
	}

	protected final static Material DETECTOR_MATERIAL= Material.WATCH;

	protected final String name;
	protected final MaterialData recipeMaterial;
	protected final Material detectionMaterial; // is the eventual type of ore block
	protected final int detectionRange;
	protected final ShapedRecipe recipe;



	protected
	OreDetectorTemplate(final String name, final MaterialData recipeMaterial, final Material detectionMaterial, final int detectionRange)
	{
		this.name = name;
		this.recipeMaterial= recipeMaterial;
		this.detectionMaterial = detectionMaterial;
		this.detectionRange = detectionRange;
		this.recipe = createDetectorRecipe(recipeMaterial,name);
	}



	protected static ShapedRecipe
	createDetectorRecipe(final MaterialData recipeMaterial, final String detectorName)
	{
		final ItemStack is = new ItemStack(DETECTOR_MATERIAL);
		// Falls back to the item factory when the new stack has no meta yet.
		final ItemMeta im = is.hasItemMeta() ? is.getItemMeta() : Bukkit.getItemFactory().getItemMeta(DETECTOR_MATERIAL);
		im.setDisplayName(detectorName);
		is.setItemMeta(im);
		final ShapedRecipe recipe= new ShapedRecipe(is);
		// Cross shape: the detector item sits in the centre with recipeMaterial above, below, left
		// and right, and the corners stay empty.
		recipe.shape(" b ",
				"bab",
				" b ");
		recipe.setIngredient('a', DETECTOR_MATERIAL);
		recipe.setIngredient('b', recipeMaterial);
		return recipe;
	}



	protected OreDetector
	createDetector(final OreDetectors plugin)
	{
		return new OreDetector(plugin, DETECTOR_MATERIAL, name, detectionMaterial, detectionRange);
	}



	protected ItemStack
	createItem(final ItemStack is)
	{
		final ItemMeta im = is.hasItemMeta() ? is.getItemMeta() : Bukkit.getItemFactory().getItemMeta(is.getType());
		im.setDisplayName(name);
		// Crafted detectors start with the off lore, which is the state OreDetector.activateStack
		// requires before it can switch one on.
		im.setLore(Strings.offList);
		is.setItemMeta(im);
		return is;
	}



	public
	String getName()
		{ return name; }



	public Recipe
	getRecipe()
		{ return recipe; }



	public void
	toggleOnPlayer(final OreDetectors plugin, final Player player, final ItemStack is)
	{
		// The player's mapped detector is reused whichever template created it; a new one is made
		// only when none is mapped.
		OreDetector detector = OreDetector.detectors.get(player);
		if (detector == null)
			detector = createDetector(plugin);
		detector.toggleDetector(player,is);
	}



	public ItemStack
	tryCrafting(final RecipeHelper recipeHelper, final ShapedRecipe prepareItemCraftEventRecipe)
	{
		// The crafted item is the grid recipe's own result, which createItem then names and sets
		// to off.
		if (recipeHelper.ingredientsMatchS(prepareItemCraftEventRecipe, recipe))
			return createItem(prepareItemCraftEventRecipe.getResult());
		return null;
	}
}
