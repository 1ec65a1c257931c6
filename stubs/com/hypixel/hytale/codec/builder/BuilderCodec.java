// Stands in for the Hytale server API: builds an object from keyed values (event data, configs).
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class BuilderCodec<T> {
    private final Supplier<T> factory;
    private final BuilderCodec<? super T> parent;
    private final List<Field<T, ?>> fields;

    private BuilderCodec(Supplier<T> factory, BuilderCodec<? super T> parent, List<Field<T, ?>> fields) {
        this.factory = factory;
        this.parent = parent;
        this.fields = fields;
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> factory) {
        return new Builder<>(factory, null);
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> factory, BuilderCodec<? super T> parent) {
        return new Builder<>(factory, parent);
    }

    /** Creates a new object and sets each field whose key is present. */
    public T decode(Map<String, String> values) {
        T out = factory.get();
        decodeInto(out, values);
        return out;
    }

    private void decodeInto(T target, Map<String, String> values) {
        if (parent != null) parent.decodeInto(target, values);
        for (Field<T, ?> f : fields) f.read(target, values);
    }

    private record Field<T, F>(KeyedCodec<F> codec, BiConsumer<T, F> setter) {
        void read(T target, Map<String, String> values) {
            String raw = values.get(codec.getKey());
            if (raw != null) setter.accept(target, codec.decode(raw));
        }
    }

    public static final class Builder<T> {
        private final Supplier<T> factory;
        private final BuilderCodec<? super T> parent;
        private final List<Field<T, ?>> fields = new ArrayList<>();

        private Builder(Supplier<T> factory, BuilderCodec<? super T> parent) {
            this.factory = factory;
            this.parent = parent;
        }

        public <F> FieldBuilder<T, F> append(KeyedCodec<F> codec, BiConsumer<T, F> setter, Function<T, F> getter) {
            return new FieldBuilder<>(this, new Field<>(codec, setter));
        }

        public BuilderCodec<T> build() {
            return new BuilderCodec<>(factory, parent, List.copyOf(fields));
        }
    }

    public static final class FieldBuilder<T, F> {
        private final Builder<T> owner;
        private final Field<T, F> field;

        private FieldBuilder(Builder<T> owner, Field<T, F> field) {
            this.owner = owner;
            this.field = field;
        }

        public Builder<T> add() {
            owner.fields.add(field);
            return owner;
        }
    }
}
