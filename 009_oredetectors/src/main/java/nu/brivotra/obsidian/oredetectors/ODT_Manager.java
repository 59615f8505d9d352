/*
 * Holds the ore-detector templates in insertion order, plus one RecipeHelper, and registers both
 * with a server. Templates must be added with addTemplates before addODTPermissionsToServer and
 * addODTRecipiesToServer run, because both walk the list at the time of the call. The permission
 * method registers each template's craft and use permissions, then one parent permission for craft
 * and one for use, whose children are every template's own permission. The recipe method collects
 * each template's recipe in list order and hands them to the helper in one call.
 * createDefaultTemplates is static and only builds the six built-in templates.
 */
package nu.brivotra.obsidian.oredetectors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import nu.brivotra.obsidian.aztb.bukkit.recipes.v2_0.MetaChecker;
import nu.brivotra.obsidian.aztb.bukkit.recipes.v2_0.RecipeHelper;

import org.bukkit.Bukkit;
import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.inventory.Recipe;
import org.bukkit.material.Dye;
import org.bukkit.material.MaterialData;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginManager;

/**
 * Holds the detector templates, and the recipe helper that matches crafting grids against their
 * recipes.
 */
class ODT_Manager {
	/**
	 * Insertion order is kept, so the permission maps and the recipe array below follow it;
	 * duplicates are not filtered.
	 */
	final List<OreDetectorTemplate> detectorTemplates = new ArrayList<OreDetectorTemplate>();
	final RecipeHelper recipeHelper = new RecipeHelper();

	ODT_Manager() {
		// Detectors in a grid are told apart by their display name.
		recipeHelper.TrySetMetaChecker(new MetaChecker(true, false, false), null, null);
	}

	/**
	 * The six detectors: the recipe ingredient, the block it detects and the detection radius.
	 */
	static OreDetectorTemplate[] createDefaultTemplates(final PermissionDefault craft, final PermissionDefault use) {
		// The logger is read from the server held by Bukkit, so this must run once a server has
		// been set.
		final Logger logger = Bukkit.getLogger();
		// Lapis is the one ingredient given as a Dye with its colour set to BLUE, rather than a
		// plain MaterialData of a single material.
		final Dye lapis = new Dye();
		lapis.setColor(DyeColor.BLUE);
		// All six share the two permission defaults passed in. The ingredient and the detected
		// block differ for four of them, e.g. REDSTONE is crafted into a detector for
		// REDSTONE_ORE.
		return new OreDetectorTemplate[] {
			new OreDetectorTemplate(logger, "Iron Detector", new MaterialData(Material.IRON_ORE), Material.IRON_ORE, 7, "iron", craft, use),
			new OreDetectorTemplate(logger, "Redstone Detector", new MaterialData(Material.REDSTONE), Material.REDSTONE_ORE, 7, "redstone", craft, use),
			new OreDetectorTemplate(logger, "Gold Detector", new MaterialData(Material.GOLD_ORE), Material.GOLD_ORE, 6, "gold", craft, use),
			new OreDetectorTemplate(logger, "Lapis Detector", lapis, Material.LAPIS_ORE, 6, "lapis", craft, use),
			new OreDetectorTemplate(logger, "Diamond Detector", new MaterialData(Material.DIAMOND), Material.DIAMOND_ORE, 5, "diamond", craft, use),
			new OreDetectorTemplate(logger, "Emerald Detector", new MaterialData(Material.EMERALD), Material.EMERALD_ORE, 5, "emerald", craft, use)
		};
	}

	/**
	 * A null array throws from Collections.addAll; a null element is accepted here but fails
	 * later, when the loops read odt.pCraft.
	 */
	void addTemplates(final OreDetectorTemplate... templates) {
		Collections.addAll(detectorTemplates, templates);
	}

	/**
	 * Each detector's craft and use permission, and the two for all detectors, which give each
	 * detector's own as children.
	 */
	void addODTPermissionsToServer(final Server server) {
		final PluginManager pm = server.getPluginManager();
		// Each child name maps to true, so holding a parent grants every detector's own
		// permission; LinkedHashMap keeps template order.
		final Map<String, Boolean> craftAll = new LinkedHashMap<String, Boolean>();
		final Map<String, Boolean> useAll = new LinkedHashMap<String, Boolean>();
		for (final OreDetectorTemplate odt : detectorTemplates) {
			pm.addPermission(odt.pCraft);
			pm.addPermission(odt.pUse);
			craftAll.put(odt.pCraft.getName(), true);
			useAll.put(odt.pUse.getName(), true);
		}
		// The parents' descriptions join the craft or use text with this shared suffix; the tests
		// expect "Allows crafting of ALL ore-detectors!".
		final String all = OD_Language.Strings.Plugin.OreDetect.pdALL.getStr();
		// The default comes from OD_Config.PDefaults, which is TRUE until loadConfig reads the
		// file, so the config should be loaded before this call.
		pm.addPermission(new Permission(OreDetectorTemplate.getCraftAllPermission(),
				OD_Language.Strings.Plugin.OreDetect.pdCraft.getStr() + all, OD_Config.PDefaults.CRAFT.getPermissionDefault(), craftAll));
		pm.addPermission(new Permission(OreDetectorTemplate.getUseAllPermission(),
				OD_Language.Strings.Plugin.OreDetect.pdUse.getStr() + all, OD_Config.PDefaults.USE.getPermissionDefault(), useAll));
	}

	void addODTRecipiesToServer(final Server server) {
		// Sized to the list at the time of the call; the loop fills one slot per template, in list
		// order.
		final Recipe[] recipes = new Recipe[detectorTemplates.size()];
		int i = 0;
		for (final OreDetectorTemplate odt : detectorTemplates)
			recipes[i++] = odt.getRecipe();
		recipeHelper.addRecipesToServer(server, false, recipes);
	}
}
