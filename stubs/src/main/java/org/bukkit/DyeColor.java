// Stand-in for the Bukkit API (stubs/): dye colours with the data value of their dye item.
package org.bukkit;

public enum DyeColor {
    /**
     * Only BLUE exists here; Bukkit defines sixteen colours.
     */
    BLUE(4);

    private final byte dyeData;

    DyeColor(int dyeData) {
        this.dyeData = (byte) dyeData;
    }

    public byte getDyeData() {
        return dyeData;
    }
}
