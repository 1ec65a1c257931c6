// Stands in for the Hytale server API: raised by the entity that crafts a recipe.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;

public abstract class CraftRecipeEvent extends CancellableEcsEvent {
    private final CraftingRecipe craftedRecipe;

    private CraftRecipeEvent(CraftingRecipe craftedRecipe) {
        this.craftedRecipe = craftedRecipe;
    }

    public CraftingRecipe getCraftedRecipe() {
        return craftedRecipe;
    }

    /** Raised before the craft happens; cancelling it stops the craft. */
    public static final class Pre extends CraftRecipeEvent {
        public Pre(CraftingRecipe craftedRecipe) {
            super(craftedRecipe);
        }
    }
}
