package com.braralia.simpleelevator.interactions;

import com.braralia.simpleelevator.direction.ElevatorDirectionStore;
import com.braralia.simpleelevator.direction.ElevatorFacing;
import com.braralia.simpleelevator.menu.ElevatorMenuPage;
import com.braralia.simpleelevator.protection.ElevatorProtectionStore;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockOperations;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Runtime-only disguise interaction.
 *
 * <p>Using an elevator block opens the management menu when possible. Otherwise the currently held block
 * acts as a temporary "program block": the elevator switches to the matching
 * {@code Base_State_Definitions_<HeldId>} state.</p>
 *
 * <p>Behavior:</p>
 * <ul>
 *   <li>Empty hand or hand == base block -> return to default/base state.</li>
 *   <li>Empty hand on a directional elevator in its base visual -> cycle the facing.</li>
 *   <li>Any other held block -> visually change the elevator model to that block's state.</li>
 * </ul>
 */
public final class ElevatorDisguise extends SimpleInstantInteraction {

    private static final String STATE_ID_MIDDLE = "_State_Definitions_";
    private static final String TP_BLOCK_ITEM_ID = "Elevator_Block";
    private static final String SFX_BUILD_DEFAULT = "SFX_Default_Build";

    /**
     * Interaction type id of this interaction.
     */
    public static final String TYPE_ID = "Braralia:SetElevatorStateFromHeldBlock";

    private static final String DIRECTIONAL_ELEVATOR_TOKEN = "elevator_block_directional";

    private static final String DIR_NORTH = "North";
    private static final String DIR_EAST = "East";
    private static final String DIR_SOUTH = "South";
    private static final String DIR_WEST = "West";

    /**
     * When true, the disguise interaction only runs for OPs.
     */
    private static boolean opOnly = false;

    public static void setOpOnly(boolean value) {
        opOnly = value;
    }

    public static final BuilderCodec<ElevatorDisguise> CODEC = BuilderCodec.builder(
            ElevatorDisguise.class,
            ElevatorDisguise::new,
            SimpleInstantInteraction.CODEC
    ).build();


    @Override
    protected void firstRun(@Nonnull InteractionType interactionType, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        World world = resolveWorld(context);
        if (world == null) return;

        int[] xyz = resolveTargetBlockXYZ(context);
        if (xyz == null) return;

        // Every guard up to here returns silently, so a position, world or block type that cannot
        // be resolved makes the interaction a no-op with no message.
        BlockType current = getBlockTypeAt(world, xyz[0], xyz[1], xyz[2]);
        if (current == null) return;

        InteractingPlayer ip = resolveInteractingPlayer(context);

        UUID uuid;
        String playerName;
        if (ip != null) {
            uuid = resolveUuidOf(ip.playerRef);
            playerName = resolveNameOf(ip.playerRef);
        } else {
            uuid = currentPlayerUuid.get();
            playerName = currentPlayerName.get();
        }
        // The null check is needed because opCache is backed by a ConcurrentHashMap, whose
        // contains(null) throws a NullPointerException.
        boolean isOp = (uuid != null) && opCache.contains(uuid);

        // The OP-only switch is checked before any protection lookup, so non-OPs are turned away
        // even from elevators they own.
        if (ElevatorDisguise.opOnly && !isOp) return;

        // The menu opens when the player may either use or edit this elevator.
        boolean canEdit = ElevatorProtectionStore.canEdit(world, xyz[0], xyz[1], xyz[2], uuid, isOp);
        if (!canEdit
                && !ElevatorProtectionStore.canUse(world, xyz[0], xyz[1], xyz[2], uuid, playerName, isOp)) {
            return;
        }

        String heldId = resolveHeldBlockId(context);

        // The menu needs a resolved InteractingPlayer. With only the thread-local fallback
        // identity, or if no openCustomPage overload succeeds, control falls through to the
        // held-block path.
        if (ip != null && tryOpenMenu(ip, world, xyz[0], xyz[1], xyz[2], heldId, isOp)) {
            return;
        }

        // Changing the model through the held block requires edit rights.
        if (!canEdit) {
            return;
        }

        legacyHeldBlockBehavior(context, world, xyz, current, heldId);
    }

    // ==========================================================
    // Management menu
    // ==========================================================

    /** The engine references reflection needs to reach the interacting player. */
    private static final class InteractingPlayer {
        final Ref<EntityStore> ref;
        final Object store;   // Store<EntityStore>, when available
        final Object buffer;  // CommandBuffer<EntityStore>, when available
        final Player player;
        final PlayerRef playerRef;

        InteractingPlayer(Ref<EntityStore> ref, Object store, Object buffer, Player player, PlayerRef playerRef) {
            this.ref = ref;
            this.store = store;
            this.buffer = buffer;
            this.player = player;
            this.playerRef = playerRef;
        }
    }

