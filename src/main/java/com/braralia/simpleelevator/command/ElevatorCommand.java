/*
 * Provides the simpleelevator admin command, gated by the simpleelevator.admin permission, with
 * set, status and reload subcommands. All three share the config object the plugin created at
 * startup, and set and reload also share its elevator system and data folder. Set reads or changes
 * one of eight boolean settings, applying it to the config and to the live component that enforces
 * it, then saves it to the config file. Status prints the config values, and reload reads a fresh
 * config from disk and copies every value into the shared objects. Each subcommand runs
 * synchronously and returns an already completed future.
 */
package com.braralia.simpleelevator.command;

import com.braralia.simpleelevator.config.ElevatorConfig;
import com.braralia.simpleelevator.interactions.ElevatorDisguise;
import com.braralia.simpleelevator.protection.ElevatorProtectionStore;
import com.braralia.simpleelevator.system.ElevatorBreakGuard;
import com.braralia.simpleelevator.system.ElevatorCraftGuard;
import com.braralia.simpleelevator.system.ElevatorSystem;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.ParseResult;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.arguments.types.SingleArgumentType;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;
import com.hypixel.hytale.server.core.command.system.suggestion.SuggestionResult;

import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ElevatorCommand extends AbstractCommandCollection {
    /**
     * Names shown as suggestions and in the unknown-setting error. Each must also have a case in
     * getCurrentValue and applyValue, whose switches are what actually decide whether a name is
     * valid.
     */
    private static final List<String> SETTINGS = List.of(
            "teleportSound",
            "teleportParticles",
            "updateNotify",
            "allowCrafting",
            "opPrivateBypass",
            "opOnlyUse",
            "opOnlyInteract",
            "opOnlyBreak"
    );

    /**
     * Accepts any text at parse time, so a typo reaches executeAsync, which answers with the list
     * of valid names instead of a parse failure.
     */
    private static final SingleArgumentType<String> SETTING_ARG_TYPE =
            new SingleArgumentType<String>("setting", "teleportSound|teleportParticles|updateNotify|allowCrafting|opPrivateBypass|opOnlyUse|opOnlyInteract|opOnlyBreak", new String[0]) {
                @Override
                @Nullable
                public String parse(@Nonnull String input, @Nonnull ParseResult parseResult) {
                    return input; // runtime validation
                }

                @Override
                public void suggest(@Nonnull CommandSender sender, @Nonnull String textAlreadyEntered, int numParametersTyped, @Nonnull SuggestionResult result) {
                    // Suggests all eight names without filtering by what has already been typed.
                    for (String s : SETTINGS) result.suggest(s);
                }
            };

    public ElevatorCommand(ElevatorConfig cfg, ElevatorSystem system, File dataFolder) {
        super("simpleelevator", "Simple Elevator admin commands");
        requirePermission("simpleelevator.admin");

        // Subcommands receive the same cfg and system instances, so a change made by one is seen
        // by the others and by the running systems.
        addSubCommand(new SetCommand(cfg, system, dataFolder));
        addSubCommand(new StatusCommand(cfg));
        addSubCommand(new ReloadCommand(cfg, system, dataFolder));
    }

    /**
     * Without a value it reports the setting's current config value; with true or false it applies
     * the change live, persists it and confirms.
     */
    private static final class SetCommand extends AbstractAsyncCommand {
        private final RequiredArg<String> settingArg;
        /**
         * Optional, so that leaving it out turns the command into a query.
         */
        private final OptionalArg<Boolean> valueArg;

        private final ElevatorConfig cfg;
        private final ElevatorSystem system;
        private final File dataFolder;

        private static final String COLOR_GREEN = "#55FF55";
        private static final String COLOR_RED   = "#FF5555";

        SetCommand(ElevatorConfig cfg, ElevatorSystem system, File dataFolder) {
            super("set", "Get or change a Simple Elevator setting");
            this.cfg = cfg;
            this.system = system;
            this.dataFolder = dataFolder;

            settingArg = withRequiredArg("setting", "teleportSound | teleportParticles | updateNotify | allowCrafting | opPrivateBypass | opOnlyUse | opOnlyInteract | opOnlyBreak", SETTING_ARG_TYPE);
            valueArg = withOptionalArg("value", "true | false", ArgTypes.BOOLEAN);
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx) {
            // Trimmed but not case-folded, so " opOnlyUse " matches while "OpOnlyUse" falls
            // through to the unknown-setting path.
            String setting = ctx.get(settingArg).trim();
            // Looked up before validation; for an unknown name this yields false, but that value
            // is never shown.
            boolean current = getCurrentValue(setting);
            Boolean value = ctx.get(valueArg);

            // Query path, for a known name with no value. An unknown name with no value skips this
            // branch, and because configKey stays null below, it gets the unknown-setting message.
            if (value == null && SETTINGS.contains(setting)) {
                ctx.sender().sendMessage(
                        Message.raw("[SimpleElevator] " + setting + " is currently: " + current)
                                .color(current ? COLOR_GREEN : COLOR_RED)
                                .bold(true)
                );
                return CompletableFuture.completedFuture(null);
            }

            // applyValue changes the config and live state in one step and returns the key to
            // persist, or null for an unknown name. This means value is non-null whenever
            // configKey is.
            String configKey = value == null ? null : applyValue(setting, value);
            if (configKey == null) {
                ctx.sender().sendMessage(
                        Message.raw("[SimpleElevator] Unknown setting \"" + setting + "\". Valid: " + String.join(", ", SETTINGS))
                                .color(COLOR_RED)
                );
                return CompletableFuture.completedFuture(null);
            }

            // A failed save does not undo the change: the in-memory config and live components
            // keep the new value, and the confirmation below is still sent.
            if (!cfg.saveSetting(dataFolder, configKey, value)) {
                ctx.sender().sendMessage(
                        Message.raw("[SimpleElevator] Could not save " + setting + " to config.properties: it applies until restart.")
                                .color(COLOR_RED)
                );
            }

            ctx.sender().sendMessage(
                    Message.raw("[SimpleElevator] " + setting + " set to: " + value)
                            .color(value ? COLOR_GREEN : COLOR_RED)
                            .bold(true)
            );
            return CompletableFuture.completedFuture(null);
        }

        /**
         * Mirrors SETTINGS; unknown names map to false rather than throwing.
         */
        private boolean getCurrentValue(String setting) {
            return switch (setting) {
                case "teleportSound" -> cfg.isTeleportSoundEnabled();
                case "teleportParticles" -> cfg.isTeleportParticlesEnabled();
                case "updateNotify" -> cfg.isUpdateNotifyEnabled();
                case "allowCrafting" -> cfg.isAllowCrafting();
                case "opPrivateBypass" -> cfg.isPrivateOpBypass();
                case "opOnlyUse" -> cfg.isOpOnlyUse();
                case "opOnlyInteract" -> cfg.isOpOnlyInteract();
                case "opOnlyBreak" -> cfg.isOpOnlyBreak();
                default -> false;
            };
        }

        @Nullable
        private String applyValue(String setting, boolean value) {
            switch (setting) {
                case "teleportSound" -> {
                    cfg.setTeleportSoundEnabled(value);
                    system.setTeleportSoundEnabled(value);
                    return "teleportSound";
                }
                case "teleportParticles" -> {
                    cfg.setTeleportParticlesEnabled(value);
                    system.setTeleportParticlesEnabled(value);
                    return "teleportParticles";
                }
                case "updateNotify" -> {
                    cfg.setUpdateNotifyEnabled(value);
                    return "updateNotify";
                }
                case "allowCrafting" -> {
                    cfg.setAllowCrafting(value);
                    ElevatorCraftGuard.setAllowCrafting(value);
                    return "allowCrafting";
                }
                case "opPrivateBypass" -> {
                    cfg.setPrivateOpBypass(value);
                    ElevatorProtectionStore.setOpBypass(value);
                    return "opPrivateBypass";
                }
                case "opOnlyUse" -> {
                    cfg.setOpOnlyUse(value);
                    system.setOpOnlyUse(value);
                    return "opOnlyUse";
                }
                case "opOnlyInteract" -> {
                    cfg.setOpOnlyInteract(value);
                    ElevatorDisguise.setOpOnly(value);
                    return "opOnlyInteract";
                }
                case "opOnlyBreak" -> {
                    cfg.setOpOnlyBreak(value);
                    ElevatorBreakGuard.setOpOnlyBreak(value);
                    return "opOnlyBreak";
                }
                default -> {
                    return null;
                }
            }
        }
    }

    /**
     * Prints a header, one line per setting in the same order as SETTINGS, and a footer, framed by
     * blank lines. Values come from the shared config, which set and reload keep current.
     */
    private static final class StatusCommand extends AbstractAsyncCommand {
        private final ElevatorConfig cfg;

        private static final String COLOR_GREEN = "#55FF55";
        private static final String COLOR_RED   = "#FF5555";
        private static final String COLOR_GRAY  = "#777777";
        private static final String COLOR_BLUE  = "#2bb8ff";

        private static final String HEADER_BAR = "===[ ";
        private static final String HEADER_TITLE = "SIMPLE ELEVATOR SETTINGS";
        private static final String HEADER_BAR_END = " ]===";
        private static final String FOOTER = "=================================";

        StatusCommand(ElevatorConfig cfg) {
            super("status", "Show all Simple Elevator settings");
            this.cfg = cfg;
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx) {
            // Single-space messages act as blank separator lines around the block.
            ctx.sender().sendMessage(Message.raw(" "));

            ctx.sender().sendMessage(
                    Message.join(
                            Message.raw(HEADER_BAR).color(COLOR_GRAY).bold(true),
                            Message.raw(HEADER_TITLE).color(COLOR_BLUE).bold(true),
                            Message.raw(HEADER_BAR_END).color(COLOR_GRAY).bold(true)
                    )
            );

            sendSetting(ctx, "teleportSound", cfg.isTeleportSoundEnabled());
            sendSetting(ctx, "teleportParticles", cfg.isTeleportParticlesEnabled());
            sendSetting(ctx, "updateNotify", cfg.isUpdateNotifyEnabled());
            sendSetting(ctx, "allowCrafting", cfg.isAllowCrafting());
            sendSetting(ctx, "opPrivateBypass", cfg.isPrivateOpBypass());
            sendSetting(ctx, "opOnlyUse", cfg.isOpOnlyUse());
            sendSetting(ctx, "opOnlyInteract", cfg.isOpOnlyInteract());
            sendSetting(ctx, "opOnlyBreak", cfg.isOpOnlyBreak());

            ctx.sender().sendMessage(Message.raw(FOOTER).color(COLOR_GRAY).bold(true));
            ctx.sender().sendMessage(Message.raw(" "));

            return CompletableFuture.completedFuture(null);
        }

        /**
         * Only the tag is coloured, green for true and red for false; the name keeps the default
         * colour.
         */
        private static void sendSetting(CommandContext ctx, String name, boolean value) {
            String tag = value ? " [ TRUE ]" : " [FALSE]";
            ctx.sender().sendMessage(
                    Message.join(
                            Message.raw(tag).color(value ? COLOR_GREEN : COLOR_RED).bold(true),
                            Message.raw(" " + name)
                    )
            );
        }
    }

    /**
     * Rereads the config file and copies each value into the existing config object rather than
     * replacing it, because the plugin and the other subcommands hold references to that same
     * instance. Nothing is saved back to disk.
     */
    private static final class ReloadCommand extends AbstractAsyncCommand {
        private final ElevatorConfig cfg;
        private final ElevatorSystem system;
        private final File dataFolder;

        private static final String COLOR_BLUE = "#2bb8ff";
        private static final String COLOR_RED  = "#FF5555";

        ReloadCommand(ElevatorConfig cfg, ElevatorSystem system, File dataFolder) {
            super("reload", "Reload Simple Elevator settings from config.properties");
            this.cfg = cfg;
            this.system = system;
            this.dataFolder = dataFolder;
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx) {
            try {
                ElevatorConfig fresh = ElevatorConfig.loadOrCreate(dataFolder);

                // All eight values are copied, including updateNotify, which only decides whether
                // the checker starts at the next setup.
                cfg.setTeleportSoundEnabled(fresh.isTeleportSoundEnabled());
                cfg.setTeleportParticlesEnabled(fresh.isTeleportParticlesEnabled());
                cfg.setUpdateNotifyEnabled(fresh.isUpdateNotifyEnabled());
                cfg.setAllowCrafting(fresh.isAllowCrafting());
                cfg.setPrivateOpBypass(fresh.isPrivateOpBypass());
                cfg.setOpOnlyUse(fresh.isOpOnlyUse());
                cfg.setOpOnlyInteract(fresh.isOpOnlyInteract());
                cfg.setOpOnlyBreak(fresh.isOpOnlyBreak());

                // Only the three flags the elevator system holds are passed to it; the other flags
                // live in static state on the guards, the disguise interaction and the protection
                // store.
                system.setTeleportSoundEnabled(fresh.isTeleportSoundEnabled());
                system.setTeleportParticlesEnabled(fresh.isTeleportParticlesEnabled());
                system.setOpOnlyUse(fresh.isOpOnlyUse());

                ElevatorDisguise.setOpOnly(fresh.isOpOnlyInteract());
                ElevatorCraftGuard.setAllowCrafting(fresh.isAllowCrafting());
                ElevatorProtectionStore.setOpBypass(fresh.isPrivateOpBypass());
                ElevatorBreakGuard.setOpOnlyBreak(fresh.isOpOnlyBreak());

                ctx.sender().sendMessage(Message.raw("[SimpleElevator] Settings reloaded from config.properties.")
                        .color(COLOR_BLUE).bold(true));
            } catch (Throwable t) {
                ctx.sender().sendMessage(Message.raw("[SimpleElevator] Reload failed: " + t.getClass().getSimpleName()
                                + (t.getMessage() != null ? " - " + t.getMessage() : ""))
                        .color(COLOR_RED).bold(true));
            }
            return CompletableFuture.completedFuture(null);
        }
    }
}
