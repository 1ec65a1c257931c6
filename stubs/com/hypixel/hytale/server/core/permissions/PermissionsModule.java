// Stands in for the Hytale server API: the permissions each player holds; "*" holds them all.
package com.hypixel.hytale.server.core.permissions;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PermissionsModule {
    private static final PermissionsModule INSTANCE = new PermissionsModule();

    private final Map<UUID, Set<String>> granted = new ConcurrentHashMap<>();

    public static PermissionsModule get() {
        return INSTANCE;
    }

    public void addUserPermission(UUID uuid, String permission) {
        granted.computeIfAbsent(uuid, u -> ConcurrentHashMap.newKeySet()).add(permission);
    }

    public boolean hasPermission(UUID uuid, String permission) {
        Set<String> held = granted.getOrDefault(uuid, Set.of());
        return held.contains("*") || held.contains(permission);
    }
}
