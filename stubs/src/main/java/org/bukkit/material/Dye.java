// Stand-in for the Bukkit API (stubs/): dye (INK_SACK) whose data value is its colour.
package org.bukkit.material;

import org.bukkit.DyeColor;
import org.bukkit.Material;

public class Dye extends MaterialData {
    public Dye() {
        super(Material.INK_SACK);
    }

    public void setColor(DyeColor color) {
        setData(color.getDyeData());
    }
}
