package net.minecraft;

import org.joml.Quaternionf;

/** Stand-in for the game's Camera (class_4184) of 1.18 - 1.19.2, whose rotation is a class_1158. */
public class class_4184 {

    private class_243 pos = new class_243(0, 0, 0);
    private class_1158 rotation = new class_1158(0f, 0f, 0f, 1f);

    public class_243 method_19326() {
        return pos;
    }

    public class_1158 method_23767() {
        return rotation;
    }

    /** Stand-in for the camera's update: at the eye, turned as the game turns it (degrees). */
    public void place(class_243 eye, float yaw, float pitch) {
        pos = eye;
        Quaternionf turn = new Quaternionf().rotationYXZ((float) Math.toRadians(-yaw), (float) Math.toRadians(pitch), 0f);
        rotation = new class_1158(turn.x, turn.y, turn.z, turn.w);
    }
}
