package net.minecraft;

/** Stand-in for the game's Quaternion (class_1158) of 1.18 - 1.19.2, which have no JOML. */
public final class class_1158 {

    /**
     * These fields are final here, while the game's quaternion can be changed in place.
     */
    private final float x;
    private final float y;
    private final float z;
    private final float w;

    public class_1158(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public float method_4921() {
        return x;
    }

    public float method_4922() {
        return y;
    }

    public float method_4923() {
        return z;
    }

    public float method_4924() {
        return w;
    }
}
