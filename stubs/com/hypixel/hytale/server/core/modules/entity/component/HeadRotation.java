// Stands in for the Hytale server API: which way an entity's head faces.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class HeadRotation {
    private static final ComponentType<EntityStore, HeadRotation> TYPE = new ComponentType<>();

    private Rotation3f rotation = new Rotation3f(0f, 0f, 0f);

    public static ComponentType<EntityStore, HeadRotation> getComponentType() {
        return TYPE;
    }

    public Rotation3f getRotation() {
        return rotation;
    }

    public void setRotation(Rotation3f rotation) {
        this.rotation = rotation;
    }
}
