// Stands in for the Hytale server API: the player component, with its pages and inventory.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class Player {
    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>();

    private final PageManager pageManager = new PageManager();
    private final Inventory inventory = new Inventory();

    public static ComponentType<EntityStore, Player> getComponentType() {
        return TYPE;
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    public Inventory getInventory() {
        return inventory;
    }
}
