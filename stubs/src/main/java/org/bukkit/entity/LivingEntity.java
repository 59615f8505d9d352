// Stand-in for the Bukkit API (stubs/): an entity that lives and dies.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Server;

public class LivingEntity extends Entity {
    public LivingEntity(Server server, EntityType type, Location location) {
        super(server, type, location);
    }
}
