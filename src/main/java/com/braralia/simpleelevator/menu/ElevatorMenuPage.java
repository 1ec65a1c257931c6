/*
 * Shows and handles a menu for one elevator block at fixed coordinates, opened for one player.
 * `build` fills the UI template from the direction store, the protection store, the block's
 * current type and the player's hotbar, and binds each button to an event carrying an Action
 * string. `handleDataEvent` switches on that Action and calls `canEdit` before each case that
 * changes the block, its direction, its privacy or its player list. It applies the change through
 * `ElevatorDisguise` or the stores, then calls `rebuild` to redraw the page. Fields named pending
 * pass feedback from the handler to the next `build`, which reads and resets them.
 */
package com.braralia.simpleelevator.menu;

import com.braralia.simpleelevator.direction.ElevatorDirectionStore;
import com.braralia.simpleelevator.direction.ElevatorFacing;
import com.braralia.simpleelevator.interactions.ElevatorDisguise;
import com.braralia.simpleelevator.protection.ElevatorProtectionStore;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;

public final class ElevatorMenuPage extends InteractiveCustomUIPage<ElevatorMenuData> {

    private static final String UI_FILE = "Pages/SimpleElevator_Menu.ui";
    /**
     * Whitelist rows in the template; longer lists show only their first 21 names plus the "more"
     * label.
     */
    private static final int MAX_ROWS = 21;

    private final PlayerRef playerRef;
    private final World world;
    private final int x, y, z;
    private final String heldBlockId;
    /**
     * Resolved once in the constructor and null if lookup fails; passed to `canEdit` and
     * `setPrivate`.
     */
    private final UUID playerUuid;
    private final String playerName;
    private final boolean isOp;

    /**
     * -1 means no slot feedback; `PickSlot` sets it, and the next `build` clears it.
     */
    private volatile int pendingSlotIndex = -1;
    private volatile boolean pendingSlotOk = false;
    /**
     * When set, shown for one `build` instead of the label read from the block.
     */
    private volatile String pendingDisguiseValue = null;

