/*
 * Bootstraps the elevator plugin. Setup resolves a data folder, loads the config from it and
 * initialises the direction and protection stores there. It then pushes config flags into the
 * static guards and the disguise interaction, registers the interaction codec by reflection, and
 * registers the entity-store systems and the admin command. The same config object, elevator
 * system and folder are handed to the command, so runtime changes reach the live components.
 * Shutdown closes both stores before the base shutdown.
 */
package com.braralia.simpleelevator;

import com.braralia.simpleelevator.command.ElevatorCommand;
import com.braralia.simpleelevator.config.ElevatorConfig;
import com.braralia.simpleelevator.direction.ElevatorDirectionStore;
import com.braralia.simpleelevator.interactions.ElevatorDisguise;
import com.braralia.simpleelevator.protection.ElevatorProtectionStore;
import com.braralia.simpleelevator.system.ElevatorBreakGuard;
import com.braralia.simpleelevator.system.ElevatorCraftGuard;
import com.braralia.simpleelevator.system.ElevatorSystem;
import com.braralia.simpleelevator.update.UpdateChecker;
import com.braralia.simpleelevator.update.UpdateNotify;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.logging.Level;

import javax.annotation.Nonnull;

public class SimpleElevatorPlugin extends JavaPlugin {
    /**
     * Default update feed; setup lets the system property simpleelevator.updateUrl override it.
     */
    private static final String UPDATE_JSON_URL = "https://updates.example/hytale/SimpleElevatorUpdate.json";
    private static final String CURRENT_VERSION ="4.0.2-275";

    /**
     * Set once in setup and handed to the admin command, which changes this same config object in
     * place.
     */
    private ElevatorConfig cfg;
    private ElevatorSystem elevatorSystem;
    private File dataFolder;

    public SimpleElevatorPlugin(@Nonnull JavaPluginInit init) { super(init); }

    @Override
    protected void setup() {
        super.setup();
        getLogger().at(Level.INFO).log("[Simple Elevator] Starting...");

        // The folder must be known before the config and stores load from it; when no accessor
        // works it falls back to a relative mods path.
        dataFolder = resolveDataFolderSafely();
        cfg = ElevatorConfig.loadOrCreate(dataFolder);

        // Both stores keep their data in the plugin folder and are closed again in shutdown.
        ElevatorDirectionStore.init(dataFolder);
        ElevatorProtectionStore.init(dataFolder);

        // Static flags are pushed before any system is registered, so the guards start with the
        // configured behaviour.
        ElevatorDisguise.setOpOnly(cfg.isOpOnlyInteract());
        ElevatorProtectionStore.setOpBypass(cfg.isPrivateOpBypass());
        ElevatorBreakGuard.setOpOnlyBreak(cfg.isOpOnlyBreak());
        ElevatorCraftGuard.setAllowCrafting(cfg.isAllowCrafting());

        // Registration failures are logged, never thrown, so startup continues even if the
        // elevator interaction cannot be registered.
        registerInteractionCodecVerySafely();

        // The system takes its initial flags here; the set and reload subcommands later change
        // them through its setters.
        elevatorSystem = new ElevatorSystem(
                cfg.isTeleportSoundEnabled(),
                cfg.isTeleportParticlesEnabled(),
                cfg.isOpOnlyUse()
        );
        getEntityStoreRegistry().registerSystem(elevatorSystem);
        getEntityStoreRegistry().registerSystem(new ElevatorBreakGuard());
        getEntityStoreRegistry().registerSystem(new ElevatorCraftGuard());

        getCommandRegistry().registerCommand(new ElevatorCommand(cfg, elevatorSystem, dataFolder));

        getLogger().at(Level.INFO).log("[Simple Elevator] Started.");

        // Checked only at startup: toggling updateNotify through the command changes the stored
        // value but neither starts nor stops a checker until the next setup.
        if (cfg.isUpdateNotifyEnabled() ) {
            UpdateChecker checker = new UpdateChecker(System.getProperty("simpleelevator.updateUrl", UPDATE_JSON_URL), CURRENT_VERSION);
            checker.startAsync();
            getEntityStoreRegistry().registerSystem(new UpdateNotify(checker));
        }
    }

