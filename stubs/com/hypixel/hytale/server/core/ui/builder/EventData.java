// Stands in for the Hytale server API: the values a UI event sends; "@Key" values name a field's "#Id.Value".
package com.hypixel.hytale.server.core.ui.builder;

import java.util.Map;

public final class EventData {
    private final Map<String, String> values;

    public EventData(Map<String, String> values) {
        this.values = Map.copyOf(values);
    }

    public Map<String, String> getValues() {
        return values;
    }
}
