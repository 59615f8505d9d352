// Stand-in for the Bukkit API (stubs/): the state of the stand-in server: worlds, players,
// plugins, scheduler, permissions and the transcript of everything it prints.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File folder;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final Map<String, World> worlds = new LinkedHashMap<String, World>();
    private final Map<String, Player> players = new LinkedHashMap<String, Player>();
    private final Map<String, String> playedBefore = new LinkedHashMap<String, String>();
    private final List<Recipe> recipes = new ArrayList<Recipe>();
    private final List<String> transcript = new ArrayList<String>();
    private final Logger logger = serverLogger();
    private boolean echo;

    /** A server whose working folder is {@code folder} (plugins live in folder/plugins). */
    public Server(File folder) {
        this.folder = folder;
        world("world");
        Bukkit.setServer(this);
    }

    /** This server's own logger: its lines print as "[server] LEVEL text". */
    private Logger serverLogger() {
        Logger l = Logger.getLogger("standin.server." + System.identityHashCode(this));
        l.setUseParentHandlers(false);
        l.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                print("[server] " + r.getLevel() + " " + r.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return l;
    }

    /** Stand-in server only: prints a line (colour codes stripped) into the transcript. */
    public synchronized void print(String line) {
        String plain = ChatColor.stripColor(line);
        transcript.add(plain);
        if (echo) {
            System.out.println(plain);
        }
    }

    /** Stand-in server only: whether printed lines also go to standard output. */
    public void setEcho(boolean echo) {
        this.echo = echo;
    }

    /** Stand-in server only: every line printed so far. */
    public synchronized List<String> getTranscript() {
        return new ArrayList<String>(transcript);
    }

    public File getPluginsFolder() {
        return new File(folder, "plugins");
    }

    public String getUpdateFolder() {
        return "update";
    }

    public File getUpdateFolderFile() {
        return new File(getPluginsFolder(), getUpdateFolder());
    }

    public String getVersion() {
        return "standin-1.0 (MC: 1.7.10)";
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** The loaded world of that name, matched ignoring case; null when there is none. */
    public World getWorld(String name) {
        return worlds.get(name.toLowerCase(Locale.ENGLISH));
    }

    /** Stand-in server only: the world of that name, made when it is first named. */
    public World world(String name) {
        World w = getWorld(name);
        if (w == null) {
            w = new World(name);
            worlds.put(name.toLowerCase(Locale.ENGLISH), w);
        }
        return w;
    }

    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<Player>(players.values());
    }

    /**
     * Matches only names that start with partial; CraftBukkit's matchPlayer also takes names that
     * merely contain it.
     */
    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase(Locale.ENGLISH));
    }

    /** The online players whose name is the given one, or else starts with it (ignoring case). */
    public List<Player> matchPlayer(String partial) {
        List<Player> found = new ArrayList<Player>();
        Player exact = getPlayerExact(partial);
        if (exact != null) {
            found.add(exact);
            return found;
        }
        String lower = partial.toLowerCase(Locale.ENGLISH);
        for (Player p : players.values()) {
            if (p.getName().toLowerCase(Locale.ENGLISH).startsWith(lower)) {
                found.add(p);
            }
        }
        return found;
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        String known = playedBefore.get(name.toLowerCase(Locale.ENGLISH));
        return new OfflinePlayer(this, known == null ? name : known);
    }

    boolean hasPlayedBefore(String name) {
        return playedBefore.containsKey(name.toLowerCase(Locale.ENGLISH));
    }

    /** Stand-in server only: a player comes online. */
    public Player addPlayer(Player player) {
        players.put(player.getName().toLowerCase(Locale.ENGLISH), player);
        playedBefore.put(player.getName().toLowerCase(Locale.ENGLISH), player.getName());
        return player;
    }

    public boolean addRecipe(Recipe recipe) {
        return recipes.add(recipe);
    }

    /** The recipes added so far, in the order they were added. */
    public Iterator<Recipe> recipeIterator() {
        return new ArrayList<Recipe>(recipes).iterator();
    }

    /** Stand-in server only: a player goes offline. */
    public void removePlayer(Player player) {
        players.remove(player.getName().toLowerCase(Locale.ENGLISH));
        player.setOnline(false);
    }
}
