// Stand-in for the Bukkit API (stubs/): what a plugin.yml says: name, main class, version.
package org.bukkit.plugin;

import java.util.Map;

public class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(Map<String, Object> yaml) {
        this.yaml = yaml;
    }

    public String getName() {
        // A missing key reads as "null" here, while Bukkit refuses such a plugin.yml.
        return String.valueOf(yaml.get("name"));
    }

    public String getMain() {
        return String.valueOf(yaml.get("main"));
    }

    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    public String getFullName() {
        return getName() + " v" + getVersion();
    }
}
