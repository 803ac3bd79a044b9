package WELVANIX.legacyjoml;

/** A rotation quaternion, for game versions that ship no JOML. */
public class Quaternionf {

    public float x;
    public float y;
    public float z;
    public float w = 1f;

    public Quaternionf set(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        return this;
    }

    /** Rotates v in place by this quaternion, taken as a unit quaternion. */
    public Vector3f transform(Vector3f v) {
        float xx = x * x, yy = y * y, zz = z * z, ww = w * w;
        float xy = x * y, xz = x * z, yz = y * z, xw = x * w, yw = y * w, zw = z * w;
        // The rows of the rotation matrix of a unit quaternion.
        float rx = (ww + xx - yy - zz) * v.x + 2f * (xy - zw) * v.y + 2f * (xz + yw) * v.z;
        float ry = 2f * (xy + zw) * v.x + (ww - xx + yy - zz) * v.y + 2f * (yz - xw) * v.z;
        float rz = 2f * (xz - yw) * v.x + 2f * (yz + xw) * v.y + (ww - xx - yy + zz) * v.z;
        return v.set(rx, ry, rz);
    }
}
