// Stands in for the Hytale server API: what reads entity components, a Store or a CommandBuffer.
package com.hypixel.hytale.component;

public interface ComponentAccessor<ECS> {
    <T> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type);

    ECS getExternalData();
}
