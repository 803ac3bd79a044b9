package WELVANIX.legacyjoml;

import java.nio.FloatBuffer;

/** A 4x4 matrix for column vectors, for game versions that ship no JOML. A new one is the identity. */
public class Matrix4f {

    /** Column-major: the element in column c and row r is at c * 4 + r. */
    private final float[] m = new float[16];

    public Matrix4f() {
        m[0] = m[5] = m[10] = m[15] = 1f;
    }

    public Matrix4f set(Matrix4f other) {
        System.arraycopy(other.m, 0, m, 0, 16);
        return this;
    }

    /** Reads 16 floats in column-major order from the buffer's position, which is left where it was. */
    public Matrix4f set(FloatBuffer buffer) {
        int start = buffer.position();
        for (int i = 0; i < 16; i++) {
            m[i] = buffer.get(start + i);
        }
        return this;
    }

    /** this = this x right, so right is applied to a vector first. */
    public Matrix4f mul(Matrix4f right) {
        float[] product = new float[16];
        for (int c = 0; c < 4; c++) {
            for (int r = 0; r < 4; r++) {
                float sum = 0f;
                for (int k = 0; k < 4; k++) {
                    sum += m[k * 4 + r] * right.m[c * 4 + k];
                }
                product[c * 4 + r] = sum;
            }
        }
        System.arraycopy(product, 0, m, 0, 16);
        return this;
    }

    /** Multiplies v by this matrix in place. */
    public Vector4f transform(Vector4f v) {
        float[] in = {v.x, v.y, v.z, v.w};
        float[] out = new float[4];
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                out[r] += m[c * 4 + r] * in[c];
            }
        }
        return v.set(out[0], out[1], out[2], out[3]);
    }
}