    /**
     * Finds the interaction codec registry and tries each public method named register with four
     * argument orders of type id, codec and class, stopping at the first call that succeeds.
     * getMethods returns methods in no fixed order, so when several overloads fit, the one used
     * can vary. Every throwable is logged as severe rather than propagated.
     */
    private void registerInteractionCodecVerySafely() {
        try {
            Object registry = getCodecRegistry(Interaction.CODEC);
            getLogger().at(Level.INFO).log("[Simple Elevator] Interaction codec registry class: " + registry.getClass().getName());

            String id = ElevatorDisguise.TYPE_ID;
            Object codec = ElevatorDisguise.CODEC;

            // Counts the register overloads seen, only so the warning can report how many rejected
            // every ordering.
            int registerCount = 0;

            for (Method m : registry.getClass().getMethods()) {
                if (!m.getName().equals("register")) continue;
                registerCount++;

                String sig = Arrays.toString(m.getParameterTypes());

                if (tryInvoke(m, registry, id, codec)) {
                    getLogger().at(Level.INFO).log("[Simple Elevator] Registered interaction (String,Codec) via " + sig);
                    return;
                }
                if (tryInvoke(m, registry, id, ElevatorDisguise.class, codec)) {
                    getLogger().at(Level.INFO).log("[Simple Elevator] Registered interaction (String,Class,Codec) via " + sig);
                    return;
                }
                if (tryInvoke(m, registry, id, codec, ElevatorDisguise.class)) {
                    getLogger().at(Level.INFO).log("[Simple Elevator] Registered interaction (String,Codec,Class) via " + sig);
                    return;
                }
                if (tryInvoke(m, registry, ElevatorDisguise.class, id, codec)) {
                    getLogger().at(Level.INFO).log("[Simple Elevator] Registered interaction (Class,String,Codec) via " + sig);
                    return;
                }

            }

            // Reached only when every overload rejected all four orders, either by signature or by
            // throwing.
            getLogger().at(Level.WARNING).log("[Simple Elevator] Found " + registerCount + " register(...) methods but none matched. Your registry signature differs.");
        } catch (Throwable t) {
            getLogger().at(Level.SEVERE).log("[Simple Elevator] FAILED to register interaction codec: "
                    + t.getClass().getName() + " - " + t.getMessage());
        }
    }

    /**
     * Returns true only if the parameter count matches, each argument fits its parameter type and
     * the invocation itself does not throw. Any exception, including one from inside the registry
     * method, becomes false, so the caller moves on to the next candidate.
     */
    private boolean tryInvoke(Method m, Object target, Object... args) {
        try {
            if (m.getParameterCount() != args.length) return false;

            Class<?>[] p = m.getParameterTypes();
            for (int i = 0; i < p.length; i++) {
                Object a = args[i];
                // A null argument fits any reference parameter but not a primitive, which cannot
                // receive null.
                if (a == null) {
                    if (p[i].isPrimitive()) return false;
                    continue;
                }
                if (!isAssignable(p[i], a.getClass())) return false;
            }

            m.setAccessible(true);
            m.invoke(target, args);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Needed because isAssignableFrom(int.class, Integer.class) is false even though reflective
     * invoke unboxes an Integer into an int parameter. For example, param long with arg Long
     * returns true here, while param long with arg Integer returns false.
     */
    private boolean isAssignable(Class<?> param, Class<?> arg) {
        if (param.isAssignableFrom(arg)) return true;

        // primitive wrapper compatibility
        if (param.isPrimitive()) {
            if (param == boolean.class) return arg == Boolean.class;
            if (param == int.class) return arg == Integer.class;
            if (param == long.class) return arg == Long.class;
            if (param == double.class) return arg == Double.class;
            if (param == float.class) return arg == Float.class;
            if (param == short.class) return arg == Short.class;
            if (param == byte.class) return arg == Byte.class;
            if (param == char.class) return arg == Character.class;
        }
        return false;
    }

    /**
     * Tries three accessor names in turn via public getMethod. A missing method moves on to the
     * next name, and so does a method that returns neither a File nor a String (null included).
     * Any other failure, such as the accessor throwing, abandons the search and
     * mods/SimpleElevator is used.
     */
    private File resolveDataFolderSafely() {
        try {
            for (String m : new String[]{"getDataFolder", "getDataDirectory", "getFolder"}) {
                try {
                    Object out = this.getClass().getMethod(m).invoke(this);
                    if (out instanceof File f) return f;
                    if (out instanceof String s) return new File(s);
                } catch (NoSuchMethodException ignored) {}
            }
        } catch (Throwable ignored) {}
        return new File("mods/SimpleElevator");
    }

    @Override
    protected void shutdown() {
        getLogger().at(Level.INFO).log("[Simple Elevator] Stopping...");
        // Both stores are closed before the base shutdown runs.
        ElevatorDirectionStore.shutdown();
        ElevatorProtectionStore.shutdown();
        super.shutdown();
    }
}
