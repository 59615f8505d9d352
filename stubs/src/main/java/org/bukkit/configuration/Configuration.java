/*
 * Stand-in for the Bukkit configuration API (part of the stand-in server in stubs/): the root
 * section of a configuration, with its defaults (another Configuration, made on the first
 * addDefault) and its options.
 */
package org.bukkit.configuration;

public class Configuration extends ConfigurationSection {
    private Configuration defaults;
    private ConfigurationOptions options;

    public Configuration() {
        super();
    }

    /** Options object made on first use; file configurations hand out a richer kind. */
    protected ConfigurationOptions createOptions() {
        return new ConfigurationOptions();
    }

    public ConfigurationOptions options() {
        if (options == null) options = createOptions();
        return options;
    }

    /** The defaults, or null when none were added. */
    public Configuration getDefaults() {
        return defaults;
    }

    private Configuration defaultsToFill() {
        if (defaults == null) defaults = new Configuration();
        return defaults;
    }

    /** Sets path in the defaults (a section value is copied). */
    public void addDefault(String path, Object value) {
        defaultsToFill().set(path, value);
    }

    /**
     * Merges the values of other (and its defaults, when its copyDefaults is on) into the
     * defaults, deep-copied.
     */
    public void addDefaults(Configuration other) {
        Configuration target = defaultsToFill();
        if (other.options().copyDefaults() && other.getDefaults() != null) {
            other.getDefaults().copyInto(target);
        }
        other.copyInto(target);
    }
}
