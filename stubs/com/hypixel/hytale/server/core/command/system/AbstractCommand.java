// Stands in for the Hytale server API: a command with its permission, sub-commands and arguments.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.Argument;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.SingleArgumentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

public abstract class AbstractCommand {
    private final String name;
    private String permission;
    private final Map<String, AbstractCommand> subCommands = new LinkedHashMap<>();
    private final List<Argument<?>> arguments = new ArrayList<>();

    protected AbstractCommand(String name, String description) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    protected void requirePermission(String permission) {
        this.permission = permission;
    }

    protected void addSubCommand(AbstractCommand command) {
        subCommands.put(command.name, command);
    }

    protected <T> RequiredArg<T> withRequiredArg(String name, String description, SingleArgumentType<T> type) {
        RequiredArg<T> arg = new RequiredArg<>(name, type);
        arguments.add(arg);
        return arg;
    }

    protected <T> OptionalArg<T> withOptionalArg(String name, String description, SingleArgumentType<T> type) {
        OptionalArg<T> arg = new OptionalArg<>(name, type);
        arguments.add(arg);
        return arg;
    }

    protected CompletableFuture<Void> execute(CommandContext ctx) {
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Runs this command on the words typed after its name: checks the permission (permitted tells
     * whether the sender holds one), picks the sub-command, parses the arguments, and waits for it.
     */
    public void run(CommandSender sender, Predicate<String> permitted, String path, List<String> words) {
        if (permission != null && !permitted.test(permission)) {
            sender.sendMessage(Message.raw("You do not have permission to use /" + path + " (" + permission + ")"));
            return;
        }
        if (!subCommands.isEmpty()) {
            AbstractCommand sub = words.isEmpty() ? null : subCommands.get(words.get(0));
            if (sub == null) {
                sender.sendMessage(Message.raw("Usage: /" + path + " <" + String.join("|", subCommands.keySet()) + ">"));
            } else {
                sub.run(sender, permitted, path + " " + sub.name, words.subList(1, words.size()));
            }
            return;
        }
        Map<Argument<?>, Object> values = new HashMap<>();
        ParseResult result = new ParseResult();
        for (int i = 0; i < arguments.size() && result.getFailure() == null; i++) {
            Argument<?> arg = arguments.get(i);
            if (i < words.size()) values.put(arg, arg.getType().parse(words.get(i), result));
            else if (arg.isRequired()) result.fail("Missing <" + arg.getName() + ">");
        }
        if (result.getFailure() == null && words.size() > arguments.size()) result.fail("Too many arguments");
        if (result.getFailure() != null) {
            sender.sendMessage(Message.raw(result.getFailure() + ". Usage: /" + path + usage()));
            return;
        }
        execute(new CommandContext(sender, values)).join();
    }

    private String usage() {
        StringBuilder sb = new StringBuilder();
        for (Argument<?> arg : arguments) {
            sb.append(arg.isRequired() ? " <" : " [").append(arg.getName()).append(": ")
                    .append(arg.getType().getUsage()).append(arg.isRequired() ? ">" : "]");
        }
        return sb.toString();
    }
}
