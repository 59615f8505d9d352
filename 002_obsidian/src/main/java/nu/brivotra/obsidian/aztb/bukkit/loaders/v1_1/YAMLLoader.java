package nu.brivotra.obsidian.aztb.bukkit.loaders.v1_1;

import java.io.File;
import java.io.IOException;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Loads and saves one YAML file in a plugin's data folder. Failures are told to the sender, each
 * message starting with the given tag (none when the tag is null).
 */
public class YAMLLoader<T extends Plugin> {

    /**
     * A null yaml is how a read failure is told apart from a file that does not exist, which gives
     * an empty yaml.
     */
    public static final class LoadResult {
        /**
         * The loaded configuration: empty when the file does not exist yet, null when it could not
         * be read.
         */
        public final YamlConfiguration yaml;

        private LoadResult(YamlConfiguration yaml) {
            this.yaml = yaml;
        }
    }

    private final T plugin;
    private final String fileName;

    public YAMLLoader(T plugin, String fileName) {
        this.plugin = plugin;
        this.fileName = fileName;
    }

    /**
     * With createIfMissing, a file that does not exist yet is written out empty.
     */
    public LoadResult loadYaml(CommandSender sender, boolean createIfMissing, String tag) {
        final File file = new File(plugin.getDataFolder(), fileName);
        final YamlConfiguration yaml = new YamlConfiguration();
        if (!file.exists()) {
            if (createIfMissing) {
                // The outcome of the save is not checked. A failed write is only told to the
                // sender, and the empty configuration is still returned.
                saveYaml(sender, yaml, tag, true, file);
            }
            return new LoadResult(yaml);
        }
        try {
            yaml.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            sender.sendMessage(prefix(tag) + "Could not load " + fileName + ": " + e.getMessage());
            return new LoadResult(null);
        }
        return new LoadResult(yaml);
    }

    /**
     * Writes yaml to file, or to this loader's file when file is null. With makeFolders, missing
     * parent folders are made first. Returns false, telling the sender, when it could not be written.
     */
    public boolean saveYaml(CommandSender sender, YamlConfiguration yaml, String tag, boolean makeFolders, File file) {
        if (file == null) {
            file = new File(plugin.getDataFolder(), fileName);
        }
        if (makeFolders) {
            // The absolute file is taken first because a bare file name has no parent, and
            // getParentFile would return null.
            file.getAbsoluteFile().getParentFile().mkdirs();
        }
        try {
            yaml.save(file);
            return true;
        } catch (IOException e) {
            sender.sendMessage(prefix(tag) + "Could not save " + file.getName() + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * The tag is used exactly as given, so it has to carry its own separator before the message.
     */
    private static String prefix(String tag) {
        return (tag == null) ? "" : tag;
    }
}
