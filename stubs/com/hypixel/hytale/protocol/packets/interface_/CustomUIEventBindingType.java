// Stands in for the Hytale server API: the UI event a binding answers.
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomUIEventBindingType {
    Activating
}
