// Stands in for the Hytale server API: a block position.
package com.hypixel.hytale.math.vector;

public final class Vector3i {
    public final int x;
    public final int y;
    public final int z;

    public Vector3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
