// Stands in for the Hytale server API: what an interaction runs on: the world, the acting entity, the block, the held item.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Vector3i;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class InteractionContext {
    private final World world;
    private final Ref<EntityStore> entity;
    private final CommandBuffer<EntityStore> commandBuffer;
    private final Vector3i blockPosition;
    private final ItemStack heldItem;

    public InteractionContext(World world, Ref<EntityStore> entity, CommandBuffer<EntityStore> commandBuffer,
                              Vector3i blockPosition, ItemStack heldItem) {
        this.world = world;
        this.entity = entity;
        this.commandBuffer = commandBuffer;
        this.blockPosition = blockPosition;
        this.heldItem = heldItem;
    }

    public World getWorld() {
        return world;
    }

    public Ref<EntityStore> getEntity() {
        return entity;
    }

    public CommandBuffer<EntityStore> getCommandBuffer() {
        return commandBuffer;
    }

    public Vector3i getBlockPosition() {
        return blockPosition;
    }

    public ItemStack getHeldItem() {
        return heldItem;
    }
}
