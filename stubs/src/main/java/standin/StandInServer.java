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
import java.util.Iterator;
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
import org.bukkit.block.Furnace;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.entity.Item;
import org.bukkit.inventory.InventoryView;
import org.bukkit.event.inventory.FurnaceBurnEvent;
import org.bukkit.event.inventory.FurnaceSmeltEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.FurnaceInventory;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Runs Bukkit plugins without a Minecraft server. load reads the plugin.yml of a jar or folder
 * with SnakeYAML, builds its main class through a class loader over that path, and records its
 * permissions and commands. enableAll then enables the plugins in load order, and stop disables
 * them in reverse. run splits a console line into tokens, where double quotes group words, passes
 * the first token to verb, and then ticks the scheduler once unless the server has stopped; a
 * first word that is no verb runs as a console command. Most verbs build a Bukkit event, call it
 * through the plugin manager, then apply or print the outcome.
 */
public class StandInServer extends Server {
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");
    private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
    private final Map<Command, JavaPlugin> commands = new LinkedHashMap<Command, JavaPlugin>();
    private boolean stopped;
    private final UpdateSite updateSite;

    public StandInServer(File folder) {
        super(folder);
        try {
            updateSite = new UpdateSite(folder);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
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
            Command c = new Command(e.getKey());
            if (e.getValue() instanceof Map) {
                Map<String, Object> m = (Map<String, Object>) e.getValue();
                c.setUsage((String) m.get("usage"));
                c.setAliases((List<String>) m.get("aliases"));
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
        updateSite.stop();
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
        case "break":
            breakBlock(a);
            break;
        case "place":
            place(a);
            break;
        case "grow":
            grow(a);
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
        case "smelt":
            smelt(a);
            break;
        case "eat":
            eat(player(a.get(0)));
            break;
        case "craft":
            craft(a);
            break;
        case "click":
            click(a);
            break;
        case "quit":
            quit(a);
            break;
        case "die":
            die(player(a.get(0)));
            break;
        case "bed":
            getPluginManager().callEvent(new PlayerBedEnterEvent(player(a.get(0))));
            break;
        case "drop":
            drop(player(a.get(0)));
            break;
        case "invclick":
            invclick(a);
            break;
        case "drag":
            drag(player(a.get(0)), Integer.parseInt(a.get(1)));
            break;
        case "perm":
            perm(a);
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

    /** perm <player> <permission>: grants it; prints it with its description when it is registered. */
    private void perm(List<String> a) {
        player(a.get(0)).grant(a.get(1));
        Permission p = getPluginManager().getPermission(a.get(1));
        print("[server] " + a.get(0) + " granted " + a.get(1) + (p == null ? "" : ": " + p.getDescription()));
    }

    private void tp(List<String> a) {
        Player p = player(a.get(0));
        World from = p.getWorld();
        World world = a.size() > 4 ? world(a.get(4)) : from;
        p.teleport(new Location(world, Double.parseDouble(a.get(1)), Double.parseDouble(a.get(2)),
                Double.parseDouble(a.get(3)), p.getLocation().getYaw(), p.getLocation().getPitch()));
        if (world != from) {
            getPluginManager().callEvent(new PlayerChangedWorldEvent(p));
        }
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
        World world = world(a.size() > worldAt ? a.get(worldAt) : "world");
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

    /** break <player> <x> <y> <z>: in the player's world; the block becomes AIR unless cancelled. */
    private void breakBlock(List<String> a) {
        Player p = player(a.get(0));
        Block block = p.getWorld().getBlockAt(Integer.parseInt(a.get(1)), Integer.parseInt(a.get(2)),
                Integer.parseInt(a.get(3)));
        BlockBreakEvent event = new BlockBreakEvent(block, p);
        getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            block.setType(Material.AIR);
        }
    }

    /** place <player> <x> <y> <z> <MATERIAL[:data]>: sets the block in the player's world, then tells. */
    private void place(List<String> a) {
        Block block = player(a.get(0)).getWorld().getBlockAt(Integer.parseInt(a.get(1)),
                Integer.parseInt(a.get(2)), Integer.parseInt(a.get(3)));
        ItemStack spec = item(a.get(4));
        block.setType(spec.getType());
        block.setData((byte) spec.getDurability());
        // The block is set before the event is called, and it stays even if the event is
        // cancelled; on a real server, a cancelled BlockPlaceEvent undoes the placement.
        getPluginManager().callEvent(new BlockPlaceEvent(block));
    }

    /** grow <x> <y> <z> [world]: the sapling there grows; its block becomes a LOG of the same wood. */
    private void grow(List<String> a) {
        Block block = blockAt(a, 0, 3);
        // A cancelled StructureGrowEvent still turns the sapling into a LOG, and only that single
        // block changes; on a real server, a whole tree grows and cancelling the event stops it.
        getPluginManager().callEvent(new StructureGrowEvent(block.getLocation()));
        byte data = block.getData();
        block.setType(Material.LOG);
        block.setData(data);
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

    /**
     * craft <player> <row> <row> <row> (cells MATERIAL[:data] or -, comma separated): the first
     * recipe that fits the grid is prepared (PrepareItemCraftEvent), and its result is given.
     */
    private void craft(List<String> a) {
        Player p = player(a.get(0));
        ItemStack[][] grid = new ItemStack[3][3];
        for (int r = 0; r < 3; r++) {
            String[] cells = a.get(1 + r).split(",");
            for (int c = 0; c < 3; c++) {
                grid[r][c] = cells[c].equals("-") ? null : item(cells[c]);
            }
        }
        ItemStack result = null;
        // Only shaped recipes are tried, and each cell must match the ingredient's type and data
        // exactly, so shapeless recipes never craft here, unlike a real server.
        for (Iterator<Recipe> it = recipeIterator(); it.hasNext() && result == null;) {
            Recipe recipe = it.next();
            if (recipe instanceof ShapedRecipe && fits((ShapedRecipe) recipe, grid)) {
                CraftingInventory inventory = new CraftingInventory(recipe.getResult());
                getPluginManager().callEvent(new PrepareItemCraftEvent(inventory, recipe, p));
                result = inventory.getResult() == null ? new ItemStack(Material.AIR, 0) : inventory.getResult();
            }
        }
        if (result == null || result.getType() == Material.AIR) {
            print("[server] " + p.getName() + " crafted nothing");
        } else {
            p.getInventory().addItem(result);
            print("[server] " + p.getName() + " crafted " + result);
        }
    }

    /** Whether the recipe's shape, placed somewhere in the grid, has each cell's type and data. */
    private static boolean fits(ShapedRecipe recipe, ItemStack[][] grid) {
        String[] shape = recipe.getShape();
        Map<Character, ItemStack> ingredients = recipe.getIngredientMap();
        for (int dr = 0; dr + shape.length <= 3; dr++) {
            for (int dc = 0; dc + shape[0].length() <= 3; dc++) {
                boolean all = true;
                for (int r = 0; r < 3 && all; r++) {
                    for (int c = 0; c < 3 && all; c++) {
                        int sr = r - dr, sc = c - dc;
                        ItemStack want = sr >= 0 && sr < shape.length && sc >= 0 && sc < shape[sr].length()
                                ? ingredients.get(shape[sr].charAt(sc)) : null;
                        ItemStack have = grid[r][c];
                        all = want == null ? have == null : have != null && have.getType() == want.getType()
                                && have.getDurability() == want.getDurability();
                    }
                }
                if (all) {
                    return true;
                }
            }
        }
        return false;
    }

    /** click <player> [x y z]: a right-click with the held item, in air or on the block there. */
    private void click(List<String> a) {
        Player p = player(a.get(0));
        Block block = a.size() > 3 ? p.getWorld().getBlockAt(Integer.parseInt(a.get(1)),
                Integer.parseInt(a.get(2)), Integer.parseInt(a.get(3))) : null;
        getPluginManager().callEvent(new PlayerInteractEvent(p,
                block == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK, p.getInventory().getItemInHand(), block));
    }

    /** quit <player>: PlayerQuitEvent fires, then the player goes offline. */
    private void quit(List<String> a) {
        Player p = player(a.get(0));
        getPluginManager().callEvent(new PlayerQuitEvent(p));
        removePlayer(p);
        print("[server] " + p.getName() + " left");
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
        // The death event starts with an empty drop list, so any drops printed are those a plugin
        // added; on a real server, the event carries the mob's own loot.
        EntityDeathEvent event = new EntityDeathEvent(entity, new ArrayList<ItemStack>(), type.getDefaultExp());
        getPluginManager().callEvent(event);
        for (ItemStack drop : event.getDrops()) {
            print("[server] drop " + drop);
        }
        print("[server] exp " + event.getDroppedExp());
    }

    /** die <player>: the death fires with the inventory's stacks as drops, then they are dropped. */
    private void die(Player p) {
        List<ItemStack> drops = new ArrayList<ItemStack>();
        for (ItemStack stack : p.getInventory().getContents()) {
            if (stack != null) {
                drops.add(stack);
            }
        }
        // The event gets zero dropped experience, where a real server passes experience based on
        // the player's level.
        getPluginManager().callEvent(new PlayerDeathEvent(p, drops, 0));
        for (int i = 0; i < p.getInventory().getSize(); i++) {
            p.getInventory().setItem(i, null);
        }
        for (ItemStack drop : drops) {
            print("[server] drop " + drop);
        }
    }

    /** drop <player>: the held stack leaves the hand and lies at the player's feet. */
    private void drop(Player p) {
        ItemStack held = p.getInventory().getItemInHand();
        if (held == null) {
            print("[server] " + p.getName() + " holds nothing");
            return;
        }
        // The whole held stack is dropped, and a cancelled PlayerDropItemEvent does not return it
        // to the hand, unlike a real server.
        p.getInventory().setItemInHand(null);
        Item item = new Item(this, p.getLocation(), held);
        getPluginManager().callEvent(new PlayerDropItemEvent(p, item));
        print("[server] " + p.getName() + " dropped " + item.getItemStack());
    }

    /** The type of a raw slot in a player's own inventory view (see InventoryView). */
    private static InventoryType.SlotType slotType(int raw) {
        return raw == 0 ? InventoryType.SlotType.RESULT : raw < 5 ? InventoryType.SlotType.CRAFTING
                : raw < 9 ? InventoryType.SlotType.ARMOR : raw < 36 ? InventoryType.SlotType.CONTAINER
                : InventoryType.SlotType.QUICKBAR;
    }

    /**
     * invclick <player> <ACTION> <rawSlot> [button]: a click on a raw slot of the player's own
     * inventory view; unless cancelled, the action is carried out (HOTBAR_MOVE_AND_READD only fires).
     */
    private void invclick(List<String> a) {
        Player p = player(a.get(0));
        InventoryAction action = InventoryAction.valueOf(a.get(1).toUpperCase(Locale.ENGLISH));
        int raw = Integer.parseInt(a.get(2));
        int button = a.size() > 3 ? Integer.parseInt(a.get(3)) : -1;
        InventoryView view = new InventoryView(p);
        InventoryClickEvent event = new InventoryClickEvent(view, slotType(raw), raw, action, button);
        getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        ItemStack slot = view.getItem(raw);
        ItemStack cursor = p.getItemOnCursor();
        switch (action) {
        case PICKUP_ALL:
        case SWAP_WITH_CURSOR:
            view.setItem(raw, cursor);
            p.setItemOnCursor(slot);
            break;
        case PLACE_ALL:
        case PLACE_SOME:
        case PLACE_ONE:
            int n = action == InventoryAction.PLACE_ONE ? 1 : Math.min(cursor.getAmount(),
                    cursor.getMaxStackSize() - (slot == null ? 0 : slot.getAmount()));
            if (slot == null) {
                slot = cursor.clone();
                slot.setAmount(0);
            }
            slot.setAmount(slot.getAmount() + n);
            view.setItem(raw, slot);
            cursor.setAmount(cursor.getAmount() - n);
            p.setItemOnCursor(cursor.getAmount() > 0 ? cursor : null);
            break;
        case MOVE_TO_OTHER_INVENTORY: // between the hotbar (36-44) and the rest (9-35)
            for (int i = raw >= 36 ? 9 : 36; i < (raw >= 36 ? 36 : 45); i++) {
                if (view.getItem(i) == null) {
                    view.setItem(i, slot);
                    view.setItem(raw, null);
                    break;
                }
            }
            break;
        case HOTBAR_SWAP:
            view.setItem(raw, p.getInventory().getItem(button));
            p.getInventory().setItem(button, slot);
            break;
        default:
        }
    }

    /** drag <player> <rawSlot>: the whole cursor stack is dragged onto that slot of the player's view. */
    private void drag(Player p, int raw) {
        ItemStack cursor = p.getItemOnCursor();
        Map<Integer, ItemStack> items = new LinkedHashMap<Integer, ItemStack>();
        items.put(raw, cursor);
        InventoryView view = new InventoryView(p);
        InventoryDragEvent event = new InventoryDragEvent(view, null, cursor, items);
        getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            view.setItem(raw, cursor);
            p.setItemOnCursor(null);
        }
    }

    /**
     * smelt <MATERIAL[:data]> [name]: the furnace at 0 63 0 in world gets the item and one coal.
     * It lights as it takes the fuel and fires FurnaceBurnEvent; a cancelled burn leaves it lit with
     * no burn time (stuck). Then FurnaceSmeltEvent; prints the result or the cancel.
     */
    private void smelt(List<String> a) {
        ItemStack source = item(a.get(0));
        if (a.size() > 1) {
            ItemMeta meta = source.getItemMeta();
            meta.setDisplayName(a.get(1));
            source.setItemMeta(meta);
        }
        ItemStack result = smeltingResult(source);
        if (result == null) {
            print("[server] cannot smelt " + source);
            return;
        }
        Block block = world("world").getBlockAt(0, 63, 0);
        block.setType(Material.BURNING_FURNACE);
        Furnace furnace = (Furnace) block.getState();
        FurnaceInventory inv = furnace.getInventory();
        inv.setSmelting(source);
        inv.setResult(null);
        furnace.setBurnTime((short) 0);
        FurnaceBurnEvent burn = new FurnaceBurnEvent(block, 1600);
        getPluginManager().callEvent(burn);
        if (burn.isCancelled()) {
            print("[server] burn cancelled");
            return;
        }
        furnace.setBurnTime((short) burn.getBurnTime());
        FurnaceSmeltEvent smelt = new FurnaceSmeltEvent(source.clone(), result);
        getPluginManager().callEvent(smelt);
        if (smelt.isCancelled()) {
            print("[server] smelt cancelled");
            return;
        }
        inv.setSmelting(null);
        inv.setResult(smelt.getResult());
        print("[server] smelted " + inv.getResult());
    }

    /** What one item smelts into: a plugin's furnace recipe first, else vanilla's; null if none. */
    private ItemStack smeltingResult(ItemStack source) {
        for (Iterator<Recipe> it = recipeIterator(); it.hasNext();) {
            Recipe r = it.next();
            if (r instanceof FurnaceRecipe && ((FurnaceRecipe) r).getInput().getType() == source.getType()
                    && ((FurnaceRecipe) r).getInput().getDurability() == source.getDurability()) {
                return r.getResult();
            }
        }
        // Without a plugin recipe, only these raw meats and fish smelt, unlike a real furnace,
        // which also smelts ores, sand and more.
        switch (source.getType()) {
        case PORK:
            return new ItemStack(Material.GRILLED_PORK);
        case RAW_BEEF:
            return new ItemStack(Material.COOKED_BEEF);
        case RAW_CHICKEN:
            return new ItemStack(Material.COOKED_CHICKEN);
        case RAW_FISH: // cod and salmon; clownfish and pufferfish do not cook
            return source.getDurability() < 2 ? new ItemStack(Material.COOKED_FISH, 1, source.getDurability()) : null;
        default:
            return null;
        }
    }

    /**
     * eat <player>: the player eats the held item. Unchanged, one of the held stack is eaten; an
     * item a plugin set instead is eaten and the hand is left to the plugin.
     */
    private void eat(Player p) {
        ItemStack held = p.getInventory().getItemInHand();
        if (held == null) {
            print("[server] " + p.getName() + " holds nothing");
            return;
        }
        PlayerItemConsumeEvent event = new PlayerItemConsumeEvent(p, held.clone());
        // The code never checks whether the event was cancelled, so the item is eaten anyway; on a
        // real server, a cancelled PlayerItemConsumeEvent leaves the item in the hand.
        getPluginManager().callEvent(event);
        ItemStack eaten = event.getItem();
        if (eaten.equals(held)) {
            held.setAmount(held.getAmount() - 1);
            if (held.getAmount() <= 0) {
                p.getInventory().setItemInHand(null);
            }
        }
        eaten.setAmount(1);
        print("[server] " + p.getName() + " ate " + eaten);
    }
}
