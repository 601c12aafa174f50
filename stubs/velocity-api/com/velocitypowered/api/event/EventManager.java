// Stand-in for Velocity's API (not on Maven Central).
package com.velocitypowered.api.event;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventManager {

    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    public void register(Object plugin, Object listener) {
        listeners.add(listener);
    }

    /**
     * Handlers run synchronously on the caller's thread before the future returns; Velocity fires
     * events asynchronously.
     */
    public <E> CompletableFuture<E> fire(E event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        return CompletableFuture.failedFuture(e);
                    }
                }
            }
        }
        return CompletableFuture.completedFuture(event);
    }
}
