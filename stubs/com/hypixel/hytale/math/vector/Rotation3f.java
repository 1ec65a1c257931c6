// Stands in for the Hytale server API: a rotation in radians.
package com.hypixel.hytale.math.vector;

public record Rotation3f(float pitch, float yaw, float roll) {
}
