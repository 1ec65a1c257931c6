// Stands in for the Hytale server API: plays sounds; the console host prints what plays where.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;

import org.joml.Vector3d;

public final class SoundUtil {
    private SoundUtil() {}

    public static void playSoundEvent3d(int soundIndex, SoundCategory category, Vector3d pos, ComponentAccessor<EntityStore> accessor) {
        SoundEvent sound = SoundEvent.getAssetMap().getAsset(soundIndex);
        System.out.println("[sound] " + (sound == null ? "#" + soundIndex : sound.getId()) + " at " + format(pos));
    }

    static String format(Vector3d pos) {
        return String.format(Locale.ROOT, "%.1f %.1f %.1f", pos.x, pos.y, pos.z);
    }
}