    public ElevatorMenuPage(@Nonnull PlayerRef playerRef, @Nonnull World world, int x, int y, int z, String heldBlockId, boolean isOp) {
        super(playerRef, CustomPageLifetime.CanDismiss, ElevatorMenuData.CODEC);
        this.playerRef = playerRef;
        this.world = world;
        this.x = x; this.y = y; this.z = z;
        this.heldBlockId = heldBlockId;
        this.isOp = isOp;
        this.playerUuid = resolveUuid(playerRef);
        this.playerName = resolveName(playerRef);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        cmd.append(UI_FILE);
        cmd.set("#SESubTitle.Text", x + ", " + y + ", " + z);

        String pendingValue = this.pendingDisguiseValue;
        // Cleared right after reading, so the override appears only once.
        this.pendingDisguiseValue = null;
        cmd.set("#SECurrentDisguiseValue.Text", pendingValue != null ? pendingValue : currentDisguiseLabel());

        ElevatorFacing currentFacing = ElevatorDirectionStore.getFacing(world, x, y, z);
        // The button for the stored facing is disabled; None is disabled when no facing is stored.
        cmd.set("#SEDirNorthBtn.Disabled", currentFacing == ElevatorFacing.NORTH);
        cmd.set("#SEDirEastBtn.Disabled", currentFacing == ElevatorFacing.EAST);
        cmd.set("#SEDirSouthBtn.Disabled", currentFacing == ElevatorFacing.SOUTH);
        cmd.set("#SEDirWestBtn.Disabled", currentFacing == ElevatorFacing.WEST);
        cmd.set("#SEDirNoneBtn.Disabled", currentFacing == null);

        boolean isPrivate = ElevatorProtectionStore.isPrivate(world, x, y, z);
        // Exactly one of the two privacy buttons is visible; both send the same toggle.
        cmd.set("#SEPrivateOnBtn.Visible", isPrivate);
        cmd.set("#SEPrivateOffBtn.Visible", !isPrivate);

        int pickedSlot = pendingSlotIndex;
        boolean pickedOk = pendingSlotOk;
        // Only the index is reset; the stale ok flag has no effect, because no slot matches -1.
        this.pendingSlotIndex = -1;
        for (int i = 0; i < 9; i++) {
            // Example: picking slot 3 when the disguise fails shows only #SEHotBad3.
            cmd.set("#SEHotOk" + i + ".Visible", i == pickedSlot && pickedOk);
            cmd.set("#SEHotBad" + i + ".Visible", i == pickedSlot && !pickedOk);
        }

        String[] hotbar = readHotbarIds(ref, store);
        for (int i = 0; i < 9; i++) {
            String id = hotbar[i];
            // Empty slots are disabled and get no binding, so they never send `PickSlot`.
            boolean hasItem = id != null && !id.isBlank();
            cmd.set("#SEHotSlot" + i + ".Disabled", !hasItem);
            if (hasItem) {
                cmd.set("#SEHotIcon" + i + ".ItemId", id);
                // The event carries the item id and the slot as strings; the handler parses the
                // slot back to an int.
                events.addEventBinding(CustomUIEventBindingType.Activating, "#SEHotSlot" + i,
                        new EventData(Map.of("Action", "PickSlot", "Value", id, "Slot", String.valueOf(i))), false);
            }
        }

        List<String> whitelist = ElevatorProtectionStore.getWhitelist(world, x, y, z);
        for (int i = 0; i < MAX_ROWS; i++) {
            // Example: three names make rows 0 to 2 visible and hide rows 3 to 20.
            boolean used = i < whitelist.size();
            cmd.set("#SERow" + i + ".Visible", used);
            if (used) {
                String name = whitelist.get(i);
                cmd.set("#SEPName" + i + ".Text", name);
                // The delete button sends the name, not the row index, so removal goes by name.
                events.addEventBinding(CustomUIEventBindingType.Activating, "#SEPDel" + i,
                        new EventData(Map.of("Action", "RemovePlayer", "Value", name)), false);
            }
        }
        cmd.set("#SEMoreLabel.Visible", whitelist.size() > MAX_ROWS);

        events.addEventBinding(CustomUIEventBindingType.Activating, "#SEApplyBlockBtn",
                new EventData(Map.of("Action", "ApplyBlock", "@SEBlockIdField", "#SEBlockIdField.Value")), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#SEResetBtn",
                new EventData(Map.of("Action", "ResetBlock")), false);

        events.addEventBinding(CustomUIEventBindingType.Activating, "#SEDirNorthBtn",
                new EventData(Map.of("Action", "Dir", "Value", "north")), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#SEDirEastBtn",
                new EventData(Map.of("Action", "Dir", "Value", "east")), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#SEDirSouthBtn",
                new EventData(Map.of("Action", "Dir", "Value", "south")), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#SEDirWestBtn",
                new EventData(Map.of("Action", "Dir", "Value", "west")), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#SEDirNoneBtn",
                new EventData(Map.of("Action", "Dir", "Value", "none")), false);

        events.addEventBinding(CustomUIEventBindingType.Activating, "#SEPrivateOnBtn",
                new EventData(Map.of("Action", "TogglePrivate")), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#SEPrivateOffBtn",
                new EventData(Map.of("Action", "TogglePrivate")), false);

        events.addEventBinding(CustomUIEventBindingType.Activating, "#SEAddPlayerBtn",
                new EventData(Map.of("Action", "AddPlayer", "@SEPlayerField", "#SEPlayerField.Value")), false);

        events.addEventBinding(CustomUIEventBindingType.Activating, "#SECloseBtn",
                new EventData(Map.of("Action", "Close")), false);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull ElevatorMenuData data) {
        // A null action becomes "" and reaches the default case, so the page is still rebuilt.
        String action = data.action == null ? "" : data.action;
        switch (action) {
            case "ApplyBlock" -> {
                // A failed permission check breaks out of the switch, which skips the change; the
                // page is still rebuilt.
                if (!ElevatorProtectionStore.canEdit(world, x, y, z, playerUuid, isOp)) break;
                String id = data.blockField == null ? "" : data.blockField.trim();
                // Short-circuit order: a blank id is rejected before availability is checked, and
                // availability before the block is changed. The label is overridden only when the
                // apply returns true.
                if (!id.isBlank()
                        && ElevatorDisguise.isDisguiseAvailable(world, x, y, z, id)
                        && ElevatorDisguise.applyDisguiseBlock(world, x, y, z, id, store)) {
                    pendingDisguiseValue = stripStar(id);
                }
            }
            case "PickSlot" -> {
                if (!ElevatorProtectionStore.canEdit(world, x, y, z, playerUuid, isOp)) break;
                String id = data.value == null ? "" : data.value.trim();
                boolean ok = !id.isBlank()
                        && ElevatorDisguise.isDisguiseAvailable(world, x, y, z, id)
                        && ElevatorDisguise.applyDisguiseBlock(world, x, y, z, id, store);
                if (ok) pendingDisguiseValue = stripStar(id);
                try {
                    // The disguise is applied even if the slot is unparsable or outside 0 to 8;
                    // then no slot shows feedback.
                    int idx = Integer.parseInt(data.slot == null ? "" : data.slot.trim());
                    if (idx >= 0 && idx < 9) {
                        pendingSlotIndex = idx;
                        pendingSlotOk = ok;
                    }
                } catch (NumberFormatException ignored) {}
            }
            case "ResetBlock" -> {
                if (!ElevatorProtectionStore.canEdit(world, x, y, z, playerUuid, isOp)) break;
                // A null id is passed as the reset request.
                ElevatorDisguise.applyDisguiseBlock(world, x, y, z, null, store);
                ElevatorFacing f = ElevatorDirectionStore.getFacing(world, x, y, z);
                // After a reset, the label shows the facing suffix, for example "East" for EAST,
                // or "-" when no facing is stored.
                pendingDisguiseValue = f != null ? dirSuffix(f) : "-";
            }
            case "Dir" -> {
                if (!ElevatorProtectionStore.canEdit(world, x, y, z, playerUuid, isOp)) break;
                // A null facing skips `dirSuffix` below and shows "-".
                ElevatorFacing facing = ElevatorFacing.fromString(data.value);
                ElevatorDisguise.applyFacing(world, x, y, z, facing, store);
                String current = currentDisguiseLabel();
                // The label is overridden only when the block shows no state suffix or just a
                // direction; another disguise label read from the block is kept.
                if (current.equals("-") || isDirSuffix(current)) {
                    pendingDisguiseValue = facing != null ? dirSuffix(facing) : "-";
                }
            }
            case "TogglePrivate" -> {
                if (!ElevatorProtectionStore.canEdit(world, x, y, z, playerUuid, isOp)) break;
                // Stores the inverse of the current state, with the toggling player's UUID.
                ElevatorProtectionStore.setPrivate(world, x, y, z,
                        !ElevatorProtectionStore.isPrivate(world, x, y, z), playerUuid);
            }
            case "AddPlayer" -> {
                String name = data.playerField == null ? "" : data.playerField.trim();
                // A blank name is dropped before the permission check runs.
                if (!name.isBlank() && ElevatorProtectionStore.canEdit(world, x, y, z, playerUuid, isOp)) {
                    ElevatorProtectionStore.addPlayer(world, x, y, z, name);
                }
            }
            case "RemovePlayer" -> {
                String name = data.value == null ? "" : data.value.trim();
                if (!name.isBlank() && ElevatorProtectionStore.canEdit(world, x, y, z, playerUuid, isOp)) {
                    ElevatorProtectionStore.removePlayer(world, x, y, z, name);
                }
            }
            // Returns before `rebuild` so a closed page is not redrawn.
            case "Close" -> { tryClose(); return; }
            default -> {}
        }
        rebuild();
    }