    /**
     * Returns null unless both the Player and the PlayerRef components are found. firstRun then
     * uses the identity recorded by setCurrentPlayer on this thread instead.
     */
    private static InteractingPlayer resolveInteractingPlayer(InteractionContext context) {
        try {
            Object refObj = invokeNoArgIfExists(context, "getEntity");
            if (!(refObj instanceof Ref)) refObj = invokeNoArgIfExists(context, "getOwningEntity");
            if (!(refObj instanceof Ref)) return null;
            @SuppressWarnings("unchecked")
            Ref<EntityStore> ref = (Ref<EntityStore>) refObj;

            Object cb = invokeNoArgIfExists(context, "getCommandBuffer");
            Object storeObj = invokeNoArgIfExists(ref, "getStore");
            // At least one accessor is required. Without a store or a command buffer, no component
            // can be read.
            if (cb == null && storeObj == null) return null;

            // Try the store first; fall back to the command buffer.
            Object accessor = storeObj != null ? storeObj : cb;

            Player player = (Player) getComponentReflect(accessor, ref, Player.getComponentType());
            // The second read through the command buffer only happens when the store was used
            // first and returned nothing.
            if (player == null && cb != null && accessor != cb) {
                player = (Player) getComponentReflect(cb, ref, Player.getComponentType());
            }
            Object playerRefObj = getComponentReflect(accessor, ref, PlayerRef.getComponentType());
            if (playerRefObj == null && cb != null && accessor != cb) {
                playerRefObj = getComponentReflect(cb, ref, PlayerRef.getComponentType());
            }
            if (player == null || !(playerRefObj instanceof PlayerRef playerRef)) return null;
            return new InteractingPlayer(ref, storeObj, cb, player, playerRef);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static UUID resolveUuidOf(PlayerRef ref) {
        // PlayerRef exposes getUuid() directly.
        try {
            return ref.getUuid();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String resolveNameOf(PlayerRef ref) {
        // Prefer getUsername(); fall back to getName()/getDisplayName() via reflection. Result is lower-cased.
        try {
            String s = ref.getUsername();
            // Names are lower-cased with Locale.ROOT so the result does not depend on the server's
            // default locale. For example, a Turkish locale would map "I" to a dotless i.
            if (s != null && !s.isBlank()) return s.toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {}
        for (String m : new String[]{"getName", "getDisplayName"}) {
            try {
                Method method = ref.getClass().getMethod(m);
                method.setAccessible(true);
                Object out = method.invoke(ref);
                if (out == null) continue;
                String s = out.toString().trim();
                if (s.isBlank()) continue;
                return s.toLowerCase(Locale.ROOT);
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Opens the management menu through the player's page manager.
     *
     * <p>The page manager and the openCustomPage overload are resolved purely by reflection, so whichever
     * overload the running server declares is used.</p>
     *
     * @return true if the menu was opened; false to fall back to the legacy held-block behaviour.
     */
    private boolean tryOpenMenu(InteractingPlayer ip, World world, int x, int y, int z, String heldId, boolean isOp) {
        try {
            ElevatorMenuPage page = new ElevatorMenuPage(ip.playerRef, world, x, y, z, heldId, isOp);

            Object pageManager = invokeNoArgIfExists(ip.player, "getPageManager");
            if (pageManager == null) return false;

            // getMethods() has no defined order. The first overload that can be invoked without
            // throwing opens the page, and any exception moves on to the next one.
            for (Method m : pageManager.getClass().getMethods()) {
                if (!m.getName().equals("openCustomPage")) continue;
                try {
                    m.setAccessible(true);
                    switch (m.getParameterCount()) {
                        case 1 -> { // openCustomPage(Page)
                            m.invoke(pageManager, page);
                            return true;
                        }
                        case 2 -> { // openCustomPage(Ref, Page)
                            m.invoke(pageManager, ip.ref, page);
                            return true;
                        }
                        // When neither store nor buffer is set, this case leaves the switch
                        // without returning, and the loop tries the next overload.
                        case 3 -> { // openCustomPage(Ref, accessor, Page)
                            if (ip.store != null) {
                                try {
                                    m.invoke(pageManager, ip.ref, ip.store, page);
                                    return true;
                                } catch (Throwable ignored) {
                                    // accessor mismatch - fall through to the command buffer
                                }
                            }
                            if (ip.buffer != null) {
                                m.invoke(pageManager, ip.ref, ip.buffer, page);
                                return true;
                            }
                        }
                    }
                } catch (Throwable ignored) {
                    // try the next openCustomPage overload
                }
            }
            return false;
        } catch (Throwable ignored) {
            return false; // fall back to the legacy held-block behaviour
        }
    }

    /** Reads a component via reflection so we do not depend on a particular getComponent signature. */
    private static Object getComponentReflect(Object buffer, Object ref, Object componentType) {
        for (Method m : buffer.getClass().getMethods()) {
            // Only two-argument overloads are tried, and the first non-null result wins. Null
            // results and exceptions both move on to the next overload.
            if (!m.getName().equals("getComponent") || m.getParameterCount() != 2) continue;
            try {
                m.setAccessible(true);
                Object out = m.invoke(buffer, ref, componentType);
                if (out != null) return out;
            } catch (Throwable ignored) {
                // try next overload
            }
        }
        return null;
    }

    /**
     * Whether {@code blockId} is a usable disguise for the elevator at {@code (x,y,z)}: either a reset
     * (empty, {@code Elevator_Block}, or the base block id) or an existing
     * {@code Base_State_Definitions_<Id>} block type. Returns false when no block type can be read there.
     *
     * Uses the same existence check that {@link #applyDisguiseBlock} applies before the block is touched.
     */
    public static boolean isDisguiseAvailable(World world, int x, int y, int z, String blockId) {
        BlockType current = getBlockTypeAt(world, x, y, z);
        if (current == null) {
            return false;
        }

        String currentId = normalizeBlockTypeId(current.getId());
        String baseId = extractBaseBlockId(currentId);
        String norm = normalizeBlockTypeId(blockId);

        // This reset rule matches the one in applyDisguiseBlock and legacyHeldBlockBehavior. The
        // availability check and the apply path must agree, or the menu would offer states that
        // the apply path rejects.
        boolean resetToBase = norm.isBlank()
                || norm.equalsIgnoreCase(TP_BLOCK_ITEM_ID)
                || norm.equalsIgnoreCase(baseId);
        if (resetToBase) {
            return true;
        }

        // Example: a block currently "Foo_State_Definitions_Bar" and blockId "Stone" give base
        // "Foo" and target "Foo_State_Definitions_Stone".
        String targetId = baseId + STATE_ID_MIDDLE + norm;
        return blockTypeExists(targetId, currentId);
    }

    /** The BlockType registry lookup used to verify a disguise target exists; see {@link #blockTypeExists}. */
    private static volatile Method assetAccessor = null; // null = assetLookup is a static method on BlockType
    private static volatile Method assetLookup = null;   // (String) -> index or asset
    private static volatile Boolean assetLookupReliable = null;

    /**
     * Existence check for {@code Base_State_Definitions_<Id>} disguise targets.
     *
     * <p>The lookup is discovered once by reflection. If no reliable lookup can be found, or a lookup
     * fails, the id is accepted (fail open).</p>
     */
    private static boolean blockTypeExists(String id, String knownGoodId) {
        // Double-checked initialisation: discovery runs at most once per class load. The
        // knownGoodId of whichever caller arrives first becomes the positive probe for the
        // self-test.
        Boolean reliable = assetLookupReliable;
        if (reliable == null) {
            synchronized (ElevatorDisguise.class) {
                if (assetLookupReliable == null) {
                    discoverAssetLookup(knownGoodId);
                }
                reliable = ElevatorDisguise.assetLookupReliable;
            }
        }
        if (!reliable) {
            return true; // fail open: registry unreachable
        }
        Boolean found = lookupBlock(id);
        // A failed lookup (null) counts as "exists", the same fail-open rule used when no lookup
        // was found.
        return found == null || found;
    }

    /**
     * Finds a {@code (String) -> index/asset} lookup on the BlockType registry by reflection, then verifies
     * it in both polarities: a known-good id must resolve and a nonsense id must not. Only a lookup that
     * discriminates between them is trusted. On failure the {@link BlockType} static surface is logged
     * (diagnostics only) and lookups stay skipped (fail open).
     */
    private static void discoverAssetLookup(String knownGoodId) {
        // Deliberately non-existent id for the negative half of the polarity test.
        String badId = "ZZ_SimpleElevator_SelfTest_Missing_ZZ";

        // First strategy: the lookup is itself a static method on BlockType.
        for (Method m : BlockType.class.getMethods()) {
            // Primitive return types are excluded here, so a static lookup returning an int is not
            // considered by this strategy. The registry strategy below does allow primitives,
            // which arrive boxed as a Number.
            if (!Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1
                    || !m.getParameterTypes()[0].isAssignableFrom(String.class)
                    || m.getReturnType() == void.class || m.getReturnType().isPrimitive()) {
                continue;
            }
            if (testLookup(null, m, knownGoodId) && !testLookup(null, m, badId)) {
                // assetAccessor and assetLookup are written before assetLookupReliable. Because
                // assetLookupReliable is volatile and written last, a reader that sees true also
                // sees both method fields.
                assetAccessor = null;
                assetLookup = m;
                assetLookupReliable = true;
                System.out.println("[SimpleElevator] Registre BlockType résolu : BlockType."
                        + m.getName() + "(String) [lookup direct]");
                return;
            }
        }

        // Second strategy: a static accessor (e.g. getAssetMap()) returns the registry; the lookup is
        // then an instance method on that registry.
        for (Method accessor : BlockType.class.getMethods()) {
            if (!Modifier.isStatic(accessor.getModifiers()) || accessor.getParameterCount() != 0) continue;
            Class<?> rt = accessor.getReturnType();
            if (rt.isPrimitive() || rt == String.class || rt.isArray()) continue;
            Object registry;
            try {
                accessor.setAccessible(true);
                registry = accessor.invoke(null);
            } catch (Throwable ignored) {
                continue;
            }
            if (registry == null) continue;
            for (Method lookup : registry.getClass().getMethods()) {
                if (lookup.getParameterCount() != 1 || !lookup.getParameterTypes()[0].isAssignableFrom(String.class)
                        || lookup.getReturnType() == void.class) {
                    continue;
                }
                String n = lookup.getName().toLowerCase(Locale.ROOT);
                // Only getter-like names are invoked on the registry, which keeps the probe from
                // calling arbitrary one-argument methods with test ids.
                boolean plausible = n.equals("getindex") || n.equals("getasset") || n.equals("get")
                        || n.equals("getbyname") || n.equals("getvalue") || n.contains("index");
                if (!plausible) continue;
                if (testLookup(registry, lookup, knownGoodId) && !testLookup(registry, lookup, badId)) {
                    assetAccessor = accessor;
                    assetLookup = lookup;
                    assetLookupReliable = true;
                    System.out.println("[SimpleElevator] Registre BlockType résolu : BlockType."
                            + accessor.getName() + "()." + lookup.getName() + "("
                            + lookup.getParameterTypes()[0].getSimpleName() + ")");
                    return;
                }
            }
        }

        // Fail open. Log the BlockType surface so the missing accessor can be identified.
        assetLookupReliable = false;
        StringBuilder sb = new StringBuilder("Méthodes statiques de BlockType : ");
        for (Method m : BlockType.class.getMethods()) {
            if (Modifier.isStatic(m.getModifiers())) {
                sb.append(m.getReturnType().getSimpleName()).append(' ').append(m.getName())
                        .append('/').append(m.getParameterCount()).append("; ");
            }
        }
        for (String acc : new String[]{"getAssetMap", "getAssetStore"}) {
            try {
                Object reg = BlockType.class.getMethod(acc).invoke(null);
                if (reg == null) {
                    sb.append(" | ").append(acc).append("() -> null");
                } else {
                    sb.append(" | ").append(acc).append("() -> ").append(reg.getClass().getSimpleName()).append(" { ");
                    for (Method m : reg.getClass().getMethods()) {
                        if (m.getDeclaringClass() == Object.class) continue;
                        sb.append(m.getReturnType().getSimpleName()).append(' ').append(m.getName()).append('(');
                        Class<?>[] ps = m.getParameterTypes();
                        for (int i = 0; i < ps.length; i++) {
                            if (i > 0) sb.append(',');
                            sb.append(ps[i].getSimpleName());
                        }
                        sb.append("); ");
                    }
                    sb.append('}');
                }
            } catch (Throwable t) {
                sb.append(" | ").append(acc).append("() -> ").append(t.getClass().getSimpleName());
            }
        }
        System.out.println("[SimpleElevator] WARN: validation des déguisements indisponible, aucun registre"
                + " BlockType découvert. Mode permissif actif. " + sb);
    }

    /**
     * Invokes a discovered lookup with the bare id and the '*'-prefixed id.
     * Returns true when the lookup resolves the id:
     *
     * <ul>
     *   <li>numeric return: resolved when != 0;</li>
     *   <li>Object return (e.g. BlockType): resolved unless {@code getId/getName/getIdentifier} on the result
     *       names a different id (a lookup that ignores its argument fails here).</li>
     * </ul>
     */
    private static boolean testLookup(Object registry, Method lookup, String id) {
        String norm = normalizeBlockTypeId(id);
        // Both spellings are tried because registry keys may or may not carry the leading '*'. For
        // example, "*Foo" is normalised to "Foo", and the probes are then "Foo" and "*Foo".
        for (String candidate : new String[]{norm, "*" + norm}) {
            try {
                lookup.setAccessible(true);
                Object out = lookup.invoke(registry, candidate);
                if (out == null) continue;
                if (out instanceof Number n) {
                    // A numeric result of 0 is read as "not found", so index 0 can never confirm
                    // an id.
                    if (n.intValue() != 0) return true;
                } else {
                    String outId = readIdOf(out);
                    // An object whose id cannot be read is accepted. Only a readable id that
                    // differs from the request (ignoring '*' and case) rejects it.
                    if (outId == null || normalizeBlockTypeId(outId).equalsIgnoreCase(norm)) {
                        return true;
                    }
                }
            } catch (Throwable ignored) {
                // try the next candidate spelling
            }
        }
        return false;
    }

    /** Reads an id-ish string off a resolved registry object (BlockType, asset, definition, ...). */
    private static String readIdOf(Object obj) {
        for (String m : new String[]{"getId", "getName", "getIdentifier"}) {
            try {
                Method method = obj.getClass().getMethod(m);
                method.setAccessible(true);
                Object out = method.invoke(obj);
                if (out instanceof String s && !s.isBlank()) return s;
            } catch (Throwable ignored) {
                // try the next accessor
            }
        }
        return null;
    }

    /** @return whether {@code id} resolves in the asset registry, or null when no registry is usable. */
    private static Boolean lookupBlock(String id) {
        Method lookup = assetLookup;
        if (lookup == null) return null;
        try {
            // The accessor is invoked again on every lookup, so the current registry object is
            // used rather than the one seen during discovery.
            Object registry = (assetAccessor == null) ? null : assetAccessor.invoke(null);
            if (assetAccessor != null && registry == null) return null;
            return testLookup(registry, lookup, id);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Applies a disguise without going through the held-block pipeline (used by the management menu).
     * The block change is scheduled on the world via {@link World#execute(Runnable)}.
     *
     * @param blockId target state id, or {@code null} / blank / {@code Elevator_Block} / the base block id
     *                to reset to the default model.
     * @return true if the request was accepted, false if the block could not be resolved or the target
     *         state does not exist.
     */
    public static boolean applyDisguiseBlock(World world, int x, int y, int z, String blockId) {
        // The version without an accessor never plays a sound, because playBuildSoundWithAccessor
        // returns immediately on null.
        return applyDisguiseBlock(world, x, y, z, blockId, null);
    }

    /**
     * Same as {@link #applyDisguiseBlock(World, int, int, int, String)} but also plays the build sound
     * through the supplied (opaque) accessor.
     *
     * <p>The accessor is matched reflectively against {@code SoundUtil.playSoundEvent3d}; if no overload
     * accepts it, the sound is skipped.</p>
     */
    public static boolean applyDisguiseBlock(World world, int x, int y, int z, String blockId, Object soundAccessor) {
        BlockType current = getBlockTypeAt(world, x, y, z);
        if (current == null) return false;

        String currentId = normalizeBlockTypeId(current.getId());
        String baseId = extractBaseBlockId(currentId);

        String norm = normalizeBlockTypeId(blockId);
        boolean resetToBase = norm.isBlank()
                || norm.equalsIgnoreCase(TP_BLOCK_ITEM_ID)
                || norm.equalsIgnoreCase(baseId);

        final String targetId;
        if (resetToBase) {
            // Resetting keeps the cached facing, if any, by targeting its directional base visual.
            ElevatorFacing facing = ElevatorDirectionStore.getFacing(world, x, y, z);
            targetId = (facing != null) ? buildDirectionalBaseVisualId(baseId, facing) : baseId;
        } else {
            targetId = baseId + STATE_ID_MIDDLE + norm;
            // Only real disguise targets are checked for existence. Reset targets are built from
            // the block's own base id and are not checked.
            if (!blockTypeExists(targetId, currentId)) return false;
        }

        // Returns true when the block already shows the target, without scheduling anything. The
        // comparison here is case-sensitive.
        if (normalizeBlockTypeId(targetId).equals(currentId)) return true;

        // The change runs later on the world thread, so a true return means the change was
        // scheduled, not that it was applied. The sound plays only when the block was actually
        // set.
        world.execute(() -> {
            if (trySetBlockById(world, x, y, z, targetId)) {
                playBuildSoundWithAccessor(soundAccessor, x, y, z);
            }
        });
        return true;
    }

    /**
     * Stores a facing for the elevator block and syncs its model with it.
     *
     * <p>The model is only changed when the block is undisguised (base id or a directional
     * {@code *_State_Definitions_North|East|South|West} visual); disguised blocks only get the stored
     * facing. {@code soundAccessor} plays the build sound; callers without one pass {@code null}.</p>
     */
    public static void applyFacing(World world, int x, int y, int z, ElevatorFacing facing) {
        applyFacing(world, x, y, z, facing, null);
    }

    public static void applyFacing(World world, int x, int y, int z, ElevatorFacing facing, Object soundAccessor) {
        BlockType current = getBlockTypeAt(world, x, y, z);
        String currentId = (current == null) ? "" : normalizeBlockTypeId(current.getId());
        String baseId = extractBaseBlockId(currentId);

        // The facing is stored before the disguise check. A disguised block keeps the new facing
        // and shows it on its next reset to base.
        ElevatorDirectionStore.setFacing(world, x, y, z, facing);

        // This test does not require a directional base id. Any
        // "*_State_Definitions_North|East|South|West" block counts as undisguised.
        boolean undisguised = currentId.equalsIgnoreCase(baseId)
                || isDirectionalStateSuffix(currentId);
        if (!undisguised) {
            return;
        }
        String targetId = (facing != null) ? buildDirectionalBaseVisualId(baseId, facing) : baseId;
        if (targetId == null || normalizeBlockTypeId(targetId).equalsIgnoreCase(currentId)) {
            return;
        }

        world.execute(() -> {
            if (trySetBlockById(world, x, y, z, targetId)) {
                playBuildSoundWithAccessor(soundAccessor, x, y, z);
            }
        });
    }

    /**
     * {@code *_State_Definitions_North|East|South|West} — the directional elevator models.
     */
    private static boolean isDirectionalStateSuffix(String normalizedCurrentId) {
        if (normalizedCurrentId == null) return false;
        int idx = normalizedCurrentId.indexOf(STATE_ID_MIDDLE);
        if (idx < 0) return false;
        String suffix = normalizedCurrentId.substring(idx + STATE_ID_MIDDLE.length()).trim();
        return suffix.equalsIgnoreCase(DIR_NORTH)
                || suffix.equalsIgnoreCase(DIR_EAST)
                || suffix.equalsIgnoreCase(DIR_SOUTH)
                || suffix.equalsIgnoreCase(DIR_WEST);
    }

    private void legacyHeldBlockBehavior(InteractionContext context, World world, int[] xyz, BlockType current, String heldId) {
        String currentId = normalizeBlockTypeId(current.getId());
        String baseId = extractBaseBlockId(currentId);

        // A null held id becomes "", which is the empty-hand case: a reset, or a facing cycle on a
        // directional elevator.
        String heldNorm = (heldId == null) ? "" : normalizeBlockTypeId(heldId);

        boolean isDirectional = isDirectionalElevatorBaseId(baseId);
        boolean isDirectionalBaseVisual = isDirectionalVisualBaseState(baseId, currentId);
        boolean resetToBase = heldNorm.isBlank()
                || heldNorm.equalsIgnoreCase(TP_BLOCK_ITEM_ID)
                // Holding the base block itself also resets to the base id, never base+state.
                || heldNorm.equalsIgnoreCase(baseId);

        // The command buffer is captured here for the deferred lambdas. Without one the block
        // still changes but no sound plays.
        Object cbObj = invokeNoArgIfExists(context, "getCommandBuffer");
        @SuppressWarnings("unchecked")
        CommandBuffer<EntityStore> commandBuffer = (cbObj instanceof CommandBuffer<?> cb) ? (CommandBuffer<EntityStore>) cb : null;

        // Cycling needs a truly empty hand. Holding Elevator_Block or the base block resets
        // instead of rotating.
        if (heldNorm.isBlank() && isDirectional && isDirectionalBaseVisual) {
            world.execute(() -> {
                // cycleFacing runs inside the world task, so the stored facing and the model are
                // updated together on the world thread.
                ElevatorFacing next = ElevatorDirectionStore.cycleFacing(world, xyz[0], xyz[1], xyz[2]);
                String directionalVisualId = buildDirectionalBaseVisualId(baseId, next);
                trySetBlockById(world, xyz[0], xyz[1], xyz[2], directionalVisualId);
                playBuildSoundAtBlock(commandBuffer, xyz[0], xyz[1], xyz[2]);
            });
            return;
        }

        final String targetId;
        if (resetToBase) {
            // Only directional elevators look up the stored facing here. Non-directional ones
            // always reset to the bare base id.
            if (isDirectional) {
                ElevatorFacing facing = ElevatorDirectionStore.getFacing(world, xyz[0], xyz[1], xyz[2]);
                targetId = (facing != null) ? buildDirectionalBaseVisualId(baseId, facing) : baseId;
            } else {
                targetId = baseId;
            }
        } else {
            targetId = baseId + STATE_ID_MIDDLE + heldNorm;
        }

        // Skips scheduling when the target is already shown, which also avoids replaying the build
        // sound.
        if (normalizeBlockTypeId(targetId).equals(currentId)) return;

        world.execute(() -> {
            if (!trySetBlockById(world, xyz[0], xyz[1], xyz[2], targetId)) return;
            playBuildSoundAtBlock(commandBuffer, xyz[0], xyz[1], xyz[2]);
        });
    }

    private static boolean isDirectionalElevatorBaseId(String baseId) {
        if (baseId == null) return false;
        String b = normalizeBlockTypeId(baseId).toLowerCase(Locale.ROOT);
        // Matched as a lower-case substring, so any base id containing
        // "elevator_block_directional" in any letter case counts as directional.
        return b.contains(DIRECTIONAL_ELEVATOR_TOKEN);
    }

    private static boolean isDirectionalVisualBaseState(String baseId, String normalizedCurrentId) {
        if (!isDirectionalElevatorBaseId(baseId)) return false;
        // The bare base id counts as a base visual, so an empty hand on a directional elevator
        // without a state suffix starts the facing cycle.
        if (normalizeBlockTypeId(baseId).equalsIgnoreCase(normalizedCurrentId)) return true;

        int idx = (normalizedCurrentId == null) ? -1 : normalizedCurrentId.indexOf(STATE_ID_MIDDLE);
        String suffix = (idx < 0) ? "" : normalizeBlockTypeId(normalizedCurrentId.substring(idx + STATE_ID_MIDDLE.length()));
        return suffix.equalsIgnoreCase(DIR_NORTH)
                || suffix.equalsIgnoreCase(DIR_EAST)
                || suffix.equalsIgnoreCase(DIR_SOUTH)
                || suffix.equalsIgnoreCase(DIR_WEST);
    }

    private static String buildDirectionalBaseVisualId(String baseId, ElevatorFacing facing) {
        if (baseId == null) return null;
        // A null facing is treated as NORTH. Example: base "Foo" with EAST gives
        // "Foo_State_Definitions_East".
        if (facing == null) facing = ElevatorFacing.NORTH;

        String suffix = switch (facing) {
            case NORTH -> DIR_NORTH;
            case EAST -> DIR_EAST;
            case SOUTH -> DIR_SOUTH;
            case WEST -> DIR_WEST;
        };
        return baseId + STATE_ID_MIDDLE + suffix;
    }

    /**
     * Plays the build sound through an opaque accessor, reached reflectively via
     * {@code SoundUtil.playSoundEvent3d(int, SoundCategory, Vector3d, <accessor>)}. Overloads that do not
     * accept the accessor, or that fail, are skipped silently.
     */
    private static void playBuildSoundWithAccessor(Object accessor, int x, int y, int z) {
        if (accessor == null) return;
        int soundIndex = SoundEvent.getAssetMap().getIndex(SFX_BUILD_DEFAULT);
        // Index 0 is treated as "sound not registered", and nothing is played.
        if (soundIndex == 0) return;

        // +0.5 on each axis places the sound at the block centre. For example, block (3, 64, -2)
        // plays at (3.5, 64.5, -1.5).
        Vector3d pos = new Vector3d(x + 0.5, y + 0.5, z + 0.5);
        for (Method m : SoundUtil.class.getMethods()) {
            if (!m.getName().equals("playSoundEvent3d") || m.getParameterCount() != 4) continue;
            Class<?>[] p = m.getParameterTypes();
            if (p[0] != int.class || p[1] != SoundCategory.class || p[2] != Vector3d.class) continue;
            // The accessor's runtime class selects the overload. Without a matching fourth
            // parameter type, no sound is played.
            if (!p[3].isAssignableFrom(accessor.getClass())) continue;
            try {
                m.setAccessible(true);
                m.invoke(null, soundIndex, SoundCategory.SFX, pos, accessor);
                return;
            } catch (Throwable ignored) {
                // try the next overload
            }
        }
    }

    private static void playBuildSoundAtBlock(CommandBuffer<EntityStore> commandBuffer, int x, int y, int z) {
        if (commandBuffer == null) return;

        int soundIndex = SoundEvent.getAssetMap().getIndex(SFX_BUILD_DEFAULT);
        if (soundIndex == 0) return;

        Vector3d pos = new Vector3d(x + 0.5, y + 0.5, z + 0.5);
        SoundUtil.playSoundEvent3d(soundIndex, SoundCategory.SFX, pos, commandBuffer);
    }

    public static BlockType getBlockTypeAt(World world, int x, int y, int z) {
        try {
            ChunkStore chunkStore = world.getChunkStore();
            Ref<ChunkStore> sectionRef = chunkStore.getChunkSectionReferenceAtBlock(x, y, z);
            // A missing or invalid section reference, for example in an unloaded area, gives null.
            // All other failures are also swallowed and give null.
            if (sectionRef == null || !sectionRef.isValid()) return null;

            BlockSection section = chunkStore.getStore().getComponent(
                    sectionRef,
                    BlockSection.getComponentType()
            );
            if (section == null) return null;

            int index = section.get(x, y, z);
            return BlockType.getAssetMap().getAsset(index);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean trySetBlockById(World world, int x, int y, int z, String id) {
        // LinkedHashSet keeps insertion order and drops duplicates. For "*Foo", the candidates are
        // "Foo", then "*Foo", then the raw "*Foo", which is dropped as a duplicate.
        Set<String> candidates = new LinkedHashSet<>();

        String norm = normalizeBlockTypeId(id);
        if (norm != null && !norm.isBlank()) {
            candidates.add(norm);
            candidates.add("*" + norm);
        }

        if (id != null && !id.isBlank()) {
            candidates.add(id);
            if (!id.startsWith("*")) candidates.add("*" + id);
        }

        ChunkStore chunkStore;
        Ref<ChunkStore> sectionRef;
        try {
            chunkStore = world.getChunkStore();
            sectionRef = chunkStore.getChunkSectionReferenceAtBlock(x, y, z);
            if (sectionRef == null || !sectionRef.isValid()) return false;
        } catch (Throwable ignored) {
            return false;
        }

        for (String c : candidates) {
            if (c == null || c.isBlank()) continue;
            try {
                BlockType target = BlockType.getAssetMap().getAsset(c);
                if (target == null) continue;
                // The index is read again from the resolved asset's own id, so it matches the
                // asset even when the lookup key was a '*' spelling.
                int index = BlockType.getAssetMap().getIndex(target.getId());
                BlockOperations.setBlock(chunkStore, sectionRef, x, y, z, index, target, 0, 0, 0);
                return true;
            } catch (Throwable ignored) {
                // try next
            }
        }
        return false;
    }

    private static String normalizeBlockTypeId(String id) {
        if (id == null) return "";
        String out = id.trim();
        while (out.startsWith("*")) out = out.substring(1);
        return out;
    }

    private static String extractBaseBlockId(String normalizedCurrentId) {
        if (normalizedCurrentId == null) return null;
        int idx = normalizedCurrentId.indexOf(STATE_ID_MIDDLE);
        // idx <= 0 keeps the whole id. Ids without the marker, and ids that start with it, are
        // their own base. Example: "Foo_State_Definitions_Bar" gives "Foo", while "Foo" stays
        // "Foo".
        if (idx <= 0) return normalizedCurrentId;
        return normalizedCurrentId.substring(0, idx);
    }

    private static World resolveWorld(InteractionContext context) {
        // Sources are tried in a fixed order: the context, then the command buffer's external
        // data, then the player. The first World found wins.
        Object w = invokeNoArgIfExists(context, "getWorld");
        if (w instanceof World world) return world;

        Object cb = invokeNoArgIfExists(context, "getCommandBuffer");
        if (cb != null) {
            Object ext = invokeNoArgIfExists(cb, "getExternalData");
            if (ext != null) {
                Object w2 = invokeNoArgIfExists(ext, "getWorld");
                if (w2 instanceof World world) return world;
            }
        }

        Object p = invokeNoArgIfExists(context, "getPlayer");
        if (p != null) {
            Object w3 = invokeNoArgIfExists(p, "getWorld");
            if (w3 instanceof World world) return world;
        }

        return null;
    }

    private static int[] resolveTargetBlockXYZ(InteractionContext context) {
        // Known / likely methods across versions
        Object pos = invokeNoArgIfExists(context, "getBlockPosition");
        if (pos == null) pos = invokeNoArgIfExists(context, "getTargetBlockPosition");
        if (pos == null) pos = invokeNoArgIfExists(context, "getHitBlockPosition");
        if (pos == null) pos = invokeNoArgIfExists(context, "getBlockPos");

        // Brute-force: any no-arg method whose name contains block/pos/hit/target and returns an object with x/y/z
        if (pos == null) {
            try {
                for (Method m : context.getClass().getMethods()) {
                    if (m.getParameterCount() != 0) continue;
                    String n = m.getName().toLowerCase(Locale.ROOT);
                    if (!(n.contains("block") || n.contains("pos") || n.contains("hit") || n.contains("target"))) continue;
                    try {
                        m.setAccessible(true);
                        Object v = m.invoke(context);
                        int[] xyz = extractXYZ(v);
                        if (xyz != null) return xyz;
                    } catch (Throwable ignored) {
                    }
                }
                return null;
            } catch (Throwable ignored) {
                return null;
            }
        }

        return extractXYZ(pos);
    }

    private static int[] extractXYZ(Object v) {
        if (v == null) return null;

        Integer x = readInt(v, "getX", "x");
        Integer y = readInt(v, "getY", "y");
        Integer z = readInt(v, "getZ", "z");
        // All three coordinates must come from the same naming scheme. A partial x/y/z match falls
        // through to the blockX/blockY/blockZ scheme.
        if (x != null && y != null && z != null) return new int[]{x, y, z};

        x = readInt(v, "getBlockX", "blockX");
        y = readInt(v, "getBlockY", "blockY");
        z = readInt(v, "getBlockZ", "blockZ");
        if (x != null && y != null && z != null) return new int[]{x, y, z};

        return null;
    }

    private static String resolveHeldBlockId(InteractionContext context) {
        Object held = invokeNoArgIfExists(context, "getHeldItem");
        if (held == null) held = invokeNoArgIfExists(context, "getHeldItemStack");
        if (held == null) held = invokeNoArgIfExists(context, "getHeldBlock");
        if (held == null) held = invokeNoArgIfExists(context, "getHeldItemRef");
        if (held == null) return null;

        Object empty = invokeNoArgIfExists(held, "isEmpty");
        // An empty held stack yields null, which callers treat as an empty hand.
        if (empty instanceof Boolean b && b) return null;

        String id = invokeStringNoArgIfExists(held, "getId");
        if (id != null && !id.isBlank()) return id;

        id = invokeStringNoArgIfExists(held, "getItemId");
        if (id != null && !id.isBlank()) return id;

        Object item = invokeNoArgIfExists(held, "getItem");
        if (item != null) {
            id = invokeStringNoArgIfExists(item, "getId");
            if (id != null && !id.isBlank()) return id;
        }

        return null;
    }

    private static Object invokeNoArgIfExists(Object target, String method) {
        return invokeIfExists(target, method, new Class<?>[0], new Object[0]);
    }

    private static String invokeStringNoArgIfExists(Object target, String method) {
        Object out = invokeNoArgIfExists(target, method);
        return (out instanceof String s) ? s : null;
    }

    private static Object invokeIfExists(Object target, String method, Class<?>[] sig, Object[] args) {
        // A null target throws a NullPointerException here instead of returning null. Callers must
        // only pass non-null targets.
        Objects.requireNonNull(target, "target");
        try {
            // getMethod only finds public methods, including inherited ones. A non-public method
            // with this name is reported as absent (null).
            Method m = target.getClass().getMethod(method, sig);
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (NoSuchMethodException ignored) {
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Integer readInt(Object obj, String getterNameOrNull, String fieldName) {
        // 1) Try getter
        if (getterNameOrNull != null) {
            Object viaGetter = invokeNoArgIfExists(obj, getterNameOrNull);
            // floor rather than a cast, so negative fractional positions map to the block that
            // contains them. For example, -0.5 gives -1, where a plain (int) cast would give 0.
            if (viaGetter instanceof Number n) return (int) Math.floor(n.doubleValue());
        }

        // 2) Try public field
        try {
            Field f = obj.getClass().getField(fieldName);
            f.setAccessible(true);
            Object v = f.get(obj);
            if (v instanceof Number n) return (int) Math.floor(n.doubleValue());
        } catch (Throwable ignored) {
        }

        // 3) Try declared field (package-private / protected)
        try {
            Field f = obj.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            Object v = f.get(obj);
            if (v instanceof Number n) return (int) Math.floor(n.doubleValue());
        } catch (Throwable ignored) {
        }

        return null;
    }

    /**
     * These values stay on the thread until setCurrentPlayer is called again. firstRun uses them
     * only when the interacting player cannot be resolved.
     */
    private static final ThreadLocal<UUID> currentPlayerUuid = new ThreadLocal<>();
    private static final ThreadLocal<String> currentPlayerName = new ThreadLocal<>();

    /**
     * UUIDs of players last reported as OP through {@link #setCurrentPlayer}.
     */
    private static final Set<UUID> opCache = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Records the acting player's UUID and name for the calling thread (used by firstRun when the
     * interacting player cannot be resolved) and updates the OP cache.
     */
    public static void setCurrentPlayer(UUID uuid, String playerName, boolean isOp) {
        currentPlayerUuid.set(uuid);
        currentPlayerName.set(playerName);
        // The cache is updated on every call, so a player reported as non-OP loses OP treatment
        // immediately.
        if (isOp) opCache.add(uuid);
        else opCache.remove(uuid);
    }
}
