package WELVANIX.legacyjoml;

/** A four-component vector, for game versions that ship no JOML. */
public class Vector4f {

    public float x;
    public float y;
    public float z;
    public float w;

    public Vector4f set(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        return this;
    }
}
