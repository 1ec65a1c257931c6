// Stands in for the Hytale server API: the registry of codecs by type id (e.g. interaction types).
package com.hypixel.hytale.codec.lookup;

import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class CodecMapCodec<T> {
    private final Map<String, BuilderCodec<? extends T>> codecs = new LinkedHashMap<>();

    public void register(String id, Class<? extends T> type, BuilderCodec<? extends T> codec) {
        codecs.put(id, codec);
    }

    public Set<String> getIds() {
        return codecs.keySet();
    }

    /** Creates the object registered under id, with no configured values; null when none is. */
    public T create(String id) {
        BuilderCodec<? extends T> codec = codecs.get(id);
        return codec == null ? null : codec.decode(Map.of());
    }
}
