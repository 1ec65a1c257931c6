/*
 * Decides whether a block-break event on an elevator block may go through. It finds the broken
 * block's coordinates by reflection and its type through the disguise helper, and stops unless the
 * block id contains "elevator_block". It then reads the breaker's UUID and treats the wildcard or
 * admin permission as operator status. A global operator-only switch cancels breaks by
 * non-operators; otherwise the protection store's edit check decides. An allowed break clears that
 * block's protection and facing data.
 */
package com.braralia.simpleelevator.system;

import com.braralia.simpleelevator.direction.ElevatorDirectionStore;
import com.braralia.simpleelevator.interactions.ElevatorDisguise;
import com.braralia.simpleelevator.protection.ElevatorProtectionStore;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Prevents breaking our custom Elevator Block unless allowed.
 *
 * - opOnlyBreak=true: only OP may break
 * - otherwise: protection store enforces owner-only editing for private elevators
 */
public class ElevatorBreakGuard extends EntityEventSystem<EntityStore, BreakBlockEvent> {

    private static final String ELEVATOR_TOKEN = "elevator_block";
    private static final String ADMIN_PERMISSION = "simpleelevator.admin";

    /**
     * Global switch read on every break event; volatile, so a change from another thread reaches
     * the next event.
     */
    private static volatile boolean opOnlyBreak = false;

    public static void setOpOnlyBreak(boolean value) {
        opOnlyBreak = value;
    }

    public static boolean isOpOnlyBreak() {
        return opOnlyBreak;
    }

    public ElevatorBreakGuard() {
        super(BreakBlockEvent.class);
    }

    @Override
    public void handle(int index,
                       @Nonnull ArchetypeChunk<EntityStore> chunk,
                       @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull BreakBlockEvent event) {

        World world;
        // Any failure getting the world, or a null world, lets the break go ahead without checks.
        try {
            world = store.getExternalData().getWorld();
        } catch (Throwable ignored) {
            return;
        }
        if (world == null) return;

        final int[] xyz = resolveBrokenBlockXYZ(event);
        // Without coordinates the event is left alone rather than cancelled.
        if (xyz == null) return;

        BlockType block = safeGetBlockType(world, xyz[0], xyz[1], xyz[2]);
        if (block == null) return;

        String id = block.getId();
        if (id == null) return;
        // A case-insensitive substring match, so any block id containing the token, with any
        // prefix or suffix, is guarded.
        if (!id.toLowerCase(Locale.ROOT).contains(ELEVATOR_TOKEN)) return;

        UUID uuid = null;
        try {
            // Reads the player component of the breaking entity; a breaker without one leaves uuid
            // null.
            PlayerRef playerRef = chunk.getComponent(index, PlayerRef.getComponentType());
            if (playerRef != null) uuid = playerRef.getUuid();
        } catch (Throwable ignored) {}

        // Holders of the wildcard or admin permission count as operators; a null uuid never does.
        boolean isOp = (uuid != null) && (
                hasPermission(uuid, "*")
                        || hasPermission(uuid, ADMIN_PERMISSION)
        );

        // 1) OP-only break toggle
        if (opOnlyBreak && !isOp) {
            // With the switch on, non-operators, including breakers with no UUID, are refused
            // before the protection store is asked.
            cancel(event);
            return;
        }

        // 2) Protection: owner-only edit on private elevators (everyone else denied unless OP bypass)
        if (!ElevatorProtectionStore.canEdit(world, xyz[0], xyz[1], xyz[2], uuid, isOp)) {
            cancel(event);
            return;
        }

        // allowed break => cleanup
        ElevatorProtectionStore.clear(world, xyz[0], xyz[1], xyz[2]);
        // Runs only after both checks pass, so stored data is removed only for breaks that go
        // through; the store writes the removal at its next flush.
        ElevatorDirectionStore.clearFacing(world, xyz[0], xyz[1], xyz[2]);
    }

    @Override
    public Query<EntityStore> getQuery() {
        return Archetype.empty();
    }

    /**
     * Tries a public setCancelled taking boolean or Boolean first, then a no-arg cancel; if
     * neither exists or both fail, the event stays uncancelled and the break proceeds.
     */
    private static void cancel(Object event) {
        for (Method m : event.getClass().getMethods()) {
            try {
                if (m.getName().equals("setCancelled") && m.getParameterCount() == 1) {
                    Class<?> p0 = m.getParameterTypes()[0];
                    if (p0 == boolean.class || p0 == Boolean.class) {
                        m.setAccessible(true);
                        m.invoke(event, true);
                        return;
                    }
                }
            } catch (Throwable ignored) {}
        }

        for (Method m : event.getClass().getMethods()) {
            try {
                if (m.getName().equals("cancel") && m.getParameterCount() == 0) {
                    m.setAccessible(true);
                    m.invoke(event);
                    return;
                }
            } catch (Throwable ignored) {}
        }
    }

    /* =========================================================
       Position resolving (robust)
       ========================================================= */

    private static int[] resolveBrokenBlockXYZ(Object event) {
        // Tries known position accessors in this order and takes the first result with readable x,
        // y and z.
        for (String accessor : new String[]{"getTargetBlock", "getPosition", "getBlockPosition", "getBlockPos", "getPos"}) {
            Object pos = invokeNoArg(event, accessor);
            int[] xyz = extractXYZ(pos);
            if (xyz != null) return xyz;
        }

        // Fallback over every public no-arg method whose name mentions block, pos or target;
        // getMethods has no defined order, so with several matches the one used is not fixed.
        for (Method m : event.getClass().getMethods()) {
            if (m.getParameterCount() != 0) continue;
            String n = m.getName().toLowerCase(Locale.ROOT);
            if (!(n.contains("block") || n.contains("pos") || n.contains("target"))) continue;
            try {
                m.setAccessible(true);
                Object pos = m.invoke(event);
                int[] xyz = extractXYZ(pos);
                if (xyz != null) return xyz;
            } catch (Throwable ignored) {}
        }

        return null;
    }

    private static Object invokeNoArg(Object target, String method) {
        try {
            if (target == null) return null;
            Method m = target.getClass().getMethod(method);
            m.setAccessible(true);
            return m.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static int[] extractXYZ(Object v) {
        if (v == null) return null;
        Integer x = readInt(v, "getX", "x");
        Integer y = readInt(v, "getY", "y");
        Integer z = readInt(v, "getZ", "z");
        // All three coordinates must resolve, else null so the caller tries its next accessor.
        if (x == null || y == null || z == null) return null;
        return new int[]{x, y, z};
    }

    private static Integer readInt(Object obj, String getter, String field) {
        Object viaGetter = invokeNoArg(obj, getter);
        // Prefers the getter, then a public field; values are floored, e.g. 2.9 becomes 2 and -0.5
        // becomes -1, so a point inside a block maps to that block.
        if (viaGetter instanceof Number n) return (int) Math.floor(n.doubleValue());

        try {
            Field f = obj.getClass().getField(field);
            f.setAccessible(true);
            Object val = f.get(obj);
            if (val instanceof Number n) return (int) Math.floor(n.doubleValue());
        } catch (Throwable ignored) {}

        return null;
    }

    private static BlockType safeGetBlockType(World world, int x, int y, int z) {
        try {
            // Any failure becomes null, which makes handle skip the event.
            return ElevatorDisguise.getBlockTypeAt(world, x, y, z);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean hasPermission(UUID uuid, String permission) {
        try {
            // Any error from the permissions module counts as lacking the permission.
            return PermissionsModule.get().hasPermission(uuid, permission);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
