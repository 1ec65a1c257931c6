// Stands in for the Hytale server API: the movement states of an entity.
package com.hypixel.hytale.server.core.entity.movement;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class MovementStatesComponent {
    private static final ComponentType<EntityStore, MovementStatesComponent> TYPE = new ComponentType<>();

    private final MovementStates states = new MovementStates();

    public static ComponentType<EntityStore, MovementStatesComponent> getComponentType() {
        return TYPE;
    }

    public MovementStates getMovementStates() {
        return states;
    }
}
