/*
 * Stand-in for the Bukkit configuration API (part of the stand-in server in stubs/): the options of a
 * file configuration, adding the header written as '# ' comment lines at the top of the saved text.
 */
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationOptions;

public class FileConfigurationOptions extends ConfigurationOptions {
    /**
     * No copyHeader option here; Bukkit's file options have one, on by default.
     */
    private String header;

    protected FileConfigurationOptions() {
    }

    @Override
    public FileConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }

    public String header() {
        return header;
    }

    public FileConfigurationOptions header(String value) {
        header = value;
        return this;
    }
}
