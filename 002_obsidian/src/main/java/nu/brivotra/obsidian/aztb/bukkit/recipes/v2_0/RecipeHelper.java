package nu.brivotra.obsidian.aztb.bukkit.recipes.v2_0;

import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;

/**
 * Adds recipes to a server and tells whether a crafting grid's recipe is a given one. Item meta is
 * compared only through the meta checker; without one, meta is not compared.
 */
public class RecipeHelper {

    /** Whether mismatches are reported to the debug logger. */
    private final boolean debug;

    private Logger debugLogger;

    private MetaChecker metaChecker;

    public RecipeHelper() {
        this(false, null);
    }

    /**
     * debug is fixed at construction, while the logger can be replaced later. Mismatches are
     * logged only when both are present.
     */
    public RecipeHelper(boolean debug, Logger debugLogger) {
        this.debug = debug;
        this.debugLogger = debugLogger;
    }

    /**
     * Sets the meta checker unless one is set already; a refusal is reported to the logger and the
     * sender that are given (either may be null).
     */
    public boolean TrySetMetaChecker(MetaChecker checker, Logger logger, CommandSender sender) {
        // Only the first checker is kept, and later ones are refused.
        if (metaChecker != null) {
            String refusal = "RecipeHelper already has a meta checker";
            if (logger != null) {
                logger.warning(refusal);
            }
            if (sender != null) {
                sender.sendMessage(refusal);
            }
            return false;
        }
        metaChecker = checker;
        return true;
    }

    public void setDebugLogger(Logger logger) {
        debugLogger = logger;
    }

    /** Adds each recipe to the server; when verbose, logs each one to the server's log. */
    public void addRecipesToServer(Server server, boolean verbose, Recipe... recipes) {
        for (Recipe recipe : recipes) {
            // Recipes are added one by one as given, with no check for duplicates.
            server.addRecipe(recipe);
            if (verbose) {
                server.getLogger().info("Added recipe for " + recipe.getResult());
            }
        }
    }

    /**
     * Whether the grid's recipe has the same shape, the same ingredient (material and data) in
     * every cell, whatever letters name them, and the same result as the recipe; item meta is
     * compared by the meta checker.
     */
    public boolean ingredientsMatchS(ShapedRecipe grid, ShapedRecipe recipe) {
        // The cells are compared and not the letters, so a grid "AB" with A as a stick matches a
        // recipe "XY" with X as a stick.
        String[] gridShape = grid.getShape();
        String[] shape = recipe.getShape();
        if (gridShape.length != shape.length) {
            return mismatch("row count");
        }
        Map<Character, ItemStack> gridIngredients = grid.getIngredientMap();
        Map<Character, ItemStack> ingredients = recipe.getIngredientMap();
        for (int row = 0; row < shape.length; row++) {
            if (gridShape[row].length() != shape[row].length()) {
                return mismatch("length of row " + row);
            }
            for (int col = 0; col < shape[row].length(); col++) {
                // A letter missing from the ingredient map, such as a space, gives null.
                ItemStack a = gridIngredients.get(gridShape[row].charAt(col));
                ItemStack b = ingredients.get(shape[row].charAt(col));
                // An empty cell matches only an empty cell. Otherwise the material, the data
                // (durability) and the meta have to agree.
                if (a == null || b == null ? a != b
                        : a.getType() != b.getType() || a.getDurability() != b.getDurability() || !metaMatches(a, b)) {
                    return mismatch("ingredient at row " + row + ", column " + col);
                }
            }
        }
        ItemStack gridResult = grid.getResult();
        ItemStack result = recipe.getResult();
        // The result is compared by material and meta only; amount and durability are not
        // compared.
        if (gridResult.getType() != result.getType() || !metaMatches(gridResult, result)) {
            return mismatch("result");
        }
        return true;
    }

    private boolean metaMatches(ItemStack a, ItemStack b) {
        // Without a checker, meta is never compared.
        return metaChecker == null || metaChecker.metaMatches(a, b);
    }

    /**
     * Always returns false, so callers can return it directly.
     */
    private boolean mismatch(String what) {
        if (debug && debugLogger != null) {
            debugLogger.info("Recipes differ in the " + what);
        }
        return false;
    }
}
