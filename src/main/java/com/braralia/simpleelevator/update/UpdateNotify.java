/*
 * Ticking system that tells each player once, by a chat line, that a newer version is available,
 * once the UpdateChecker reports it has finished. It works on every entity that has a Player
 * component. The check result and message text are worked out on the first tick after the checker
 * is done, and later players reuse them. The handled set of UUIDs keeps a player from being
 * processed twice. Players reached before the check finishes are not marked, so they are tried
 * again on later ticks. The chat line is delivered through reflection, trying several candidate
 * objects for a sendMessage(Message) method.
 */
package com.braralia.simpleelevator.update;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;
import org.checkerframework.checker.nullness.compatqual.NullableDecl;

public final class UpdateNotify extends EntityTickingSystem<EntityStore> {

    private final ComponentType<EntityStore, Player> playerType;
    private final Query<EntityStore> query;

    private final UpdateChecker checker;
    /**
     * Concurrent set of UUIDs already processed, whether a message went out or not; nothing here
     * removes entries, so each UUID is told at most once while this system lives.
     */
    private final Set<UUID> handled = ConcurrentHashMap.newKeySet();

    // Cache so we don't recompute per player
    private Boolean updateAvailableCached = null;
    /**
     * Set only when an update is available; otherwise it stays null and no message is built.
     */
    private String messageCached = null;

    public UpdateNotify(UpdateChecker checker) {
        this.checker = checker;
        this.playerType = Player.getComponentType();

        // The system's tick runs once per matching entity, and this query matches any entity
        // carrying a Player component.
        this.query = Query.<EntityStore>and(Player.getComponentType());
    }

    @Override
    public void tick(
            float dt,
            int index,
            @NonNullDecl ArchetypeChunk<EntityStore> chunk,
            @NonNullDecl Store<EntityStore> store,
            @NonNullDecl CommandBuffer<EntityStore> commandBuffer
    ) {
        // We query on Player, so index is the player index
        PlayerRef playerRef = chunk.getComponent(index, PlayerRef.getComponentType());
        if (playerRef == null) return;

        UUID uuid = playerRef.getUuid();
        if (handled.contains(uuid)) return;

        // Returns without adding the UUID to handled, so this player is checked again on a later
        // tick once the checker is done.
        if (checker == null || !checker.isDone()) {
            return; // not ready yet
        }

        // Compute once
        if (updateAvailableCached == null) {
            // Runs only on the first ready tick: after this the cached Boolean is non-null, so the
            // checker is not asked again.
            updateAvailableCached = checker.isUpdateAvailable();
            if (updateAvailableCached) {
                messageCached = "[SimpleElevator] Update available: "
                        + checker.getLatestVersion()
                        + " (current: "
                        + checker.getCurrentVersion()
                        + ")";
            }
        }

        // With no update, the player is marked handled so later ticks skip them at once.
        if (!Boolean.TRUE.equals(updateAvailableCached)) {
            handled.add(uuid);
            return;
        }

        Player player = chunk.getComponent(index, playerType);
        if (player == null) {
            handled.add(uuid); // avoid retrying forever if player object missing for some reason
            return;
        }

        // The UUID is marked handled even when no delivery path worked, because failures inside
        // the send are swallowed.
        sendChatMessageSafely(playerRef, player, messageCached);
        handled.add(uuid);
    }

    /**
     * Tries targets in order: the PlayerRef itself, then the Player, then the result of
     * PlayerRef.getPlayer(), then the result of each sender-style getter. It stops at the first
     * call that succeeds, and sends nothing for null or blank text.
     */
    private static void sendChatMessageSafely(Object playerRef, Object player, String text) {
        if (text == null || text.isBlank()) return;

        Message msg = Message.raw(text);

        // 1) Prefer PlayerRef->Sender if it has sendMessage(...)
        if (tryCall(playerRef, msg)) return;

        // 2) Fallback: Player->Sender if it has sendMessage(...)
        if (tryCall(player, msg)) return;

        // 3) More fallbacks via getters on PlayerRef
        Object maybeSender;

        maybeSender = invokeNoArgIfExists(playerRef, "getPlayer");
        if (maybeSender != null && tryCall(maybeSender, msg)) return;

        for (String mName : new String[]{"sender", "getSender", "asCommandSender", "getCommandSender"}) {
            maybeSender = invokeNoArgIfExists(playerRef, mName);
            if (maybeSender != null && tryCall(maybeSender, msg)) return;
        }

        // 4) If still not possible, silently give up (no chat output)
    }

    /**
     * getMethod finds only public methods, inherited ones included; any Throwable, from the lookup
     * or from the call itself, yields false so the caller moves to the next candidate.
     */
    private static boolean tryCall(Object target, Message msg) {
        if (target == null) return false;
        try {
            Method m = target.getClass().getMethod("sendMessage", Message.class);
            m.setAccessible(true);
            m.invoke(target, msg);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Nullable
    private static Object invokeNoArgIfExists(Object target, String methodName) {
        if (target == null) return null;
        try {
            Method m = target.getClass().getMethod(methodName);
            m.setAccessible(true);
            return m.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    @NullableDecl
    @Override
    public Query<EntityStore> getQuery() {
        return query;
    }
}
