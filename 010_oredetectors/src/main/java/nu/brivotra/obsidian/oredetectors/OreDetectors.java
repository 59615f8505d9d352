/*
 * Bukkit plugin that builds six ore detector templates, registers each template's recipe with the
 * server, then registers a listener that is handed this plugin. The constructor prepares the
 * shared recipe helper and calls OreDetector.computeOffsets(7) before the plugin is enabled.
 */
package nu.brivotra.obsidian.oredetectors;

import java.util.ArrayList;
import java.util.List;

import nu.brivotra.obsidian.aztb.bukkit.recipes.v2_0.MetaChecker;
import nu.brivotra.obsidian.aztb.bukkit.recipes.v2_0.RecipeHelper;

import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.inventory.Recipe;
import org.bukkit.material.Dye;
import org.bukkit.material.MaterialData;
import org.bukkit.plugin.java.JavaPlugin;

public class OreDetectors extends JavaPlugin {
	final RecipeHelper recipeHelper;
	/**
	 * Filled only by createDetectorTemplates and read by addRecipies, so its contents decide which
	 * recipes get registered.
	 */
	final List<OreDetectorTemplate> detectorTemplates = new ArrayList<OreDetectorTemplate>();
	
	public OreDetectors() {
		super();
		// Set up the recipe helper with its meta checker
		this.recipeHelper = new RecipeHelper();
		this.recipeHelper.TrySetMetaChecker(new MetaChecker(true, false, false), null, null);
		
		// force OreDetector to compute its offsets
		OreDetector.computeOffsets(7);
	}

	/**
	 * The order matters: addRecipies sizes its array from detectorTemplates, so if it ran before
	 * the templates were built it would register no recipes.
	 */
	public void onEnable() {
		// Build the Ore Detector Templates
		this.createDetectorTemplates();
		// Add the recipes to the server		
		this.addRecipies();
		// Finally, fire up the event listener
		this.getServer().getPluginManager().registerEvents(new OD_Listener(this), this);
	}
	
	private void createDetectorTemplates() {
		// Only do this once...
		if( detectorTemplates.size() != 0 ) return;
		
		String iron = "Iron Detector";
		String reds = "Redstone Detector";
		String gold = "Gold Detector";
		String lapis = "Lapis Detector";
		String diamond = "Diamond Detector";
		String emerald = "Emerald Detector";
		
		MaterialData md_iron = new MaterialData(Material.IRON_ORE);
		MaterialData md_reds = new MaterialData(Material.REDSTONE);
		MaterialData md_gold = new MaterialData(Material.GOLD_ORE);
		// Lapis uses a Dye with its colour set to blue rather than a plain MaterialData, unlike
		// the other five templates.
		Dye md_lapis = new Dye();
		md_lapis.setColor(DyeColor.BLUE);
		MaterialData md_diamond = new MaterialData(Material.DIAMOND);
		MaterialData md_emerald = new MaterialData(Material.EMERALD);

		// The templates are added in this order, and their recipes reach the server in the same
		// order.
		detectorTemplates.add(new OreDetectorTemplate(iron, md_iron, Material.IRON_ORE, 7));
		detectorTemplates.add(new OreDetectorTemplate(reds, md_reds, Material.REDSTONE_ORE, 7));
		detectorTemplates.add(new OreDetectorTemplate(gold, md_gold, Material.GOLD_ORE, 6));
		detectorTemplates.add(new OreDetectorTemplate(lapis, md_lapis, Material.LAPIS_ORE, 6));
		detectorTemplates.add(new OreDetectorTemplate(diamond, md_diamond, Material.DIAMOND_ORE, 5));
		detectorTemplates.add(new OreDetectorTemplate(emerald, md_emerald, Material.EMERALD_ORE, 5));
	}

	private void addRecipies() {
		// Collect the recipes into an array
		Recipe[] recipes = new Recipe[detectorTemplates.size()];
		// Each template fills the next slot in list order, and the array is sized to the list, so
		// there are no empty slots.
		int i = 0;
		for( OreDetectorTemplate odt : detectorTemplates ) {
			recipes[i++] = odt.getRecipe();
		}

		// Add the Recipes to the server
		recipeHelper.addRecipesToServer(this.getServer(), false, recipes);
	}
	
}
