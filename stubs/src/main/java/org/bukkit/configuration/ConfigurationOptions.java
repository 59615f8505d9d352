/*
 * Stand-in for the Bukkit configuration API (part of the stand-in server in stubs/): the options of a
 * Configuration. copyDefaults(true) makes the defaults count as part of the configuration for
 * getKeys, isSet and saving.
 */
package org.bukkit.configuration;

public class ConfigurationOptions {
    private boolean copyDefaults = false;
    private char pathSeparator = '.';

    protected ConfigurationOptions() {
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    public ConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }

    /** The character that joins the key parts of a path. */
    public char pathSeparator() {
        return pathSeparator;
    }

    public ConfigurationOptions pathSeparator(char value) {
        pathSeparator = value;
        return this;
    }
}
