package nu.brivotra.obsidian.aztb.bukkit.recipes.v2_0;

import java.util.List;
import java.util.Objects;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Says which parts of their item meta two stacks must share to count as the same item: the
 * display name, the lore, or the whole meta.
 */
public class MetaChecker {

    private final boolean displayName;

    private final boolean lore;

    private final boolean wholeMeta;

    public MetaChecker(boolean displayName, boolean lore, boolean wholeMeta) {
        this.displayName = displayName;
        this.lore = lore;
        this.wholeMeta = wholeMeta;
    }

    /** Whether the two stacks' metas agree on every part this checker compares. */
    public boolean metaMatches(ItemStack a, ItemStack b) {
        // A stack without meta counts as null, so two stacks without meta agree on every part.
        ItemMeta ma = a.hasItemMeta() ? a.getItemMeta() : null;
        ItemMeta mb = b.hasItemMeta() ? b.getItemMeta() : null;
        // Each enabled check has to pass on its own. With all three off, any two stacks match.
        if (wholeMeta && !Objects.equals(ma, mb)) {
            return false;
        }
        if (displayName && !Objects.equals(nameOf(ma), nameOf(mb))) {
            return false;
        }
        return !lore || Objects.equals(loreOf(ma), loreOf(mb));
    }

    private static String nameOf(ItemMeta meta) {
        // A meta without a display name and a missing meta both give null, so they match.
        return meta != null && meta.hasDisplayName() ? meta.getDisplayName() : null;
    }

    private static List<String> loreOf(ItemMeta meta) {
        return meta != null && meta.hasLore() ? meta.getLore() : null;
    }
}
