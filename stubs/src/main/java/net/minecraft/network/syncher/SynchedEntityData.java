// Stand-in for Minecraft's synched entity data: a working per-entity value store keyed by accessor.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();

    private final Entity owner;
    private final Object[] values;
    private final Map<Integer, EntityDataAccessor<?>> accessors;
    private boolean dirty;

    private SynchedEntityData(Entity owner, Object[] values, Map<Integer, EntityDataAccessor<?>> accessors) {
        this.owner = owner;
        this.values = values;
        this.accessors = accessors;
    }

    /** Ids count up along the class chain: a subclass continues after its superclass's ids. */
    public static <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> clazz, EntityDataSerializer<T> serializer) {
        synchronized (NEXT_ID) {
            int id;
            if (NEXT_ID.containsKey(clazz)) {
                id = NEXT_ID.get(clazz) + 1;
            } else {
                id = 0;
                Class<?> c = clazz;
                while (c != Object.class && c != null) {
                    c = c.getSuperclass();
                    if (NEXT_ID.containsKey(c)) {
                        id = NEXT_ID.get(c) + 1;
                        break;
                    }
                }
            }
            if (id > 254) throw new IllegalArgumentException("Data value id is too big: " + id);
            NEXT_ID.put(clazz, id);
            return serializer.createAccessor(id);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        int id = key.id();
        if (id < 0 || id >= values.length || !accessors.containsKey(id)) {
            throw new IllegalArgumentException("Data value id not defined: " + id + " in " + owner.getClass());
        }
        return (T) values[id];
    }

    public <T> void set(EntityDataAccessor<T> key, T value) { set(key, value, false); }

    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        T old = get(key);
        if (force || !java.util.Objects.equals(old, value)) {
            values[key.id()] = key.serializer().copy(value);
            dirty = true;
            owner.onSyncedDataUpdated(key);
        }
    }

    /** Takes each value of another entity's data (the server's), as the client takes the values sent to it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void assignValues(SynchedEntityData from) {
        for (EntityDataAccessor accessor : from.accessors.values()) {
            // Routing through set skips equal values, copies, marks the data dirty and notifies
            // only changed keys, while Minecraft's client assignment stores each received value
            // without marking it dirty and notifies every key.
            if (accessors.containsKey(accessor.id())) set(accessor, from.values[accessor.id()]);
        }
    }

    public boolean hasItem(EntityDataAccessor<?> key) { return accessors.containsKey(key.id()); }

    public boolean isDirty() { return dirty; }

    public static class Builder {
        private final Entity owner;
        private final Map<Integer, Object> values = new HashMap<>();
        private final Map<Integer, EntityDataAccessor<?>> accessors = new HashMap<>();

        public Builder(Entity owner) { this.owner = owner; }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (accessors.containsKey(key.id())) throw new IllegalArgumentException("Duplicate id value for " + key.id() + "!");
            accessors.put(key.id(), key);
            values.put(key.id(), key.serializer().copy(value));
            return this;
        }

        public SynchedEntityData build() {
            int size = 0;
            // Gaps in the ids are left null here, while Minecraft's build throws if any id below
            // the largest one was not defined.
            for (int id : accessors.keySet()) size = Math.max(size, id + 1);
            Object[] arr = new Object[size];
            for (Map.Entry<Integer, Object> e : values.entrySet()) arr[e.getKey()] = e.getValue();
            return new SynchedEntityData(owner, arr, accessors);
        }
    }
}
