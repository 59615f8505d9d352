// Stand-in for the Bukkit API (stubs/): a handful of the game's sound names.
package org.bukkit;

public enum Sound {
    ANVIL_USE, BAT_TAKEOFF, CHICKEN_EGG_POP, CLICK, LEVEL_UP, NOTE_BASS_DRUM, NOTE_PIANO,
    NOTE_STICKS, ORB_PICKUP, WOOD_CLICK
}
