// Stands in for the Hytale server API: how an interaction was started.
package com.hypixel.hytale.protocol;

public enum InteractionType {
    Use
}
