// Stands in for the Hytale server API: an interaction type, created by id through its registered codec.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;

public abstract class Interaction {
    public static final CodecMapCodec<Interaction> CODEC = new CodecMapCodec<>();

    /** Runs the interaction once, as the server does when a player uses a block. */
    public abstract void run(InteractionType type, InteractionContext context);
}
