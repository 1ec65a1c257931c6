// Stands in for the Hytale server API: the accessor handed to systems; here it reads the store directly.
package com.hypixel.hytale.component;

public final class CommandBuffer<ECS> implements ComponentAccessor<ECS> {
    private final Store<ECS> store;

    public CommandBuffer(Store<ECS> store) {
        this.store = store;
    }

    @Override
    public <T> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        return store.getComponent(ref, type);
    }

    @Override
    public ECS getExternalData() {
        return store.getExternalData();
    }
}
