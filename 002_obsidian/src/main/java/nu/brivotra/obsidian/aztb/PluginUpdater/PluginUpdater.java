package nu.brivotra.obsidian.aztb.PluginUpdater;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Checks the update site for a project's newest file and downloads it into the server's update
 * folder. The site is the system property aztb.updater.url, else the public address.
 */
public class PluginUpdater {

    /**
     * Check_Only only announces. Check_Download announces and then downloads, but only when the
     * newest file is newer. Download_NoCheck downloads the newest file without comparing versions.
     */
    public enum EasyMode {
        Check_Only, Check_Download, Download_NoCheck
    }

    /**
     * Tweaks to what is announced to the sender.
     */
    public static class AnnounceTweak {
        private String availableSuffix;

        public AnnounceTweak() {
        }

        /**
         * Text told after "an update is available".
         */
        public AnnounceTweak setAvailableSuffix(String suffix) {
            availableSuffix = suffix;
            return this;
        }
    }

    private static final String DEFAULT_URL = "https://api.curseforge.com";
    /**
     * Group 1 is the dotted number after the first " v" that comes before a digit, else the first
     * number in the text. "SoundCommands v1.4" gives 1.4, "Plugin 2 v1.10" gives 1.10, and "1.3"
     * gives 1.3.
     */
    private static final Pattern VERSION = Pattern.compile("^(?:.*? v(?=\\d)|\\D*)(\\d+(\\.\\d+)*)");
    /**
     * The plugins are held weakly, so a plugin that nothing else refers to drops out together with
     * its updater.
     */
    private static final Map<Plugin, PluginUpdater> updaters = new WeakHashMap<Plugin, PluginUpdater>();

    private final Plugin plugin;

    private PluginUpdater(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The plugin's updater, made on first use.
     */
    public static PluginUpdater getUpdater(Plugin plugin) {
        // WeakHashMap is not thread-safe. The lock keeps the map whole and makes sure each plugin
        // gets exactly one updater.
        synchronized (updaters) {
            PluginUpdater updater = updaters.get(plugin);
            if (updater == null) {
                updater = new PluginUpdater(plugin);
                updaters.put(plugin, updater);
            }
            return updater;
        }
    }

    /**
     * Checks and/or downloads off the main thread as the mode says, telling the sender the outcome.
     */
    public static PluginUpdater easyUpdate(Plugin plugin, final File pluginFile, final int projectId, final EasyMode mode, final AnnounceTweak tweak, final CommandSender sender) {
        final PluginUpdater updater = getUpdater(plugin);
        // The network calls run off the main thread, so every message reaches the sender from the
        // async task.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, new Runnable() {
            @Override
            public void run() {
                updater.update(pluginFile, projectId, mode, tweak, sender);
            }
        });
        return updater;
    }

    private void update(File pluginFile, int projectId, EasyMode mode, AnnounceTweak tweak, CommandSender sender) {
        String prefix = "[" + plugin.getName() + "] ";
        String current = plugin.getDescription().getVersion();
        JSONObject newest;
        try {
            newest = newestFile(projectId);
        } catch (Exception e) {
            sender.sendMessage(prefix + "Update check failed: " + e.getMessage());
            return;
        }
        String name = (String) newest.get("name");

        if (mode != EasyMode.Download_NoCheck) {
            if (!isNewer(name, current)) {
                sender.sendMessage(prefix + plugin.getName() + " v" + current + " is up to date.");
                return;
            }
            String msg = prefix + "An update is available: " + name + " (you have v" + current + ").";
            // The suffix is added only in Check_Only. Check_Download goes on to download in the
            // same call.
            if (mode == EasyMode.Check_Only && tweak != null && tweak.availableSuffix != null) {
                msg += " " + tweak.availableSuffix;
            }
            sender.sendMessage(msg);
            if (mode == EasyMode.Check_Only) {
                return;
            }
        }

        // The download takes the name of the running plugin file. REPLACE_EXISTING overwrites an
        // earlier download of the same name.
        File target = new File(plugin.getServer().getUpdateFolderFile(), pluginFile.getName());
        try {
            target.getParentFile().mkdirs();
            try (InputStream in = new URL((String) newest.get("downloadUrl")).openStream()) {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            sender.sendMessage(prefix + "Download of " + name + " failed: " + e);
            return;
        }
        sender.sendMessage(prefix + "Downloaded " + name + " into the update folder as " + target.getName() + "; it is used from the next restart.");
    }

    /**
     * Asks the site for the project's files and returns the last (newest) one.
     */
    private static JSONObject newestFile(int projectId) throws Exception {
        String base = System.getProperty("aztb.updater.url", DEFAULT_URL);
        Object json;
        try (Reader in = new InputStreamReader(new URL(base + "/servermods/files?projectIds=" + projectId).openStream(), StandardCharsets.UTF_8)) {
            json = JSONValue.parse(in);
        }
        // An empty reply, or one that is not an array, is reported to the sender as a failed
        // check.
        if (!(json instanceof JSONArray) || ((JSONArray) json).isEmpty()) {
            throw new Exception("no files found for project " + projectId);
        }
        JSONArray files = (JSONArray) json;
        // The last entry of the list is taken as the newest.
        return (JSONObject) files.get(files.size() - 1);
    }

    /**
     * Whether the version in a file name ("SoundCommands v1.3") is above the current version
     * ("1.2"), comparing number by number (1.10 is above 1.9; a missing number counts as 0).
     */
    static boolean isNewer(String name, String current) {
        int[] remote = versionNumbers(name);
        int[] mine = versionNumbers(current);
        // Example: "1.10" against "1.9" gives 10 > 9, so true. "1.2" against "1.2.0" compares
        // equal and gives false, as do two texts with no numbers.
        for (int i = 0; i < Math.max(remote.length, mine.length); i++) {
            int r = i < remote.length ? remote[i] : 0;
            int m = i < mine.length ? mine[i] : 0;
            if (r != m) {
                return r > m;
            }
        }
        return false;
    }

    /**
     * The numbers of the version in the text: the dotted number after " v", else the first one.
     */
    private static int[] versionNumbers(String text) {
        // Null reads as empty text and yields no numbers. A part too large for an int makes
        // parseInt throw NumberFormatException.
        Matcher m = VERSION.matcher(text == null ? "" : text);
        if (!m.find()) {
            return new int[0];
        }
        String[] parts = m.group(1).split("\\.");
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = Integer.parseInt(parts[i]);
        }
        return numbers;
    }
}
