// Stand-in for the Bukkit API (stubs/): the entity types of Minecraft 1.7.10, with the experience a
// death drops by default and whether the type has babies.
package org.bukkit.entity;

public enum EntityType {
    DROPPED_ITEM(0, false), FISHING_HOOK(0, false), PLAYER(0, false),
    CREEPER(5, false), SKELETON(5, false), SPIDER(5, false), GIANT(5, false), ZOMBIE(5, false),
    SLIME(1, false), GHAST(5, false), PIG_ZOMBIE(5, false), ENDERMAN(5, false), CAVE_SPIDER(5, false),
    SILVERFISH(5, false), BLAZE(10, false), MAGMA_CUBE(1, false), ENDER_DRAGON(12000, false),
    WITHER(50, false), BAT(0, false), WITCH(5, false), PIG(1, true), SHEEP(1, true), COW(1, true),
    CHICKEN(1, true), SQUID(1, false), WOLF(1, true), MUSHROOM_COW(1, true), SNOWMAN(0, false),
    OCELOT(1, true), IRON_GOLEM(0, false), HORSE(1, true), VILLAGER(0, true);

    private final int defaultExp;
    private final boolean ageable;

    EntityType(int defaultExp, boolean ageable) {
        this.defaultExp = defaultExp;
        this.ageable = ageable;
    }

    /** Stand-in server only: the experience a death of this type drops by default. */
    public int getDefaultExp() {
        return defaultExp;
    }

    /** Stand-in server only: whether entities of this type are Ageable. */
    public boolean isAgeable() {
        return ageable;
    }
}
