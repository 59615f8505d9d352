/*
 * Stand-in for the Bukkit configuration API (part of the stand-in server in stubs/): a file
 * configuration in YAML, read and written by snakeyaml (block style, indent 2). Nested maps become
 * sections; numbers stay as snakeyaml gives them (Integer, Long, Double).
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    public YamlConfiguration() {
        super();
    }

    private static Yaml yaml() {
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        LoaderOptions loader = new LoaderOptions();
        // Plain snakeyaml types only: Bukkit's own constructor also turns maps keyed "==" into
        // serialized objects, which this one leaves as maps.
        return new Yaml(new SafeConstructor(loader), new Representer(dumper), dumper, loader);
    }

    /**
     * The header as '# ' lines and a blank line, then the values as YAML ("" when there are none);
     * with copyDefaults on, default values missing from the configuration are written too.
     */
    @Override
    public String saveToString() {
        StringBuilder out = new StringBuilder();
        String header = options().header();
        if (header != null && !header.isEmpty()) {
            for (String line : header.split("\r?\n")) {
                out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            }
            out.append('\n');
        }
        Map<String, Object> values = toMap(options().copyDefaults());
        if (!values.isEmpty()) out.append(yaml().dump(values));
        return out.toString();
    }

    /**
     * Replaces the values with the parsed text (the defaults stay). Leading '#' lines become the
     * header. Bad YAML or a top level that is not a map throws and leaves the values unchanged.
     */
    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object data;
        try {
            data = yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        if (data != null && !(data instanceof Map)) {
            throw new InvalidConfigurationException("Top level of the YAML is not a map");
        }
        clear();
        if (data != null) fill((Map<?, ?>) data);
        String header = parseHeader(contents);
        if (!header.isEmpty()) options().header(header);
    }

    private static String parseHeader(String contents) {
        StringBuilder header = new StringBuilder();
        for (String line : contents.split("\r?\n")) {
            if (!line.startsWith("#")) break;
            String text = line.substring(1);
            if (text.startsWith(" ")) text = text.substring(1);
            if (header.length() > 0) header.append('\n');
            header.append(text);
        }
        return header.toString();
    }

    /**
     * A configuration with the file's contents; empty when the file is missing, and empty with a
     * line on standard error when it cannot be read or is not valid.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException e) {
            // missing file: empty configuration
        } catch (IOException | InvalidConfigurationException e) {
            // Goes to standard error, not the transcript; Bukkit logs this at SEVERE through its
            // logger, with the exception.
            System.err.println("Cannot load " + file + ": " + String.valueOf(e.getMessage()).split("\\R", 2)[0]);
        }
        return config;
    }
}
