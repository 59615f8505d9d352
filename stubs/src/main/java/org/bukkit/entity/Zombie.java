// Stand-in for the Bukkit API (stubs/): a zombie, adult or baby.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Server;

public class Zombie extends LivingEntity {
    private final boolean baby;

    public Zombie(Server server, Location location, boolean baby) {
        super(server, EntityType.ZOMBIE, location);
        this.baby = baby;
    }

    public boolean isBaby() {
        return baby;
    }
}
