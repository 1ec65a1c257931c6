// Stands in for the Hytale server API: who runs a command and is told its answers.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

public interface CommandSender {
    void sendMessage(Message message);
}
