// Stands in for the Hytale server API: a codec that reads one value from its text form.
package com.hypixel.hytale.codec;

public interface Codec<T> {
    Codec<String> STRING = raw -> raw;

    T decode(String raw);
}
