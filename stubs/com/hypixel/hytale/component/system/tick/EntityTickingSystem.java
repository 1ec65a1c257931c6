// Stands in for the Hytale server API: a system ticked once per matching entity every game tick.
package com.hypixel.hytale.component.system.tick;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.ISystem;

public abstract class EntityTickingSystem<ECS> implements ISystem<ECS> {
    public abstract void tick(float dt, int index, ArchetypeChunk<ECS> chunk, Store<ECS> store, CommandBuffer<ECS> commandBuffer);

    /** Runs one tick over every entity that matches the query. */
    public final void tickAll(float dt, Store<ECS> store) {
        ArchetypeChunk<ECS> chunk = new ArchetypeChunk<>(store, store.getEntities(getQuery()));
        CommandBuffer<ECS> buffer = new CommandBuffer<>(store);
        for (int i = 0; i < chunk.size(); i++) tick(dt, i, chunk, store, buffer);
    }
}
