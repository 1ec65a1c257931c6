// Stands in for the Hytale server API: a sound event asset.
package com.hypixel.hytale.server.core.asset.type.soundevent.config;

import com.hypixel.hytale.assetstore.AssetMap;

public final class SoundEvent {
    private static final AssetMap<SoundEvent> ASSETS = new AssetMap<>("SoundEvent", SoundEvent::new);

    private final String id;

    private SoundEvent(String id) {
        this.id = id;
    }

    public static AssetMap<SoundEvent> getAssetMap() {
        return ASSETS;
    }

    public String getId() {
        return id;
    }
}
