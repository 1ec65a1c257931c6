// Stands in for the Hytale server API: a fixed number of item slots.
package com.hypixel.hytale.server.core.inventory;

public final class ItemContainer {
    private final ItemStack[] slots;

    public ItemContainer(short capacity) {
        this.slots = new ItemStack[capacity];
    }

    public short getCapacity() {
        return (short) slots.length;
    }

    public ItemStack getItemStack(short slot) {
        return slots[slot];
    }

    public void setItemStackForSlot(short slot, ItemStack stack) {
        slots[slot] = stack;
    }
}
