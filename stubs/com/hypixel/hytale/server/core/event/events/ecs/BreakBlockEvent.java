// Stands in for the Hytale server API: raised by the entity that breaks a block.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.math.vector.Vector3i;

public final class BreakBlockEvent extends CancellableEcsEvent {
    private final Vector3i targetBlock;

    public BreakBlockEvent(Vector3i targetBlock) {
        this.targetBlock = targetBlock;
    }

    public Vector3i getTargetBlock() {
        return targetBlock;
    }
}
