// Stands in for the Hytale server API: the assets of one type by index and id, read from assets.txt.
package com.hypixel.hytale.assetstore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public final class AssetMap<T> {
    private final Map<Integer, T> byIndex = new HashMap<>();
    private final Map<String, Integer> indexById = new LinkedHashMap<>();

    /** Loads the ids listed under [section]; an id's index is its place among all listed ids. */
    public AssetMap(String section, Function<String, T> factory) {
        try (InputStream in = AssetMap.class.getResourceAsStream("/assets.txt")) {
            if (in == null) throw new IllegalStateException("assets.txt is not on the classpath");
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String current = null;
            int index = 0;
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.startsWith("[")) {
                    current = line.substring(1, line.length() - 1);
                    continue;
                }
                if (section.equals(current)) {
                    byIndex.put(index, factory.apply(line));
                    indexById.put(line, index);
                }
                index++;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public T getAsset(int index) {
        return byIndex.get(index);
    }

    public T getAsset(String id) {
        Integer index = indexById.get(id);
        return index == null ? null : byIndex.get(index);
    }

    /** The index of id, or 0 when it is not known. */
    public int getIndex(String id) {
        return indexById.getOrDefault(id, 0);
    }
}
