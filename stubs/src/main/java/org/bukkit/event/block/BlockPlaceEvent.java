// Stand-in for the Bukkit API (stubs/): a player has placed a block; getBlock is the block as placed.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

public class BlockPlaceEvent extends Event {
    private final Block block;

    public BlockPlaceEvent(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }
}
