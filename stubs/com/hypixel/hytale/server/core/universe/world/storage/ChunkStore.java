// Stands in for the Hytale server API: a world's chunk store; one block section holds the whole world.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;

public final class ChunkStore {
    private final Store<ChunkStore> store = new Store<>(this);
    private final Ref<ChunkStore> section = store.addEntity();

    public ChunkStore() {
        store.addComponent(section, BlockSection.getComponentType(), new BlockSection());
    }

    public Store<ChunkStore> getStore() {
        return store;
    }

    public Ref<ChunkStore> getChunkSectionReferenceAtBlock(int x, int y, int z) {
        return section;
    }
}
