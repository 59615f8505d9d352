/*
 * Wraps an arbitrary object as Bukkit metadata owned by a plugin, and finds or lazily creates that
 * object on a metadatable target. getData scans the values stored under a key, newest first, for a
 * FinalMetadata holding non-null data. When none is found, it builds a new payload from the
 * class's no-argument constructor and attaches it under the same key.
 */
package nu.brivotra.obsidian.aztb.bukkit;

import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.metadata.Metadatable;
import org.bukkit.plugin.Plugin;

public final class FinalMetadata<E> implements MetadataValue {

    /**
     * Held weakly, so getOwningPlugin can return null once the plugin object is no longer strongly
     * reachable elsewhere.
     */
    private final WeakReference<Plugin> owningPlugin;

    private final E data;

    /**
     * Only the plugin is checked; a null payload is accepted and later reads as "no data" in
     * lookups.
     */
    public FinalMetadata(Plugin owningPlugin, E data) {
        Validate.notNull(owningPlugin, "owningPlugin cannot be null");

        this.owningPlugin = new WeakReference<Plugin>(owningPlugin);
        this.data = data;
    }

    public E getData() {
        return data;
    }

    /**
     * The boolean and numeric views are fixed defaults; the payload is reachable only through
     * getData.
     */
    @Override
    public boolean asBoolean() {
        return false;
    }

    @Override
    public byte asByte() {
        return 0;
    }

    @Override
    public double asDouble() {
        return 0;
    }

    @Override
    public float asFloat() {
        return 0;
    }

    @Override
    public int asInt() {
        return 0;
    }

    @Override
    public long asLong() {
        return 0;
    }

    @Override
    public short asShort() {
        return 0;
    }

    /**
     * toString is not overridden, so this gives Object's class-and-hash text, not the payload.
     */
    @Override
    public String asString() {
        return this.toString();
    }

    @Override
    public Plugin getOwningPlugin() {
        return this.owningPlugin.get();
    }

    @Override
    public void invalidate() {
    }

    /**
     * Returns the wrapper rather than the payload, so callers must cast it and call getData.
     */
    @Override
    public Object value() {
        return this;
    }

    /**
     * Returns null when the target or key is null; with a null plugin or class it still returns
     * existing data but cannot create any.
     */
    public static <F> F getData(Metadatable metadatable, String metaKey, Plugin plugin, Class<F> dataClass) {
        if (metadatable == null || metaKey == null) {
            return null;
        }

        List<MetadataValue> dlist = metadatable.getMetadata(metaKey);

        // If there aren't any, add one
        if (dlist.size() == 0) {
            return getDataCreator(metadatable, metaKey, plugin, dataClass);
        }
        // If there's only one, make sure we can get some data back
        else if (dlist.size() == 1) {
            F data = getDataHelper(dlist.get(0));
            if (data == null)
                return getDataCreator(metadatable, metaKey, plugin, dataClass);
            return data;
        }

        // Loop through the list backwards so that we can go ahead and reuse
        // created metadata.
        for (int i = dlist.size() - 1; i >= 0; i--) {
            // For example, with three values where only index 0 is a usable FinalMetadata, indexes
            // 2 and 1 give null and index 0's data is returned.
            F data = getDataHelper(dlist.get(i));
            if (data != null) {
                return data;
            }
        }

        // If we got out of the loop, there weren't any usable entries
        return getDataCreator(metadatable, metaKey, plugin, dataClass);
    }

    /**
     * A value that is not a FinalMetadata fails the cast and gives null, the same result as a
     * wrapper holding null.
     */
    private static <F> F getDataHelper(MetadataValue metadataValue) {
        try {
            @SuppressWarnings("unchecked")
            FinalMetadata<F> fm = (FinalMetadata<F>) metadataValue;
            return fm.getData();
        } catch (Exception e) {
            // It didn't work, so no data
            return null;
        }
    }

    private static <F> F getDataCreator(Metadatable metadatable, String metaKey, Plugin plugin, Class<F> dataClass) {
        FinalMetadata<F> fm;

        if (dataClass == null || plugin == null) {
            return null;
        }

        try {
            // Class.newInstance needs an accessible no-argument constructor; any failure returns
            // null without storing anything.
            fm = new FinalMetadata<F>(plugin, dataClass.newInstance());
        } catch (Exception e) {
            return null;
        }

        // Storing under the key lets later lookups reuse this instance instead of creating
        // another.
        metadatable.setMetadata(metaKey, fm);
        return fm.getData();
    }
}
