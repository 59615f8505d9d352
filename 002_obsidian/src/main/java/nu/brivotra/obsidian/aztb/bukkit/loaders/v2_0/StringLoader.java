package nu.brivotra.obsidian.aztb.bukkit.loaders.v2_0;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Loads the strings that its subscribers hold from a YAML file in the plugin's data folder, and
 * saves them to one. Each string's key is its holder's cfg path, split into nested keys at the
 * path separator. What happens is reported to a command sender through the string provider.
 */
public class StringLoader<T extends Plugin> {

    /** What loading does with entries missing from the file. */
    public enum MissingAction {
        /** They are added to the file, filled with the holders' current strings. */
        CREATE_FILLED
    }

    /** What loading does when the file does not exist. */
    public enum NotExistAction {
        /** It is reported, the holders keep their strings, and loading goes on as for an empty file. */
        FAIL_SOFT
    }

    /** What saving does when the file exists already. */
    public enum ExistAction {
        /** It is reported and the file is left as it is. */
        NOTHING
    }

    /**
     * The loader keeps asking for batches until one is null, so every subscriber must return null
     * eventually.
     */
    public interface ISubscriber {
        /**
         * The strings of one batch; the loader asks for batches 0, 1, 2... until one is null.
         */
        IStringToLoad[] getStringToLoadArray(int batch);
    }

    /**
     * getCfg is the key path. Holders with a null key are skipped with a message.
     */
    public interface IStringToLoad {
        String getStr();

        void setStr(String value);

        String getCfg();
    }

    /**
     * The loader's messages to the command sender. A null message is not sent.
     */
    public interface IStringProvider {
        String cfg_loading(String file);

        String cfg_errorLoading();

        String cfg_fileLoadFail(String file);

        String cfg_fileYAMLInvalid(String file);

        String cfg_warnMalformed(String cfg, String file);

        String cfg_entryMissing(String cfg, String file);

        String cfg_unrecognizedKeys(int count, String file);

        String cfg_errorSaving();

        String cfg_addedMissing(int countAdded, String file);

        String cfg_saveFileExists(String file);

        String cfg_istlIsNull();

        String cfg_istlCfgIsNull();

        String cfg_istlStrIsNull(String cfg);
    }

    private final T plugin;
    private final IStringProvider provider;
    private final List<ISubscriber> subscribers = new ArrayList<ISubscriber>();
    /**
     * A different separator allows key paths that contain dots. Both load and save use it through
     * newConfig.
     */
    private char pathSeparator = '.';
    private String header;

    public StringLoader(T plugin, IStringProvider provider) {
        this.plugin = plugin;
        this.provider = provider;
    }

    public void pathSeparator(char separator) {
        pathSeparator = separator;
    }

    public void addSubscriber(ISubscriber subscriber) {
        subscribers.add(subscriber);
    }

    /** The header written above the strings by saveStrings. */
    public void setYAMLHeader(String header) {
        this.header = header;
    }

