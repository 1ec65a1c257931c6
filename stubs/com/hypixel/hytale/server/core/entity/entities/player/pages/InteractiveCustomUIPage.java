// Stands in for the Hytale server API: a custom page that the player's events come back to, decoded by its codec.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

public abstract class InteractiveCustomUIPage<T> {
    private final BuilderCodec<T> codec;
    PageManager manager;
    Ref<EntityStore> ref;
    Store<EntityStore> store;
    UICommandBuilder commands;
    UIEventBuilder events;

    /**
     * The player ref and lifetime are not kept in this stub, so a page here behaves the same
     * whatever lifetime it is given, unlike the server, where the lifetime decides whether the
     * player may dismiss the page.
     */
    protected InteractiveCustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime, BuilderCodec<T> codec) {
        this.codec = codec;
    }

    public abstract void build(Ref<EntityStore> ref, UICommandBuilder cmd, UIEventBuilder events, Store<EntityStore> store);

    public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, T data) {
    }

    /** Builds the page again and sends it to the player. */
    protected void rebuild() {
        UICommandBuilder cmd = new UICommandBuilder();
        UIEventBuilder ev = new UIEventBuilder();
        build(ref, cmd, ev, store);
        commands = cmd;
        events = ev;
        manager.show(this);
    }

    protected void close() {
        manager.close(this);
    }

    void handleEvent(Map<String, String> values) {
        handleDataEvent(ref, store, codec.decode(values));
    }
}
