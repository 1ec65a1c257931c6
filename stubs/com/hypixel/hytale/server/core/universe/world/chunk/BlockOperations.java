// Stands in for the Hytale server API: sets a block in a chunk section and reports it.
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public final class BlockOperations {
    private BlockOperations() {}

    /**
     * This stub drops rotation, filler and settings, which the server applies to the block.
     */
    public static void setBlock(ChunkStore chunkStore, Ref<ChunkStore> sectionRef, int x, int y, int z,
                                int index, BlockType type, int rotation, int filler, int settings) {
        chunkStore.getStore().getComponent(sectionRef, BlockSection.getComponentType()).set(x, y, z, index);
        System.out.println("[block] " + x + " " + y + " " + z + " = " + type.getId());
    }
}
