// Stand-in for the MCStats MetricsLite class (stubs/): its statistics server can't be had here,
// so start() sends nothing.
package org.mcstats;

import java.io.IOException;

import org.bukkit.plugin.Plugin;

public class MetricsLite {
    private final Plugin plugin;

    /**
     * Unlike MCStats, reads and writes no config file.
     */
    public MetricsLite(Plugin plugin) throws IOException {
        this.plugin = plugin;
    }

    /** Would start sending statistics; the stand-in sends nothing and reports that it started. */
    public boolean start() {
        return plugin.isEnabled();
    }
}
