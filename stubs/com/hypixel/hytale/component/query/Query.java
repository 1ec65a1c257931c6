// Stands in for the Hytale server API: which entities a system runs over.
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.ComponentType;

import java.util.Set;

public interface Query<ECS> {
    boolean test(Set<ComponentType<ECS, ?>> present);

    @SafeVarargs
    static <ECS> Query<ECS> and(Query<ECS>... queries) {
        return present -> {
            for (Query<ECS> q : queries) if (!q.test(present)) return false;
            return true;
        };
    }
}
