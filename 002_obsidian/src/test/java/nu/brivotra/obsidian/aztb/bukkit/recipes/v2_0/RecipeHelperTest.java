/*
 * Checks that RecipeHelper.ingredientsMatchS treats two shaped recipes as the same when their
 * layout and ingredients agree, even under other letters, and as different when a row is missing,
 * a row is narrower, an extra ingredient sits in a corner, or the ingredient's data value differs.
 * It also shows that results differing only in display name are told apart when a meta checker is
 * set and match when it is not.
 */
package nu.brivotra.obsidian.aztb.bukkit.recipes.v2_0;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.material.MaterialData;
import org.junit.jupiter.api.Test;

class RecipeHelperTest {

    /** A watch named {@code name} from the ingredient {@code b} around a watch, in the given shape. */
    private static ShapedRecipe recipe(String name, MaterialData b, String... shape) {
        ItemStack watch = new ItemStack(Material.WATCH);
        ItemMeta meta = watch.getItemMeta();
        meta.setDisplayName(name);
        watch.setItemMeta(meta);
        // The letter a always stands for a watch and b for the given ingredient, so a shape of
        // "bab" puts the watch between two of them.
        return new ShapedRecipe(watch).shape(shape).setIngredient('a', Material.WATCH).setIngredient('b', b);
    }

    @Test
    void ingredientsMatchS() {
        MaterialData iron = new MaterialData(Material.IRON_ORE);
        MaterialData blueDye = new MaterialData(Material.INK_SACK);
        // Gives this dye a data value other than the plain ink sack's, so the two lapis recipes
        // below differ only in that value.
        blueDye.setData((byte) 4);
        ShapedRecipe detector = recipe("Iron Detector", iron, " b ", "bab", " b ");
        RecipeHelper helper = new RecipeHelper();
        // The helper keeps this meta checker for the calls below; the second helper at the end is
        // built without one.
        helper.TrySetMetaChecker(new MetaChecker(true, false, false), null, null);

        // other letters, same layout
        ShapedRecipe relettered = new ShapedRecipe(detector.getResult()).shape(" y ", "yxy", " y ")
                .setIngredient('x', Material.WATCH).setIngredient('y', iron);
        assertTrue(helper.ingredientsMatchS(relettered, detector));
        // Each of the three shapes below breaks the layout in one way: too few rows, a first row
        // of width one, or an extra b in a corner.
        assertFalse(helper.ingredientsMatchS(recipe("Iron Detector", iron, " b ", "bab"), detector));
        assertFalse(helper.ingredientsMatchS(recipe("Iron Detector", iron, "b", "bab", " b "), detector));
        assertFalse(helper.ingredientsMatchS(recipe("Iron Detector", iron, "bb ", "bab", " b "), detector));
        assertFalse(helper.ingredientsMatchS(recipe("Lapis Detector", blueDye, " b ", "bab", " b "),
                recipe("Lapis Detector", new MaterialData(Material.INK_SACK), " b ", "bab", " b ")));
        // results told apart by display name only through the meta checker
        ShapedRecipe gold = recipe("Gold Detector", iron, " b ", "bab", " b ");
        assertFalse(helper.ingredientsMatchS(gold, detector));
        assertTrue(new RecipeHelper().ingredientsMatchS(gold, detector));
    }
}
