// Stands in for the Hytale server API: whether the player may dismiss a custom page.
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomPageLifetime {
    CanDismiss
}
