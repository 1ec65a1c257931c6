// Stands in for the Hytale server API: an entity store, each entity holding components by type.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Store<ECS> implements ComponentAccessor<ECS> {
    private final ECS externalData;
    private final Map<Ref<ECS>, Map<ComponentType<ECS, ?>, Object>> entities = new LinkedHashMap<>();

    public Store(ECS externalData) {
        this.externalData = externalData;
    }

    @Override
    public ECS getExternalData() {
        return externalData;
    }

    public Ref<ECS> addEntity() {
        Ref<ECS> ref = new Ref<>(this);
        entities.put(ref, new LinkedHashMap<>());
        return ref;
    }

    boolean contains(Ref<ECS> ref) {
        return entities.containsKey(ref);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        Map<ComponentType<ECS, ?>, Object> components = entities.get(ref);
        return components == null ? null : (T) components.get(type);
    }

    public <T> void addComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) {
        Map<ComponentType<ECS, ?>, Object> components = entities.get(ref);
        if (components == null) throw new IllegalStateException("Invalid entity reference");
        components.put(type, component);
    }

    @SuppressWarnings("unchecked")
    public <T> T removeComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        Map<ComponentType<ECS, ?>, Object> components = entities.get(ref);
        return components == null ? null : (T) components.remove(type);
    }

    /** The entities that match the query, in the order they were added. */
    public List<Ref<ECS>> getEntities(Query<ECS> query) {
        List<Ref<ECS>> out = new ArrayList<>();
        entities.forEach((ref, components) -> {
            if (query.test(components.keySet())) out.add(ref);
        });
        return out;
    }
}
