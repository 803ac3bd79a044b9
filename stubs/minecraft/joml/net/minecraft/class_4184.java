package net.minecraft;

import org.joml.Quaternionf;

/**
 * Stand-in for the game's Camera (class_4184) from 1.19.3 on, whose rotation is a JOML
 * quaternion. Its position getter is method_19326 up to 1.21.10 and method_71156 in 1.21.11.
 */
public class class_4184 {

    private class_243 pos = new class_243(0, 0, 0);
    private final Quaternionf rotation = new Quaternionf();

    public class_243 method_19326() {
        return pos;
    }

    public class_243 method_71156() {
        return pos;
    }

    public Quaternionf method_23767() {
        return rotation;
    }

    /** Stand-in for the camera's update: at the eye, turned as the game turns it (degrees). */
    public void place(class_243 eye, float yaw, float pitch) {
        pos = eye;
        rotation.rotationYXZ((float) Math.toRadians(-yaw), (float) Math.toRadians(pitch), 0f);
    }
}
