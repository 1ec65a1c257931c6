// Stands in for the Hytale server API: the mixer channel of a sound.
package com.hypixel.hytale.protocol;

public enum SoundCategory {
    SFX
}
