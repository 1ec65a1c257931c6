// Stands in for the Hytale server API: appends .ui files from the asset pack and sets their elements' properties.
package com.hypixel.hytale.server.core.ui.builder;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UICommandBuilder {
    private static final String UI_ROOT = "Common/UI/Custom/";
    private static final Pattern DECLARATION = Pattern.compile("\\b[A-Z]\\w*\\s+#(\\w+)\\s*\\{");

    private final Set<String> declared = new HashSet<>();
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** Loads the file from the classpath under Common/UI/Custom/; a missing file fails. */
    public void append(String file) {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(UI_ROOT + file)) {
            if (in == null) throw new IllegalStateException("UI file not found: " + UI_ROOT + file);
            Matcher m = DECLARATION.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (m.find()) declared.add(m.group(1));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void set(String selector, String value) {
        values.put(checked(selector), value);
    }

    public void set(String selector, boolean value) {
        values.put(checked(selector), value);
    }

    private String checked(String selector) {
        int dot = selector.indexOf('.');
        String id = selector.substring(1, dot < 0 ? selector.length() : dot);
        if (!selector.startsWith("#") || !declared.contains(id)) {
            throw new IllegalArgumentException("No element " + selector + " in the appended UI");
        }
        return selector;
    }

    public boolean isDeclared(String id) {
        return declared.contains(id);
    }

    /** The properties set, by "#Id.Property". */
    public Map<String, Object> getValues() {
        return values;
    }
}
