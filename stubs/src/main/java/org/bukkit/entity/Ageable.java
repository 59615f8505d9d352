// Stand-in for the Bukkit API (stubs/): an animal (or villager) that is an adult or a baby.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Server;

public class Ageable extends LivingEntity {
    private final boolean adult;

    public Ageable(Server server, EntityType type, Location location, boolean adult) {
        super(server, type, location);
        this.adult = adult;
    }

    public boolean isAdult() {
        return adult;
    }
}
