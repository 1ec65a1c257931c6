// Stands in for the Hytale server API: a set of component types; the empty one matches every entity.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.Set;

public final class Archetype<ECS> implements Query<ECS> {
    private Archetype() {}

    public static <ECS> Archetype<ECS> empty() {
        return new Archetype<>();
    }

    @Override
    public boolean test(Set<ComponentType<ECS, ?>> present) {
        return true;
    }
}
