// Stands in for the Hytale server API: a pending teleport; the host moves the entity and removes it.
package com.hypixel.hytale.server.core.modules.entity.teleport;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class Teleport {
    private static final ComponentType<EntityStore, Teleport> TYPE = new ComponentType<>();

    private final Transform target;

    private Teleport(Transform target) {
        this.target = target;
    }

    public static ComponentType<EntityStore, Teleport> getComponentType() {
        return TYPE;
    }

    public static Teleport createForPlayer(World world, Transform target) {
        return new Teleport(target);
    }

    public Transform getTarget() {
        return target;
    }
}
