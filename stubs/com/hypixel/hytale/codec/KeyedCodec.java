// Stands in for the Hytale server API: a codec bound to the key its value is stored under.
package com.hypixel.hytale.codec;

public final class KeyedCodec<T> {
    private final String key;
    private final Codec<T> codec;

    public KeyedCodec(String key, Codec<T> codec) {
        this.key = key;
        this.codec = codec;
    }

    public String getKey() {
        return key;
    }

    public T decode(String raw) {
        return codec.decode(raw);
    }
}
