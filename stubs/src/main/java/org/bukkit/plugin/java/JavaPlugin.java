// Stand-in for the Bukkit API (stubs/): the base of a plugin's main class. The stand-in server
// hands each plugin its server, plugin.yml, data folder plugins/<name>/ and jar file.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File file;
    private File configFile;
    private FileConfiguration config;
    private Logger logger;
    private boolean enabled;

    /** Stand-in server only: hands the plugin what it runs with. */
    public final void init(final Server server, PluginDescriptionFile description, File dataFolder, File file) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
        this.configFile = new File(dataFolder, "config.yml");
        final String name = description.getName();
        this.logger = Logger.getLogger("standin.plugin." + name + "." + System.identityHashCode(this));
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                if (!isLoggable(r)) {
                    return;
                }
                String text = "[" + name + "] " + r.getLevel() + " " + r.getMessage();
                if (r.getThrown() != null) {
                    text += ": " + r.getThrown();
                }
                server.print(text);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    /** Stand-in server only: enables or disables the plugin, running onEnable or onDisable. */
    public final void setEnabled(boolean enable) {
        if (enable != enabled) {
            enabled = enable;
            if (enable) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return null;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    protected File getFile() {
        return file;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        // Reads only the data folder's config.yml, whereas Bukkit also sets the config.yml inside
        // the plugin jar as defaults, which this stub never loads.
        config = YamlConfiguration.loadConfiguration(configFile);
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, ex);
        }
    }

    @Override
    public String toString() {
        return description.getFullName();
    }
}
