/*
 * Makes baby zombies drop a configurable amount of experience on death. Enabling registers the
 * death listener and loads the "EXP" setting, which the handler applies to each baby zombie.
 */
package nu.brivotra.obsidian.BabyZombieExp;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class BabyZombieExp extends JavaPlugin implements Listener {
    int mExp = 7;

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
        final FileConfiguration config = getConfig();
        // Write the default on first run, otherwise use the configured value
        if (!config.contains("EXP")) {
            config.set("EXP", mExp);
        } else {
            mExp = config.getInt("EXP");
        }
        saveConfig();
    }

    @EventHandler(ignoreCancelled = true)
    public void OnEntityDeathEvent(final EntityDeathEvent e) {
        final EntityType t = e.getEntityType();
        // The `&&` short-circuits, so the cast to Zombie runs only after the type check passes.
        if (t == EntityType.ZOMBIE && ((Zombie) e.getEntity()).isBaby()) {
            // Replaces the normal experience drop rather than adding to it.
            e.setDroppedExp(mExp);
        }
    }
}
