package WELVANIX.legacyjoml;

/** A three-component vector, for game versions that ship no JOML. */
public class Vector3f {

    public float x;
    public float y;
    public float z;

    public Vector3f set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }
}
