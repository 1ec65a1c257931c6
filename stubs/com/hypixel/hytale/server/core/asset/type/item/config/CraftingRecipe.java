// Stands in for the Hytale server API: a crafting recipe, known by its id.
package com.hypixel.hytale.server.core.asset.type.item.config;

public final class CraftingRecipe {
    private final String id;

    public CraftingRecipe(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
