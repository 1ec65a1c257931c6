// Stands in for the Hytale server API: the player's open page; the console host prints it, types into it and clicks it.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

public final class PageManager {
    private InteractiveCustomUIPage<?> open;
    private final Map<String, String> fields = new HashMap<>();

    public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, InteractiveCustomUIPage<?> page) {
        open = page;
        fields.clear();
        page.manager = this;
        page.ref = ref;
        page.store = store;
        page.rebuild();
    }

    void close(InteractiveCustomUIPage<?> page) {
        if (open != page) return;
        open = null;
        System.out.println("[page] closed");
    }

    /** Fills a text field of the open page. */
    public void type(String selector, String text) {
        if (open == null) {
            System.out.println("[page] no page is open");
        } else if (!open.commands.isDeclared(selector.substring(1))) {
            System.out.println("[page] no element " + selector);
        } else {
            fields.put(selector, text);
            System.out.println("[page] " + selector + " = " + text);
        }
    }

    /** Sends the event data bound to an element, taking "@Key" values from the fields they name. */
    public void click(String selector) {
        if (open == null) {
            System.out.println("[page] no page is open");
            return;
        }
        EventData data = open.events.getBindings().get(selector);
        if (data == null) {
            System.out.println("[page] " + selector + " has no binding");
            return;
        }
        if (!shown(selector)) {
            System.out.println("[page] " + selector + " is disabled");
            return;
        }
        Map<String, String> values = new HashMap<>();
        data.getValues().forEach((key, value) -> values.put(key, key.startsWith("@")
                ? fields.getOrDefault(value.substring(0, value.lastIndexOf('.')), "") : value));
        open.handleEvent(values);
    }

    private boolean shown(String selector) {
        Map<String, Object> v = open.commands.getValues();
        return !Boolean.TRUE.equals(v.get(selector + ".Disabled")) && !Boolean.FALSE.equals(v.get(selector + ".Visible"));
    }

    void show(InteractiveCustomUIPage<?> page) {
        if (open != page) return;
        StringBuilder out = new StringBuilder("[page] " + page.getClass().getSimpleName());
        StringJoiner visible = new StringJoiner(" ");
        page.commands.getValues().forEach((key, value) -> {
            int dot = key.lastIndexOf('.');
            String property = key.substring(dot + 1);
            if (property.equals("Visible") && Boolean.TRUE.equals(value)) visible.add(key.substring(0, dot));
            if (value instanceof String) out.append("\n  ").append(key).append(" = ").append(value);
        });
        StringJoiner buttons = new StringJoiner(" ");
        for (String selector : page.events.getBindings().keySet()) if (shown(selector)) buttons.add(selector);
        System.out.println(out + "\n  visible: " + visible + "\n  buttons: " + buttons);
    }
}
