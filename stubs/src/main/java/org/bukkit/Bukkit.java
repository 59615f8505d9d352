// Stand-in for the Bukkit API (stubs/): the static access point to the one running stand-in server.
package org.bukkit;

import org.bukkit.inventory.ItemFactory;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    /**
     * Unlike Bukkit, which throws once a server is set, this replaces it.
     */
    public static void setServer(Server s) {
        server = s;
    }

    public static java.util.logging.Logger getLogger() {
        return server.getLogger();
    }

    public static ItemFactory getItemFactory() {
        return ItemFactory.INSTANCE;
    }
}
