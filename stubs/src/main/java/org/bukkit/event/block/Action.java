// Stand-in for the Bukkit API (stubs/): how a player interacted (the clicks the plugins name).
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_AIR, RIGHT_CLICK_BLOCK
}
