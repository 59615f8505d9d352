/*
 * Registers five crafting recipes when the plugin is enabled, then registers an event listener.
 * Each recipe turns a clock surrounded by one ore-related item into a clock renamed after that
 * ore. The recipes are static fields built when Recipes is first used, and they are handed to a
 * shared helper that must exist before addRecipies runs.
 */
package nu.brivotra.obsidian.oredetectors;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import nu.brivotra.obsidian.aztb.bukkit.recipes.v2_0.MetaChecker;
import nu.brivotra.obsidian.aztb.bukkit.recipes.v2_0.RecipeHelper;

import org.bukkit.Bukkit;
import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.material.Dye;
import org.bukkit.material.MaterialData;
import org.bukkit.plugin.java.JavaPlugin;

public class OreDetectors extends JavaPlugin {

  public void onEnable() {
    // Calling this static method loads Recipes, so all five recipes are built here, before the
    // helper exists; the helper is created only on the first call.
    Recipes.createHelper(null);
    addRecipies();
    this.getServer().getPluginManager().registerEvents(new OD_Listener(this), this);
  }

  private void addRecipies() {
    Recipes.helper.addRecipesToServer(getServer(), false, Recipes.iron, Recipes.gold,
            Recipes.diamond, Recipes.lapis, Recipes.emerald);
  }

  final static class Strings {
    final static String on = "[ON]";
    final static String off = "[OFF]";
    /**
     * Each list holds exactly one entry, the matching on or off tag.
     */
    final static List<String> onList = new ArrayList<String>(1);
    final static List<String> offList = new ArrayList<String>(1);
    static {
      onList.add(on);
      offList.add(off);
    }

    final static String iron = "Iron Detector";
    final static String gold = "Gold Detector";
    final static String diamond = "Diamond Detector";
    final static String lapis = "Lapis Detector";
    final static String emerald = "Emerald Detector";


  }

  final static class Recipes {
    static RecipeHelper helper = null;
    final static ShapedRecipe iron = createDetectorRecipe(new MaterialData(Material.IRON_ORE),
            Strings.iron);
    final static ShapedRecipe gold = createDetectorRecipe(new MaterialData(Material.GOLD_ORE),
            Strings.gold);
    final static ShapedRecipe diamond = createDetectorRecipe(new MaterialData(Material.DIAMOND),
            Strings.diamond);
    /**
     * Set in the static block below, because lapis needs a Dye whose colour is set to blue rather
     * than a plain Material.
     */
    final static ShapedRecipe lapis;
    final static ShapedRecipe emerald;

    static {
      Dye lapisMat = new Dye();
      lapisMat.setColor(DyeColor.BLUE);
      lapis = createDetectorRecipe(lapisMat, Strings.lapis);
      emerald = createDetectorRecipe(new MaterialData(Material.EMERALD), Strings.emerald);
    }

    static ShapedRecipe createDetectorRecipe(final MaterialData recipeMaterial,
                                             final String detectorName) {

      ItemStack is = new ItemStack(Material.WATCH);
      // A freshly built ItemStack normally has no meta, so the item factory supplies a blank one
      // for the name.
      final ItemMeta im = (is.hasItemMeta() ? is.getItemMeta() : (Bukkit.getItemFactory()
              .getItemMeta(Material.WATCH)));
      im.setDisplayName(detectorName);
      is.setItemMeta(im);
      ShapedRecipe recipe = new ShapedRecipe(is);

      // The clock ('a') sits in the centre with the ore item ('b') on its four sides; the corners
      // stay empty.
      recipe.shape(
              new String[]{
                      " b ",
                      "bab",
                      " b "
              }
      );
      recipe.setIngredient('a', Material.WATCH);
      recipe.setIngredient('b', recipeMaterial);
      return recipe;

    }

    /**
     * Repeat calls keep the existing helper and only replace its debug logger.
     */
    static void createHelper(Logger logger) {
      if (helper == null) {
        helper = new RecipeHelper(false, logger);
        helper.TrySetMetaChecker(new MetaChecker(true, false, false), null, null);
      } else {
        helper.setDebugLogger(logger);
      }
    }
  }
}
