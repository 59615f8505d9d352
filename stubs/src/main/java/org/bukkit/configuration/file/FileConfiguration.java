/*
 * Stand-in for the Bukkit configuration API (part of the stand-in server in stubs/): a configuration
 * that is saved to and loaded from text files (UTF-8). The text format is left to subclasses
 * (YamlConfiguration).
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.InvalidConfigurationException;

public abstract class FileConfiguration extends Configuration {

    public FileConfiguration() {
        super();
    }

    @Override
    protected FileConfigurationOptions createOptions() {
        return new FileConfigurationOptions();
    }

    @Override
    public FileConfigurationOptions options() {
        return (FileConfigurationOptions) super.options();
    }

    /** Writes saveToString() to file, creating its parent folders. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.write(file.toPath(), saveToString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Replaces the values with the file's contents (the defaults stay). A missing file throws
     * FileNotFoundException; bad contents throw InvalidConfigurationException and change nothing.
     */
    public void load(File file) throws IOException, InvalidConfigurationException {
        String text;
        try (InputStream in = new FileInputStream(file)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        loadFromString(text);
    }

    public abstract String saveToString();

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
