// Stands in for the Hytale server API: a player's inventory; here its hotbar and the held slot.
package com.hypixel.hytale.server.core.inventory;

public final class Inventory {
    private final ItemContainer hotbar = new ItemContainer((short) 9);
    private short activeHotbarSlot;

    public ItemContainer getHotbar() {
        return hotbar;
    }

    public void setActiveHotbarSlot(short slot) {
        activeHotbarSlot = slot;
    }

    public ItemStack getItemInHand() {
        return hotbar.getItemStack(activeHotbarSlot);
    }
}
