// Stands in for the Hytale server API: spawns particles; the console host prints which and where.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

public final class ParticleUtil {
    private ParticleUtil() {}

    public static void spawnParticleEffect(String effectId, Vector3d pos, ComponentAccessor<EntityStore> accessor) {
        System.out.println("[particles] " + effectId + " at " + SoundUtil.format(pos));
    }
}
