// Stand-in for the Bukkit API (stubs/): a sapling grows into a tree; the location is the sapling's
// block, the base of the tree.
package org.bukkit.event.world;

import org.bukkit.Location;
import org.bukkit.event.Event;

public class StructureGrowEvent extends Event {
    private final Location location;

    public StructureGrowEvent(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
