/*
 * Defines the four horizontal elevator facings, each carrying a lowercase id and a yaw in radians
 * that grows by a quarter turn per constant, with zero pitch; next() cycles them and fromString
 * parses text back into a facing.
 */
package com.braralia.simpleelevator.direction;

public enum ElevatorFacing {
    NORTH("north", 0.0f, 0.0f),
    WEST("west", (float) Math.toRadians(90), 0.0f),
    SOUTH("south", (float) Math.toRadians(180), 0.0f),
    EAST("east", (float) Math.toRadians(270), 0.0f);

    private final String id;
    private final float yaw;
    private final float pitch;

    ElevatorFacing(String id, float yaw, float pitch) {
        this.id = id;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public String getId() {
        return id;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public ElevatorFacing next() {
        ElevatorFacing[] values = values();
        // Wraps past the last constant, so EAST (ordinal 3) gives (3 + 1) % 4 = 0, NORTH.
        return values[(ordinal() + 1) % values.length];
    }

    public static ElevatorFacing fromString(String s) {
        // Returns null for null, blank or unmatched input; otherwise the trimmed text matches
        // either the id or the constant name, ignoring case.
        if (s == null || s.isBlank()) return null;
        for (ElevatorFacing f : values()) {
            if (f.id.equalsIgnoreCase(s.trim())) return f;
            if (f.name().equalsIgnoreCase(s.trim())) return f;
        }
        return null;
    }
}
