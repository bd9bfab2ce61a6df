// Stand-in for FML's @EventBusSubscriber registration: each static @SubscribeEvent method goes on the mod bus for IModBusEvent events, else on the game bus.
package net.neoforged.fml.javafmlmod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.function.Consumer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class AutomaticEventSubscriber {
    private AutomaticEventSubscriber() {
    }

    /** Registers one @EventBusSubscriber class if it applies to this side and mod; returns whether it did. */
    public static boolean inject(Class<?> type, String modId, IEventBus modBus, Dist dist) {
        EventBusSubscriber ann = type.getAnnotation(EventBusSubscriber.class);
        if (ann == null) return false;
        if (!ann.modid().isEmpty() && !ann.modid().equals(modId)) return false;
        if (!Arrays.asList(ann.value()).contains(dist)) return false;
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent sub = method.getAnnotation(SubscribeEvent.class);
            if (sub == null) continue;
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                throw new IllegalArgumentException("Bad @SubscribeEvent method in @EventBusSubscriber class: " + method);
            }
            IEventBus bus = IModBusEvent.class.isAssignableFrom(method.getParameterTypes()[0]) ? modBus : NeoForge.EVENT_BUS;
            addListener(bus, sub, method);
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Event> void addListener(IEventBus bus, SubscribeEvent sub, Method method) {
        Class<T> eventType = (Class<T>) method.getParameterTypes()[0];
        method.setAccessible(true);
        Consumer<T> call = event -> {
            try {
                // The method is called by reflection, so a checked exception it throws reaches the
                // bus wrapped in a RuntimeException, whereas NeoForge's bus calls generated
                // listeners that pass such an exception on as it was thrown.
                method.invoke(null, event);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException re) throw re;
                if (cause instanceof Error err) throw err;
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        };
        bus.addListener(sub.priority(), sub.receiveCanceled(), eventType, call);
    }
}
