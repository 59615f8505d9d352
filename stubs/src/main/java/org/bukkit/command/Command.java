// Stand-in for the Bukkit API (stubs/): a command a plugin declares in its plugin.yml.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public class Command {
    private final String name;
    private String usage = "";
    private List<String> aliases = new ArrayList<String>();

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getUsage() {
        return usage;
    }

    public Command setUsage(String usage) {
        this.usage = usage == null ? "" : usage;
        return this;
    }

    public Command setAliases(List<String> aliases) {
        this.aliases = aliases == null ? new ArrayList<String>() : aliases;
        return this;
    }

    /** Whether the name or an alias is this label, ignoring case. */
    public boolean isLabel(String label) {
        if (name.equalsIgnoreCase(label)) {
            return true;
        }
        for (String alias : aliases) {
            if (alias.equalsIgnoreCase(label)) {
                return true;
            }
        }
        return false;
    }
}
