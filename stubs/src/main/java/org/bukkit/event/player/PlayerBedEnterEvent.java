// Stand-in for the Bukkit API (stubs/): a player gets into a bed.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerBedEnterEvent extends Event {
    private final Player player;

    public PlayerBedEnterEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