    /**
     * Sets each holder's string from the file. Entries missing from the file are filled into it
     * and the file is saved. False when the file could not be read or held malformed or unknown
     * entries; a file that does not exist is not read but written.
     */
    public boolean loadStrings(String file, CommandSender sender, MissingAction missingAction,
            NotExistAction notExistAction) {
        send(sender, provider.cfg_loading(file));
        final File f = new File(plugin.getDataFolder(), file);
        // Remembered so that entries missing from a file that already exists can be reported. A
        // new file is filled without any such messages.
        final boolean exists = f.exists();
        final YamlConfiguration cfg = newConfig();
        if (exists) {
            try {
                cfg.load(f);
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not read " + f, e);
                send(sender, provider.cfg_errorLoading());
                return false;
            } catch (InvalidConfigurationException e) {
                send(sender, provider.cfg_fileYAMLInvalid(file));
                return false;
            }
        } else {
            // Loading goes on with an empty configuration. Every holder that has a string is then
            // added, and the file is written.
            send(sender, provider.cfg_fileLoadFail(file));
        }

        final Set<String> known = new HashSet<String>();
        int wrong = 0;
        int added = 0;
        for (IStringToLoad istl : strings(sender)) {
            final String path = istl.getCfg();
            // Every path handed out is recorded, so the scan below can count keys that no holder
            // asked for.
            known.add(path);
            final Object value = cfg.get(path);
            // A section or a list cannot become a string. The holder keeps its string, the entry
            // counts as wrong and the file is not touched there.
            if (value instanceof ConfigurationSection || value instanceof List) {
                send(sender, provider.cfg_warnMalformed(path, file));
                wrong++;
            } else if (value != null) {
                // Other scalars are turned into text, so the number 5 becomes "5".
                istl.setStr(value.toString());
            } else if (istl.getStr() == null) {
                send(sender, provider.cfg_istlStrIsNull(path));
            } else {
                if (exists) {
                    send(sender, provider.cfg_entryMissing(path, file));
                }
                cfg.set(path, istl.getStr());
                added++;
            }
        }
        // getKeys(true) also lists the parent sections of nested keys, which are skipped. With
        // "a.b" known, an extra "a.c" counts as one unrecognized key.
        for (String key : cfg.getKeys(true)) {
            if (!known.contains(key) && !(cfg.get(key) instanceof ConfigurationSection)) {
                wrong++;
            }
        }
        if (wrong > 0) {
            send(sender, provider.cfg_unrecognizedKeys(wrong, file));
        }

        // The file is saved whenever entries were added, even if it also held wrong ones, and
        // unknown keys are kept in it.
        if (added > 0) {
            try {
                cfg.save(f);
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not save " + f, e);
                send(sender, provider.cfg_errorSaving());
                return false;
            }
            send(sender, provider.cfg_addedMissing(added, file));
        }
        // Even after a successful save, malformed or unknown entries make the result false.
        return wrong == 0;
    }

    /**
     * Writes every holder's current string, under the header, to a new file.
     */
    public void saveStrings(String file, CommandSender sender, ExistAction existAction) {
        final File f = new File(plugin.getDataFolder(), file);
        // An existing file is never overwritten.
        if (f.exists()) {
            send(sender, provider.cfg_saveFileExists(file));
            return;
        }
        final YamlConfiguration cfg = newConfig();
        // The header may be null.
        cfg.options().header(header);
        for (IStringToLoad istl : strings(sender)) {
            if (istl.getStr() == null) {
                send(sender, provider.cfg_istlStrIsNull(istl.getCfg()));
            } else {
                cfg.set(istl.getCfg(), istl.getStr());
            }
        }
        try {
            cfg.save(f);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save " + f, e);
            send(sender, provider.cfg_errorSaving());
        }
    }

    private YamlConfiguration newConfig() {
        final YamlConfiguration cfg = new YamlConfiguration();
        cfg.options().pathSeparator(pathSeparator);
        return cfg;
    }

    /** The holders of every subscriber, batch by batch, leaving out those without a holder or key. */
    private List<IStringToLoad> strings(CommandSender sender) {
        final List<IStringToLoad> out = new ArrayList<IStringToLoad>();
        for (ISubscriber subscriber : subscribers) {
            IStringToLoad[] batch;
            for (int i = 0; (batch = subscriber.getStringToLoadArray(i)) != null; i++) {
                for (IStringToLoad istl : batch) {
                    if (istl == null) {
                        send(sender, provider.cfg_istlIsNull());
                    } else if (istl.getCfg() == null) {
                        send(sender, provider.cfg_istlCfgIsNull());
                    } else {
                        out.add(istl);
                    }
                }
            }
        }
        return out;
    }

    /**
     * A provider can silence any message by returning null.
     */
    private static void send(CommandSender sender, String message) {
        if (message != null) {
            sender.sendMessage(message);
        }
    }
}
