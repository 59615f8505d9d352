// Stand-in for the Bukkit API (stubs/): a crafting recipe laid out as rows of key letters (a space
// is an empty cell), each letter standing for an ingredient.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.material.MaterialData;

public class ShapedRecipe implements Recipe {
    private final ItemStack result;
    private String[] rows = new String[0];
    private final Map<Character, ItemStack> ingredients = new HashMap<Character, ItemStack>();

    public ShapedRecipe(ItemStack result) {
        this.result = result.clone();
    }

    public ShapedRecipe shape(String... shape) {
        // Takes any rows unchecked, unlike Bukkit, which requires one to three rows of equal
        // length.
        rows = shape.clone();
        return this;
    }

    public String[] getShape() {
        return rows.clone();
    }

    public ShapedRecipe setIngredient(char key, Material ingredient) {
        ingredients.put(key, new ItemStack(ingredient, 1));
        return this;
    }

    public ShapedRecipe setIngredient(char key, MaterialData ingredient) {
        ingredients.put(key, ingredient.toItemStack(1));
        return this;
    }

    /** Each key letter of the shape with a copy of its ingredient (null for a letter never set). */
    public Map<Character, ItemStack> getIngredientMap() {
        Map<Character, ItemStack> map = new HashMap<Character, ItemStack>();
        for (String row : rows) {
            for (char c : row.toCharArray()) {
                if (c != ' ') {
                    ItemStack i = ingredients.get(c);
                    map.put(c, i == null ? null : i.clone());
                }
            }
        }
        return map;
    }

    @Override
    public ItemStack getResult() {
        return result.clone();
    }
}
