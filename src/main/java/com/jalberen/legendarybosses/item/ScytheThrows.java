package com.jalberen.legendarybosses.item;

import com.jalberen.legendarybosses.entity.ThrownScythe;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Ticks every thrown scythe on the server until it reports it is done. */
@EventBusSubscriber(modid = "legendarybosses")
public final class ScytheThrows {

    /**
     * Shared static list, touched only from server-side calls. An entry stays until its tick()
     * returns true or the server stops.
     */
    private static final List<ThrownScythe> ACTIVE = new ArrayList<>();

    private ScytheThrows() {
    }

    /** Begin simulating a freshly launched scythe. */
    public static void track(ThrownScythe scythe) {
        ACTIVE.add(scythe);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        // Drops every scythe whose tick reports it is done.
        ACTIVE.removeIf(ThrownScythe::tick);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Any scythe still in flight must not outlive its server.
        ACTIVE.forEach(ThrownScythe::discard);
        // Clearing keeps finished-session scythes from carrying over into the next server in the
        // same process.
        ACTIVE.clear();
    }
}