    /**
     * Removes all leading stars, for example "**Stone" becomes "Stone"; null gives "".
     */
    private static String stripStar(String id) {
        String out = id == null ? "" : id.trim();
        while (out.startsWith("*")) out = out.substring(1);
        return out;
    }

    private static String dirSuffix(ElevatorFacing f) {
        // A switch expression over the enum with no default must cover every constant to compile.
        return switch (f) {
            case NORTH -> "North";
            case EAST -> "East";
            case SOUTH -> "South";
            case WEST -> "West";
        };
    }

    private static boolean isDirSuffix(String s) {
        // Case-insensitive, so it matches labels taken from block ids in any case.
        return "North".equalsIgnoreCase(s) || "East".equalsIgnoreCase(s)
                || "South".equalsIgnoreCase(s) || "West".equalsIgnoreCase(s);
    }

    // Shows the state suffix of the block type id, "-" when it has none, "?" when unknown
    private String currentDisguiseLabel() {
        try {
            BlockType bt = ElevatorDisguise.getBlockTypeAt(world, x, y, z);
            if (bt == null) return "?";
            String id = bt.getId();
            // Example: an id "Lift_State_Definitions_North" yields "North"; an id without the
            // marker yields "-".
            int idx = id.indexOf("_State_Definitions_");
            return idx < 0 ? "-" : id.substring(idx + "_State_Definitions_".length());
        } catch (Throwable t) {
            return "?";
        }
    }

