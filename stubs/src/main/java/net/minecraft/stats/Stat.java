// Stand-in for Minecraft's statistic: one value of a statistic type.
package net.minecraft.stats;

public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public StatType<T> getType() { return type; }
    public T getValue() { return value; }

    @Override
    public String toString() { return type.getName() + ":" + value; }
}
