// Stands in for the Hytale server API: binds UI elements to the event data they send.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;

import java.util.LinkedHashMap;
import java.util.Map;

public final class UIEventBuilder {
    private final Map<String, EventData> bindings = new LinkedHashMap<>();

    /**
     * This stub ignores the binding type and locksInterface, which the server sends to the client.
     */
    public void addEventBinding(CustomUIEventBindingType type, String selector, EventData data, boolean locksInterface) {
        bindings.put(selector, data);
    }

    public Map<String, EventData> getBindings() {
        return bindings;
    }
}
