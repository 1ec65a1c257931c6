// Stands in for the Hytale server API: a system registered on an entity store.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.query.Query;

public interface ISystem<ECS> {
    Query<ECS> getQuery();
}
