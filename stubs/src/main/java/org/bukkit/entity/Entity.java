// Stand-in for the Bukkit API (stubs/): an entity of the stand-in server: its type, place, fire
// ticks and metadata.
package org.bukkit.entity;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.metadata.MetadataStore;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.metadata.Metadatable;
import org.bukkit.plugin.Plugin;

public class Entity implements Metadatable {
    private final Server server;
    private final EntityType type;
    private Location location;
    private int fireTicks;
    private final MetadataStore metadata = new MetadataStore();

    public Entity(Server server, EntityType type, Location location) {
        this.server = server;
        this.type = type;
        this.location = location;
    }

    public Server getServer() {
        return server;
    }

    public EntityType getType() {
        return type;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /**
     * Teleporting always succeeds in this stub and only moves the stored location, with no event
     * fired; Bukkit's teleport can return false, for example for a dead entity.
     */
    public boolean teleport(Location to) {
        location = to.clone();
        return true;
    }

    public int getFireTicks() {
        return fireTicks;
    }

    public void setFireTicks(int ticks) {
        fireTicks = ticks;
    }

    @Override
    public void setMetadata(String key, MetadataValue value) {
        metadata.set(key, value);
    }

    @Override
    public List<MetadataValue> getMetadata(String key) {
        return metadata.get(key);
    }

    @Override
    public boolean hasMetadata(String key) {
        return metadata.has(key);
    }

    @Override
    public void removeMetadata(String key, Plugin owningPlugin) {
        metadata.remove(key, owningPlugin);
    }
}
