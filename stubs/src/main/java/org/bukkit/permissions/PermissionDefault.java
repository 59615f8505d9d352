// Stand-in for the Bukkit API (stubs/): who holds a permission that nobody set.
package org.bukkit.permissions;

public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    public boolean getValue(boolean op) {
        switch (this) {
        case TRUE:
            return true;
        case OP:
            return op;
        case NOT_OP:
            return !op;
        default:
            return false;
        }
    }

    /** Reads a plugin.yml default: true, false, op, not op; null when unknown. */
    public static PermissionDefault getByName(String name) {
        // Knows fewer spellings than Bukkit, which also takes admin and notoperator forms.
        switch (name.toLowerCase(java.util.Locale.ENGLISH).replaceAll("[^a-z!]", "")) {
        case "true":
            return TRUE;
        case "false":
            return FALSE;
        case "op":
        case "isop":
        case "operator":
            return OP;
        case "!op":
        case "notop":
            return NOT_OP;
        default:
            return null;
        }
    }
}
