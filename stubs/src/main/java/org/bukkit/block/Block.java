// Stand-in for the Bukkit API (stubs/): one block position of a stand-in world, with its type, data
// value and metadata.
package org.bukkit.block;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.metadata.MetadataStore;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.metadata.Metadatable;
import org.bukkit.plugin.Plugin;

public class Block implements Metadatable {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private Material type = Material.AIR;
    private byte data;
    private final MetadataStore metadata = new MetadataStore();
    private Furnace furnace;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = type;
        this.data = 0;
    }

    public byte getData() {
        return data;
    }

    public void setData(byte data) {
        this.data = data;
    }

    /** The stand-in has no physics, so applyPhysics changes nothing. */
    public void setData(byte data, boolean applyPhysics) {
        this.data = data;
    }

    public boolean isEmpty() {
        return type == Material.AIR;
    }

    /** A furnace block (lit or not) gives its one Furnace; any other block a plain state. */
    public BlockState getState() {
        if (type != Material.FURNACE && type != Material.BURNING_FURNACE) {
            return new BlockState();
        }
        // Bukkit's getState gives a new snapshot on each call, and changes to it apply only on
        // update(); this stub makes one Furnace per block and hands back that same object on every
        // call, so its changes show at once.
        if (furnace == null) {
            furnace = new Furnace();
        }
        return furnace;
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

    @Override
    public String toString() {
        return type + (data != 0 ? ":" + data : "") + " at " + x + " " + y + " " + z + " " + world.getName();
    }
}
