// Stand-in for the Bukkit API (stubs/): the state of a block, as Block.getState gives it.
package org.bukkit.block;

public class BlockState {
}
