// Stands in for the Hytale server API: a position with a rotation.
package com.hypixel.hytale.math.vector;

import org.joml.Vector3d;

public final class Transform {
    private final Vector3d position;
    private Rotation3f rotation = new Rotation3f(0f, 0f, 0f);

    public Transform(double x, double y, double z) {
        this.position = new Vector3d(x, y, z);
    }

    public Vector3d getPosition() {
        return position;
    }

    public Rotation3f getRotation() {
        return rotation;
    }

    public void setRotation(Rotation3f rotation) {
        this.rotation = rotation;
    }
}
