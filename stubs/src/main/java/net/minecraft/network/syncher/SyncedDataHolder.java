// Stand-in for Minecraft's owner of synched data, told when a value changes.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> key);
}
