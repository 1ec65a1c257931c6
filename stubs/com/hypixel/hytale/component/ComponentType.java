// Stands in for the Hytale server API: the key of one kind of component; as a query, entities that have it.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.Set;

public final class ComponentType<ECS, T> implements Query<ECS> {
    @Override
    public boolean test(Set<ComponentType<ECS, ?>> present) {
        return present.contains(this);
    }
}
