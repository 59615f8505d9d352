// Stand-in server helper (stubs/): the metadata values of one Metadatable, one per plugin and key.
package org.bukkit.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class MetadataStore {
    private final Map<String, List<MetadataValue>> values = new HashMap<String, List<MetadataValue>>();

    public void set(String key, MetadataValue value) {
        List<MetadataValue> list = values.computeIfAbsent(key, k -> new ArrayList<MetadataValue>());
        list.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        list.add(value);
    }

    public List<MetadataValue> get(String key) {
        List<MetadataValue> list = values.get(key);
        return list == null ? new ArrayList<MetadataValue>() : new ArrayList<MetadataValue>(list);
    }

    public boolean has(String key) {
        List<MetadataValue> list = values.get(key);
        return list != null && !list.isEmpty();
    }

    public void remove(String key, Plugin owningPlugin) {
        List<MetadataValue> list = values.get(key);
        if (list != null) {
            list.removeIf(v -> v.getOwningPlugin() == owningPlugin);
        }
    }
}
