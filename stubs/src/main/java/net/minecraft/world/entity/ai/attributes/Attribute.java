// Stand-in for Minecraft's attribute: description id, default value, sanitising hook.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String descriptionId;
    private final double defaultValue;
    private boolean syncable;

    protected Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    public double getDefaultValue() { return defaultValue; }

    public String getDescriptionId() { return descriptionId; }

    public double sanitizeValue(double value) { return value; }

    /**
     * Stores the flag, but nothing here reads it back, unlike Minecraft's isClientSyncable.
     */
    public Attribute setSyncable(boolean syncable) {
        this.syncable = syncable;
        return this;
    }

    @Override
    public String toString() { return descriptionId; }
}
