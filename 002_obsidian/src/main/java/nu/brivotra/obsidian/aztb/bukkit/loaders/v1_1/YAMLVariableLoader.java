package nu.brivotra.obsidian.aztb.bukkit.loaders.v1_1;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads config values into variables that know their own key and default. A key that is missing,
 * or holds a value of another type, counts as missing.
 */
public final class YAMLVariableLoader {

    /**
     * getName is the config key. getBool supplies the default that is written back when the key is
     * missing.
     */
    public interface YAMLBool {
        public String getName();

        public boolean getBool();

        public void setValue(boolean value);
    }

    public interface YAMLInt {
        public String getName();

        public int getInt();

        public void setValue(int value);
    }

    public interface YAMLString {
        public String getName();

        public String getString();

        public void setValue(String value);
    }

    private YAMLVariableLoader() {
    }

    /**
     * Reads each present key into its variable. Returns the missing ones, or null when none are
     * missing; their defaults are written into the config unless probeOnly is true.
     */
    public static List<YAMLBool> load(YamlConfiguration config, boolean probeOnly, YAMLBool... variables) {
        // The list is made only on the first miss, so callers have to test for null rather than
        // for an empty list.
        List<YAMLBool> missing = null;
        for (YAMLBool v : variables) {
            // A value of another type, such as the quoted string 'true', counts as missing. Unless
            // probeOnly is set, it is overwritten with the default.
            if (config.isBoolean(v.getName())) {
                v.setValue(config.getBoolean(v.getName()));
            } else {
                if (missing == null) {
                    missing = new ArrayList<YAMLBool>();
                }
                missing.add(v);
                if (!probeOnly) {
                    config.set(v.getName(), v.getBool());
                }
            }
        }
        return missing;
    }

    public static List<YAMLInt> load(YamlConfiguration config, boolean probeOnly, YAMLInt... variables) {
        List<YAMLInt> missing = null;
        for (YAMLInt v : variables) {
            // A decimal such as 2.5, or a number in quotes, is not an int. It counts as missing
            // and is overwritten unless probeOnly is set.
            if (config.isInt(v.getName())) {
                v.setValue(config.getInt(v.getName()));
            } else {
                if (missing == null) {
                    missing = new ArrayList<YAMLInt>();
                }
                missing.add(v);
                if (!probeOnly) {
                    config.set(v.getName(), v.getInt());
                }
            }
        }
        return missing;
    }

    /**
     * A number or boolean at a string's key is read as its text.
     */
    public static List<YAMLString> load(YamlConfiguration config, boolean probeOnly, YAMLString... variables) {
        List<YAMLString> missing = null;
        for (YAMLString v : variables) {
            // Only a key that is absent or holds null counts as missing here, since any other
            // value comes back as text.
            final String value = config.getString(v.getName());
            if (value != null) {
                v.setValue(value);
            } else {
                if (missing == null) {
                    missing = new ArrayList<YAMLString>();
                }
                missing.add(v);
                if (!probeOnly) {
                    config.set(v.getName(), v.getString());
                }
            }
        }
        return missing;
    }
}
