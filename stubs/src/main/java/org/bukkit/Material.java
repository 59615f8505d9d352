// Stand-in for the Bukkit API (stubs/): the block and item types that the plugins and the
// stand-in server name, with the item ids of Minecraft 1.7.10.
package org.bukkit;

public enum Material {
    AIR(0), STONE(1), GRASS(2), DIRT(3), COBBLESTONE(4), WOOD(5), SAPLING(6), SAND(12),
    GRAVEL(13), GOLD_ORE(14), IRON_ORE(15), COAL_ORE(16), LOG(17), LEAVES(18), LAPIS_ORE(21),
    DISPENSER(23), NOTE_BLOCK(25), BED_BLOCK(26), CHEST(54), REDSTONE_WIRE(55), DIAMOND_ORE(56),
    WORKBENCH(58), FURNACE(61), BURNING_FURNACE(62), SIGN_POST(63), WOODEN_DOOR(64), WALL_SIGN(68),
    LEVER(69), IRON_DOOR_BLOCK(71), REDSTONE_ORE(73), GLOWING_REDSTONE_ORE(74), STONE_BUTTON(77),
    JUKEBOX(84), DIODE_BLOCK_OFF(93), DIODE_BLOCK_ON(94), TRAP_DOOR(96), FENCE_GATE(107),
    ENCHANTMENT_TABLE(116), BREWING_STAND(117), CAULDRON(118), COCOA(127), EMERALD_ORE(129),
    ENDER_CHEST(130), BEACON(138), WOOD_BUTTON(143), ANVIL(145), TRAPPED_CHEST(146),
    REDSTONE_COMPARATOR_OFF(149), REDSTONE_COMPARATOR_ON(150), HOPPER(154), DROPPER(158),
    LOG_2(162), APPLE(260), COAL(263), DIAMOND(264), IRON_INGOT(265), GOLD_INGOT(266), STICK(280),
    PORK(319), GRILLED_PORK(320), GOLDEN_APPLE(322), SIGN(323), WOOD_DOOR(324), MINECART(328),
    SADDLE(329), IRON_DOOR(330), REDSTONE(331), LEATHER(334), BOAT(333), STORAGE_MINECART(342),
    POWERED_MINECART(343), WATCH(347), RAW_FISH(349), COOKED_FISH(350), INK_SACK(351), BED(355),
    MELON(360), RAW_BEEF(363), COOKED_BEEF(364), RAW_CHICKEN(365), COOKED_CHICKEN(366),
    ROTTEN_FLESH(367), EMERALD(388), ITEM_FRAME(389), POTATO_ITEM(392), BAKED_POTATO(393),
    POISONOUS_POTATO(394), HOPPER_MINECART(408);

    private final int id;

    Material(int id) {
        this.id = id;
    }

    @Deprecated
    public int getId() {
        return id;
    }

    public boolean isBlock() {
        return id < 256;
    }

    /** 1 for the unstackable items named here, 16 for signs, else 64. */
    public int getMaxStackSize() {
        switch (this) {
        case WOOD_DOOR: case IRON_DOOR: case BED: case MINECART: case SADDLE: case BOAT:
        case STORAGE_MINECART: case POWERED_MINECART: case HOPPER_MINECART:
            return 1;
        case SIGN:
            return 16;
        default:
            return 64;
        }
    }

    public static Material getMaterial(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static Material matchMaterial(String name) {
        return getMaterial(name.toUpperCase(java.util.Locale.ENGLISH).replace(' ', '_'));
    }
}
