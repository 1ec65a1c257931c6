// Stands in for the Hytale server API: what a player's movement is doing this tick.
package com.hypixel.hytale.protocol;

public final class MovementStates {
    public boolean jumping;
    public boolean crouching;
    public boolean onGround;
}
