// Stands in for the Hytale server API: interaction cooldowns; the stand-in keeps none.
package com.hypixel.hytale.server.core.modules.interaction.interaction;

public final class CooldownHandler {
}
