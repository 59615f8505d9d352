// Stand-in for the Bukkit API (stubs/): a metadata value that holds one fixed object.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue {
    private final Plugin owningPlugin;
    private final Object value;

    public FixedMetadataValue(Plugin owningPlugin, Object value) {
        this.owningPlugin = owningPlugin;
        this.value = value;
    }

    @Override
    public Object value() {
        return value;
    }

    private Number number() {
        // Any value that is not a Number reads as 0 here, whereas Bukkit converts through
        // NumberConversions, so a String "12" gives 12 there.
        return value instanceof Number ? (Number) value : 0;
    }

    @Override
    public int asInt() {
        return number().intValue();
    }

    @Override
    public float asFloat() {
        return number().floatValue();
    }

    @Override
    public double asDouble() {
        return number().doubleValue();
    }

    @Override
    public long asLong() {
        return number().longValue();
    }

    @Override
    public short asShort() {
        return number().shortValue();
    }

    @Override
    public byte asByte() {
        return number().byteValue();
    }

    @Override
    public boolean asBoolean() {
        return value instanceof Boolean ? (Boolean) value : value != null && asInt() != 0;
    }

    @Override
    public String asString() {
        return value == null ? "" : value.toString();
    }

    @Override
    public Plugin getOwningPlugin() {
        return owningPlugin;
    }

    @Override
    public void invalidate() {
    }
}
