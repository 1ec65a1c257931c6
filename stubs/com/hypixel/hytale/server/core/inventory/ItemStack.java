// Stands in for the Hytale server API: a stack of one item.
package com.hypixel.hytale.server.core.inventory;

public final class ItemStack {
    private final String itemId;

    public ItemStack(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }

    public boolean isEmpty() {
        return itemId == null || itemId.isBlank();
    }
}
