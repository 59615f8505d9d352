// Stand-in for the Bukkit API (stubs/): a named permission with its default and its children.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

public class Permission {
    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;
    private final String name;
    private final String description;
    private final PermissionDefault defaultValue;
    private final Map<String, Boolean> children;

    public Permission(String name, PermissionDefault defaultValue) {
        this(name, null, defaultValue);
    }

    public Permission(String name, String description, PermissionDefault defaultValue) {
        this(name, description, defaultValue, null);
    }

    public Permission(String name, String description, PermissionDefault defaultValue, Map<String, Boolean> children) {
        this.name = name;
        this.description = description == null ? "" : description;
        this.defaultValue = defaultValue == null ? DEFAULT_PERMISSION : defaultValue;
        // Keeps the caller's map itself, so later changes to it show here, whereas Bukkit copies
        // the entries into its own map.
        this.children = children == null ? new LinkedHashMap<String, Boolean>() : children;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** The child permissions, each given (true) or taken (false) with this one. */
    public Map<String, Boolean> getChildren() {
        return children;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }
}
