// Stand-in for one client option: a key and a stored value.
package net.minecraft.client;

public class OptionInstance<T> {
    private final String key;
    private T value;

    public OptionInstance(String key, T initial) {
        this.key = key;
        this.value = initial;
    }

    public String getKey() { return key; }
    public T get() { return value; }

    public void set(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
