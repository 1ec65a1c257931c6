// Stands in for the Hytale server API: a block type asset.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.assetstore.AssetMap;

public final class BlockType {
    private static final AssetMap<BlockType> ASSETS = new AssetMap<>("BlockType", BlockType::new);

    private final String id;

    private BlockType(String id) {
        this.id = id;
    }

    public static AssetMap<BlockType> getAssetMap() {
        return ASSETS;
    }

    public String getId() {
        return id;
    }
}
