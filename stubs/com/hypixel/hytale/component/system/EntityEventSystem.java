// Stands in for the Hytale server API: a system handed each event of its type raised by a matching entity.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;

import java.util.List;

public abstract class EntityEventSystem<ECS, E> implements ISystem<ECS> {
    private final Class<E> eventType;

    protected EntityEventSystem(Class<E> eventType) {
        this.eventType = eventType;
    }

    public abstract void handle(int index, ArchetypeChunk<ECS> chunk, Store<ECS> store, CommandBuffer<ECS> commandBuffer, E event);

    /** Hands the event to this system when it is of its type and the entity matches its query. */
    public final void dispatch(Store<ECS> store, Ref<ECS> entity, Object event) {
        if (!eventType.isInstance(event) || !store.getEntities(getQuery()).contains(entity)) return;
        handle(0, new ArchetypeChunk<>(store, List.of(entity)), store, new CommandBuffer<>(store), eventType.cast(event));
    }
}
