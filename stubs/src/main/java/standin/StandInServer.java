// The stand-in server (stubs/): stands in for a Minecraft server running Bukkit plugins. It loads
// plugin jars (or class folders) by their plugin.yml, runs them, and turns console lines into
// commands and events. Every line runs, then one tick passes. See DESIGN.md for the verbs.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer extends Server {
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");
    private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
    private final Map<Command, JavaPlugin> commands = new LinkedHashMap<Command, JavaPlugin>();
    private boolean stopped;

    public StandInServer(File folder) {
        super(folder);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(new File("."));
        server.setEcho(true);
        for (String jar : args) {
            server.load(new File(jar));
        }
        server.enableAll();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.stopped && (line = in.readLine()) != null) {
            server.run(line);
        }
        server.stop();
    }

    /** Loads a plugin jar or class folder by its plugin.yml; the plugin is enabled by enableAll. */
    public JavaPlugin load(File jarOrFolder) throws IOException {
        URLClassLoader loader = new URLClassLoader(new URL[] { jarOrFolder.toURI().toURL() },
                StandInServer.class.getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) {
            throw new IOException("no plugin.yml in " + jarOrFolder);
        }
        Map<String, Object> yaml;
        try (InputStream in = yml.openStream()) {
            yaml = new Yaml().load(in);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yaml);
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("cannot make " + description.getMain(), e);
        }
        plugin.init(this, description, new File(getPluginsFolder(), description.getName()), jarOrFolder);
        getPluginManager().addPlugin(plugin);
        addPermissions(yaml.get("permissions"));
        addCommands(plugin, yaml.get("commands"));
        plugins.add(plugin);
        return plugin;
    }

    @SuppressWarnings("unchecked")
    private void addPermissions(Object perms) {
        if (!(perms instanceof Map)) {
            return;
        }
        for (Map.Entry<String, Object> e : ((Map<String, Object>) perms).entrySet()) {
            PermissionDefault def = Permission.DEFAULT_PERMISSION;
            if (e.getValue() instanceof Map && ((Map<String, Object>) e.getValue()).get("default") != null) {
                def = PermissionDefault.getByName(String.valueOf(((Map<String, Object>) e.getValue()).get("default")));
            }
            getPluginManager().addPermission(new Permission(e.getKey(), def));
        }
    }

    @SuppressWarnings("unchecked")
    private void addCommands(JavaPlugin plugin, Object cmds) {
        if (!(cmds instanceof Map)) {
            return;
        }
        for (Map.Entry<String, Object> e : ((Map<String, Object>) cmds).entrySet()) {
            Command c = new Command(e.getKey(), plugin);
            if (e.getValue() instanceof Map) {
                Map<String, Object> m = (Map<String, Object>) e.getValue();
                c.setUsage((String) m.get("usage"));
                c.setDescription((String) m.get("description"));
                Object aliases = m.get("aliases");
                c.setAliases(aliases instanceof List ? new ArrayList<String>((List<String>) aliases)
                        : aliases == null ? null : new ArrayList<String>(Arrays.asList(String.valueOf(aliases))));
                c.setPermission((String) m.get("permission"));
            }
            commands.put(c, plugin);
        }
    }

    public void enableAll() {
        for (JavaPlugin p : plugins) {
            getPluginsFolder().mkdirs();
            try {
                p.setEnabled(true);
            } catch (RuntimeException e) {
                p.getLogger().log(Level.SEVERE, "Error occurred while enabling " + p.getName(), e);
            }
        }
    }

    /** Runs every plugin's onDisable (once). */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        for (int i = plugins.size() - 1; i >= 0; i--) {
            JavaPlugin p = plugins.get(i);
            try {
                p.setEnabled(false);
            } catch (RuntimeException e) {
                p.getLogger().log(Level.SEVERE, "Error occurred while disabling " + p.getName(), e);
            }
            getScheduler().cancelTasks(p);
            getPluginManager().unregisterAll(p);
        }
    }

    /** Runs one console line, then passes one tick; returns what was printed meanwhile. */
    public List<String> run(String line) {
        int before = getTranscript().size();
        List<String> a = tokens(line);
        if (!a.isEmpty()) {
            try {
                verb(a.get(0).toLowerCase(Locale.ENGLISH), a.subList(1, a.size()));
            } catch (RuntimeException e) {
                print("[server] error: " + e);
            }
        }
        if (!stopped) {
            getScheduler().tick();
        }
        List<String> all = getTranscript();
        return all.subList(before, all.size());
    }

    static List<String> tokens(String line) {
        List<String> out = new ArrayList<String>();
        Matcher m = TOKEN.matcher(line);
        while (m.find()) {
            out.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        return out;
    }

    protected void verb(String verb, List<String> a) {
        switch (verb) {
        case "join":
            join(a);
            break;
        case "as":
            dispatch(player(a.get(0)), a.subList(1, a.size()));
            break;
        case "tab":
            tab(a);
            break;
        case "tp":
            tp(a);
            break;
        case "gamemode":
            player(a.get(0)).setGameMode(GameMode.valueOf(a.get(1).toUpperCase(Locale.ENGLISH)));
            break;
        case "kill":
            kill(a);
            break;
        case "setblock":
            setblock(a);
            break;
        case "block":
            print("[server] block " + blockAt(a, 0, 3));
            break;
        case "give":
            give(a);
            break;
        case "hold":
            player(a.get(0)).getInventory().setHeldItemSlot(Integer.parseInt(a.get(1)));
            break;
        case "inv":
            inv(player(a.get(0)));
            break;
        case "tick":
            for (int n = a.isEmpty() ? 0 : Integer.parseInt(a.get(0)); n > 0; n--) {
                getScheduler().tick();
            }
            break;
        case "stop":
            stop();
            break;
        default:
            dispatch(getConsoleSender(), tokensFrom(verb, a));
        }
    }

    private static List<String> tokensFrom(String first, List<String> rest) {
        List<String> all = new ArrayList<String>();
        all.add(first);
        all.addAll(rest);
        return all;
    }

    /** The online player of that name; fails when there is none. */
    public Player player(String name) {
        Player p = getPlayerExact(name);
        if (p == null) {
            throw new IllegalArgumentException("no player " + name);
        }
        return p;
    }

    private void join(List<String> a) {
        World world = getWorld("world");
        addPlayer(new Player(this, a.get(0), world.getSpawnLocation(), a.size() > 1 && a.get(1).equals("op")));
        print("[server] " + a.get(0) + " joined");
    }

    private void tp(List<String> a) {
        Player p = player(a.get(0));
        World world = a.size() > 4 ? getWorld(a.get(4)) : p.getWorld();
        p.teleport(new Location(world, Double.parseDouble(a.get(1)), Double.parseDouble(a.get(2)),
                Double.parseDouble(a.get(3)), p.getLocation().getYaw(), p.getLocation().getPitch()));
    }

    private Map.Entry<Command, JavaPlugin> command(String label) {
        for (Map.Entry<Command, JavaPlugin> e : commands.entrySet()) {
            if (e.getKey().isLabel(label)) {
                return e;
            }
        }
        return null;
    }

    /** Runs a command line (label and arguments) as the sender, as a server would. */
    public void dispatch(CommandSender sender, List<String> line) {
        String label = line.get(0).startsWith("/") ? line.get(0).substring(1) : line.get(0);
        Map.Entry<Command, JavaPlugin> e = command(label);
        if (e == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        Command cmd = e.getKey();
        if (cmd.getPermission() != null && !sender.hasPermission(cmd.getPermission())) {
            sender.sendMessage("I'm sorry, but you do not have permission to perform this command.");
            return;
        }
        String[] args = line.subList(1, line.size()).toArray(new String[0]);
        boolean ok;
        try {
            ok = e.getValue().onCommand(sender, cmd, label, args);
        } catch (RuntimeException ex) {
            e.getValue().getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + label + "'", ex);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return;
        }
        if (!ok && !cmd.getUsage().isEmpty()) {
            for (String u : cmd.getUsage().replace("<command>", label).split("\n")) {
                sender.sendMessage(u);
            }
        }
    }

    /** tab <player|console> <command> [args]: prints the completions of the last argument. */
    private void tab(List<String> a) {
        CommandSender sender = a.get(0).equals("console") ? getConsoleSender() : player(a.get(0));
        String label = a.get(1);
        Map.Entry<Command, JavaPlugin> e = command(label);
        if (e == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        String[] args = a.subList(2, a.size()).toArray(new String[0]);
        List<String> found = e.getValue().onTabComplete(sender, e.getKey(), label, args);
        if (found == null) {
            found = new ArrayList<String>();
            String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ENGLISH);
            for (Player p : getOnlinePlayers()) {
                if (p.getName().toLowerCase(Locale.ENGLISH).startsWith(last)) {
                    found.add(p.getName());
                }
            }
        }
        print("[" + (a.get(0).equals("console") ? "console" : sender.getName()) + "] tab: " + String.join(", ", found));
    }

    /** Reads MATERIAL[:data] as a one-item stack. */
    public static ItemStack item(String spec) {
        String[] parts = spec.split(":");
        return new ItemStack(Material.valueOf(parts[0].toUpperCase(Locale.ENGLISH)), 1,
                parts.length > 1 ? Short.parseShort(parts[1]) : 0);
    }

    /** The block at the x y z in a.get(from..from+2), in the world a.get(worldAt) or "world". */
    public Block blockAt(List<String> a, int from, int worldAt) {
        World world = getWorld(a.size() > worldAt ? a.get(worldAt) : "world");
        return world.getBlockAt(Integer.parseInt(a.get(from)), Integer.parseInt(a.get(from + 1)),
                Integer.parseInt(a.get(from + 2)));
    }

    /** setblock <x> <y> <z> <MATERIAL[:data]> [world] */
    private void setblock(List<String> a) {
        Block block = blockAt(a, 0, 4);
        ItemStack spec = item(a.get(3));
        block.setType(spec.getType());
        block.setData((byte) spec.getDurability());
    }

    /** give <player> <MATERIAL[:data]> [amount] [name] */
    private void give(List<String> a) {
        ItemStack stack = item(a.get(1));
        if (a.size() > 2) {
            stack.setAmount(Integer.parseInt(a.get(2)));
        }
        if (a.size() > 3) {
            ItemMeta meta = stack.getItemMeta();
            meta.setDisplayName(a.get(3));
            stack.setItemMeta(meta);
        }
        player(a.get(0)).getInventory().addItem(stack);
    }

    /** inv <player>: prints each filled slot, the held slot and the cursor. */
    private void inv(Player p) {
        PlayerInventory inv = p.getInventory();
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) != null) {
                print("[server] " + p.getName() + " slot " + i + (i == inv.getHeldItemSlot() ? " (held)" : "")
                        + ": " + inv.getItem(i));
            }
        }
        if (p.getItemOnCursor().getType() != Material.AIR) {
            print("[server] " + p.getName() + " cursor: " + p.getItemOnCursor());
        }
    }

    /** kill <ENTITY_TYPE> [baby] [burning]: fires the death, then prints the drops and experience. */
    private void kill(List<String> a) {
        EntityType type = EntityType.valueOf(a.get(0).toUpperCase(Locale.ENGLISH));
        boolean baby = a.contains("baby");
        Location at = getWorld("world").getSpawnLocation();
        LivingEntity entity;
        if (type == EntityType.ZOMBIE) {
            entity = new Zombie(this, at, baby);
        } else if (type.isAgeable()) {
            entity = new Ageable(this, type, at, !baby);
        } else {
            entity = new LivingEntity(this, type, at);
        }
        if (a.contains("burning")) {
            entity.setFireTicks(100);
        }
        EntityDeathEvent event = new EntityDeathEvent(entity, new ArrayList<ItemStack>(), type.getDefaultExp());
        getPluginManager().callEvent(event);
        for (ItemStack drop : event.getDrops()) {
            print("[server] drop " + drop);
        }
        print("[server] exp " + event.getDroppedExp());
    }
}
