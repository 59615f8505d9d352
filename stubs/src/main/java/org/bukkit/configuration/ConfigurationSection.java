/*
 * Stand-in for the Bukkit configuration API (part of the stand-in server in stubs/): one section of a
 * configuration, a tree of LinkedHashMaps whose paths are key parts joined by the root's
 * options().pathSeparator() ('.' unless set). The root section
 * is the Configuration itself, which also holds the defaults and the options.
 *
 * Defaults: get, contains and the typed getters always fall back to the value the root's defaults
 * hold at the same full path. With options().copyDefaults(true) the defaults also count as part of
 * the configuration for getKeys, isSet and saving; with it off, getKeys and isSet see only the
 * values set in this configuration itself.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<String, Object>();
    /** null only for the root, which is then this object (a Configuration). */
    private final Configuration root;
    /** full path from the root, "" for the root */
    private final String path;

    /** Root constructor, used by Configuration. */
    ConfigurationSection() {
        this.root = null;
        this.path = "";
    }

    private ConfigurationSection(ConfigurationSection parent, String key) {
        this.root = parent.root();
        this.path = parent.path.isEmpty() ? key : parent.path + parent.sep() + key;
    }

    private Configuration root() {
        return root == null ? (Configuration) this : root;
    }

    private String fullPath(String relative) {
        if (path.isEmpty()) return relative;
        if (relative.isEmpty()) return path;
        return path + sep() + relative;
    }

    private char sep() {
        return root().options().pathSeparator();
    }

    private String lastPart(String path) {
        return path.substring(path.lastIndexOf(sep()) + 1);
    }

    /** The section holding the last part of path; null if missing, unless create makes it. */
    private ConfigurationSection holder(String path, boolean create) {
        ConfigurationSection s = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf(sep(), start)) >= 0) {
            String key = path.substring(start, dot);
            Object v = s.map.get(key);
            if (!(v instanceof ConfigurationSection)) {
                if (!create) return null;
                v = new ConfigurationSection(s, key);
                s.map.put(key, v);
            }
            s = (ConfigurationSection) v;
            start = dot + 1;
        }
        return s;
    }

    /** The value the root's defaults hold at this section's path plus the given one, or null. */
    private Object defaultValue(String relative) {
        Configuration defaults = root().getDefaults();
        return defaults == null ? null : defaults.get(fullPath(relative));
    }

    // ---- tree helpers used by Configuration and the file classes ----

    /** Merges this section's own values, deep-copied, into target. */
    void copyInto(ConfigurationSection target) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object v = e.getValue();
            if (v instanceof ConfigurationSection) {
                Object existing = target.map.get(e.getKey());
                ConfigurationSection sub = existing instanceof ConfigurationSection
                        ? (ConfigurationSection) existing : new ConfigurationSection(target, e.getKey());
                target.map.put(e.getKey(), sub);
                ((ConfigurationSection) v).copyInto(sub);
            } else {
                target.map.put(e.getKey(), v);
            }
        }
    }

    /** Adds the entries of a map (nested maps become sections, null values are skipped). */
    protected void fill(Map<?, ?> values) {
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            Object v = e.getValue();
            if (v instanceof Map) {
                ConfigurationSection sub = new ConfigurationSection(this, key);
                sub.fill((Map<?, ?>) v);
                map.put(key, sub);
            } else if (v != null) {
                map.put(key, v);
            }
        }
    }

    /** Removes every value of this section (the defaults stay). */
    protected void clear() {
        map.clear();
    }

    /**
     * This section as nested LinkedHashMaps; with withDefaults, the default values come first and
     * the section's own values replace them.
     */
    protected Map<String, Object> toMap(boolean withDefaults) {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        if (withDefaults) {
            ConfigurationSection d = getDefaultSection();
            if (d != null) out.putAll(d.toMap(false));
        }
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object v = e.getValue();
            out.put(e.getKey(), v instanceof ConfigurationSection ? ((ConfigurationSection) v).toMap(withDefaults) : v);
        }
        return out;
    }

    // ---- keys and presence ----

    /** Keys in insertion order (defaults first when copyDefaults is on); deep gives full sub-paths. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<String>();
        if (root().options().copyDefaults()) {
            ConfigurationSection d = getDefaultSection();
            if (d != null) keys.addAll(d.getKeys(deep));
        }
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection) {
                for (String k : ((ConfigurationSection) e.getValue()).getKeys(true)) {
                    keys.add(e.getKey() + sep() + k);
                }
            }
        }
        return keys;
    }

    /** True when this configuration or its defaults hold a value at path. */
    public boolean contains(String path) {
        return get(path) != null;
    }

    /**
     * True when this configuration itself holds a value at path; with copyDefaults on, a default
     * counts too.
     */
    public boolean isSet(String path) {
        if (root().options().copyDefaults()) return contains(path);
        return get(path, null) != null;
    }

    // ---- raw access ----

    public Object get(String path) {
        return get(path, defaultValue(path));
    }

    /** The value set at path, or def (the configuration's defaults are not consulted). */
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        ConfigurationSection h = holder(path, false);
        Object v = h == null ? null : h.map.get(lastPart(path));
        return v == null ? def : v;
    }

    /** Sets path to value; null removes it. A Map or a section is stored as a (copied) section. */
    public void set(String path, Object value) {
        ConfigurationSection h = holder(path, value != null);
        if (h == null) return;
        String key = lastPart(path);
        if (value == null) {
            h.map.remove(key);
        } else if (value instanceof ConfigurationSection) {
            ConfigurationSection sub = new ConfigurationSection(h, key);
            ((ConfigurationSection) value).copyInto(sub);
            h.map.put(key, sub);
        } else if (value instanceof Map) {
            ConfigurationSection sub = new ConfigurationSection(h, key);
            sub.fill((Map<?, ?>) value);
            h.map.put(key, sub);
        } else {
            h.map.put(key, value);
        }
    }

    // ---- sections ----

    /**
     * The section at path. When only the defaults hold a section there, an empty section is made
     * at path in this configuration; its getDefaultSection() is the defaults' section.
     */
    public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path, null);
        if (v != null) return v instanceof ConfigurationSection ? (ConfigurationSection) v : null;
        if (!(defaultValue(path) instanceof ConfigurationSection)) return null;
        ConfigurationSection h = holder(path, true);
        String key = lastPart(path);
        ConfigurationSection sub = new ConfigurationSection(h, key);
        h.map.put(key, sub);
        return sub;
    }

    /** The section at the same path in the root's defaults, or null. */
    public ConfigurationSection getDefaultSection() {
        Configuration defaults = root().getDefaults();
        if (defaults == null) return null;
        Object v = path.isEmpty() ? defaults : defaults.get(path);
        return v instanceof ConfigurationSection ? (ConfigurationSection) v : null;
    }

    // ---- typed getters: the one-argument forms fall back to the default value, then 0/false/null ----

    private static String asString(Object v) {
        // A section counts as no string here, so getString falls back to def; Bukkit returns the
        // section's toString() instead.
        return (v == null || v instanceof ConfigurationSection) ? null : v.toString();
    }

    public String getString(String path) {
        return getString(path, asString(defaultValue(path)));
    }

    public String getString(String path, String def) {
        String s = asString(get(path, def));
        return s == null ? def : s;
    }

    public int getInt(String path) {
        Object d = defaultValue(path);
        return getInt(path, d instanceof Number ? ((Number) d).intValue() : 0);
    }

    public int getInt(String path, int def) {
        Object v = get(path, def);
        return v instanceof Number ? ((Number) v).intValue() : def;
    }

    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    public long getLong(String path) {
        Object d = defaultValue(path);
        return getLong(path, d instanceof Number ? ((Number) d).longValue() : 0L);
    }

    public long getLong(String path, long def) {
        Object v = get(path, def);
        return v instanceof Number ? ((Number) v).longValue() : def;
    }

    public double getDouble(String path) {
        Object d = defaultValue(path);
        return getDouble(path, d instanceof Number ? ((Number) d).doubleValue() : 0.0);
    }

    public double getDouble(String path, double def) {
        Object v = get(path, def);
        return v instanceof Number ? ((Number) v).doubleValue() : def;
    }

    /** True only for a Double: a whole number written without a decimal point is an Integer. */
    public boolean isDouble(String path) {
        return get(path) instanceof Double;
    }

    public boolean getBoolean(String path) {
        Object d = defaultValue(path);
        return getBoolean(path, d instanceof Boolean ? (Boolean) d : false);
    }

    public boolean getBoolean(String path, boolean def) {
        Object v = get(path, def);
        return v instanceof Boolean ? (Boolean) v : def;
    }

    public boolean isBoolean(String path) {
        return get(path) instanceof Boolean;
    }

    public List<?> getList(String path) {
        Object d = defaultValue(path);
        return getList(path, d instanceof List ? (List<?>) d : null);
    }

    public List<?> getList(String path, List<?> def) {
        Object v = get(path, def);
        return v instanceof List ? (List<?>) v : def;
    }

    /** The maps of the list; empty if no list. */
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<Map<?, ?>>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object o : list) {
            if (o instanceof Map) out.add((Map<?, ?>) o);
        }
        return out;
    }
}