    // Reads item ids of the player's hotbar via reflection; missing slots stay null
    private String[] readHotbarIds(Ref<EntityStore> ref, Store<EntityStore> store) {
        // One entry per UI hotbar slot; an unfilled entry makes `build` disable that slot.
        String[] out = new String[9];
        try {
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player == null) return out;

            Object inv = callNoArg(player, "getInventory");
            Object hotbar = callNoArg(inv, "getHotbar");
            if (hotbar == null) return out;

            // Defaults to 9 when neither size method returns a Number, and is capped at 9 to match
            // the UI.
            int size = 9;
            Object s = callNoArg(hotbar, "getSize");
            if (s == null) s = callNoArg(hotbar, "getCapacity");
            if (s instanceof Number n) size = Math.min(9, n.intValue());

            for (int i = 0; i < size; i++) {
                Object stack = callGetItemStack(hotbar, i);
                if (stack == null) continue;

                Object empty = callNoArg(stack, "isEmpty");
                // Only a Boolean true skips a stack; any other result from `isEmpty`, including
                // null, is treated as non-empty.
                if (empty instanceof Boolean b && b) continue;

                String id = itemIdOf(stack);
                if (id != null && !id.isBlank()) out[i] = id.trim();
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * `getMethod` finds only public methods; a null target or any failure gives null, so chained
     * calls return null instead of throwing.
     */
    private static Object callNoArg(Object target, String method) {
        if (target == null) return null;
        try {
            Method m = target.getClass().getMethod(method);
            m.setAccessible(true);
            return m.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Object callGetItemStack(Object container, int slot) {
        // Tries each one-argument `getItemStack` overload, narrowing the slot to its parameter
        // type; the first successful call wins, and other parameter types are skipped.
        for (Method m : container.getClass().getMethods()) {
            if (!m.getName().equals("getItemStack") || m.getParameterCount() != 1) continue;
            Class<?> p = m.getParameterTypes()[0];
            try {
                m.setAccessible(true);
                if (p == short.class || p == Short.class) return m.invoke(container, (short) slot);
                if (p == int.class || p == Integer.class) return m.invoke(container, slot);
                if (p == byte.class || p == Byte.class) return m.invoke(container, (byte) slot);
            } catch (Throwable ignored) {}
        }
        return null;
    }

    private static String itemIdOf(Object stack) {
        // Tries `getItemId`, then `getId` on the stack, then `getId` on `getItem`; the first
        // non-blank String wins.
        for (String m : new String[]{"getItemId", "getId"}) {
            Object v = callNoArg(stack, m);
            if (v instanceof String s && !s.isBlank()) return s;
        }
        Object item = callNoArg(stack, "getItem");
        if (item != null) {
            Object v = callNoArg(item, "getId");
            if (v instanceof String s && !s.isBlank()) return s;
        }
        return null;
    }

    // Looks up a declared close() method up the class hierarchy and invokes it
    private void tryClose() {
        // Walks from this class toward `Object`, using `getDeclaredMethod` so a non-public `close`
        // is found too. It stops at the first match, even if invoking it fails.
        Class<?> c = getClass();
        while (c != null) {
            try {
                Method m = c.getDeclaredMethod("close");
                m.setAccessible(true);
                m.invoke(this);
                return;
            } catch (NoSuchMethodException ignored) {
                c = c.getSuperclass();
            } catch (Throwable ignored) {
                return;
            }
        }
    }

    private static UUID resolveUuid(PlayerRef ref) {
        try {
            // Any failure gives null, which is then passed to the permission checks.
            return ref.getUuid();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Prefers the username, then `getName` and `getDisplayName`, lowercased with the root locale.
     * Returns null if none gives a non-blank value.
     */
    private static String resolveName(PlayerRef ref) {
        try {
            String s = ref.getUsername();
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
}
