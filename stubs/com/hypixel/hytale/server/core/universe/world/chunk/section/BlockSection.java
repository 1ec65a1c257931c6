// Stands in for the Hytale server API: block type indexes by position; unset positions are Empty (0).
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.HashMap;
import java.util.Map;

public final class BlockSection {
    private static final ComponentType<ChunkStore, BlockSection> TYPE = new ComponentType<>();

    private record Pos(int x, int y, int z) {}

    private final Map<Pos, Integer> blocks = new HashMap<>();

    public static ComponentType<ChunkStore, BlockSection> getComponentType() {
        return TYPE;
    }

    public int get(int x, int y, int z) {
        return blocks.getOrDefault(new Pos(x, y, z), 0);
    }

    public void set(int x, int y, int z, int index) {
        if (index == 0) blocks.remove(new Pos(x, y, z));
        else blocks.put(new Pos(x, y, z), index);
    }
}
