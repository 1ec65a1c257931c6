// Stands in for the Hytale server API: a world, its stores, and the tasks run on its next tick.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class World {
    private final String name;
    private final EntityStore entityStore = new EntityStore(this);
    private final ChunkStore chunkStore = new ChunkStore();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }

    public ChunkStore getChunkStore() {
        return chunkStore;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the tasks given before this call; those they give run on the next tick. */
    public void runTasks() {
        for (int n = tasks.size(); n > 0; n--) tasks.poll().run();
    }
}
