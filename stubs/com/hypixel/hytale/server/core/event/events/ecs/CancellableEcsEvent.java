// Stands in for the Hytale server API: an entity event that a system may cancel.
package com.hypixel.hytale.server.core.event.events.ecs;

public abstract class CancellableEcsEvent {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
