package WELVANIX.v1_21_10.mixin;

import WELVANIX.v1_21_10.PingRenderState;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_4184;
import net.minecraft.class_5250;
import net.minecraft.class_5251;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_9779;

import org.joml.Matrix3x2fStack;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_329.class)
public abstract class InGameHudMixin {

    /** Only draw ping labels for players within this many blocks. */
    @Unique private static final double PING_RANGE_BLOCKS = 32.0D;
    /**
     * Compared against squared distance so no square root is needed per player; 32 blocks gives
     * 1024.
     */
    @Unique private static final double PING_RANGE_SQ = PING_RANGE_BLOCKS * PING_RANGE_BLOCKS;

    /**
     * Vanilla renders nametags with a world-space text scale of 0.025F, which
     * is exactly what makes their on-screen size distance-accurate: drawing
     * at the same world scale on a screen-projected point reproduces the
     * apparent size of real world-space text at that distance/FOV.
     */
    @Unique private static final float VANILLA_NAMETAG_WORLD_SCALE = 0.025F;

    /** Scratch buffers reused across frames (render thread only) to avoid per-frame allocations. */
    @Unique private static final Matrix4f VIEW_PROJECTION = new Matrix4f();
    @Unique private static final Vector3f RIGHT = new Vector3f();
    @Unique private static final Vector4f SCRATCH = new Vector4f();
    @Unique private static final float[] POINT_A = new float[2];
    @Unique private static final float[] POINT_B = new float[2];

    /** Per-player cached label, rebuilt only when the ping or display name changes. */
    @Unique private static final Map<UUID, CachedLabel> LABEL_CACHE = new HashMap<>();

    @Inject(method = "method_1753(Lnet/minecraft/class_332;Lnet/minecraft/class_9779;)V", at = @At("TAIL"))
    private void pingvisualiser$renderPings(class_332 context, class_9779 tickCounter, CallbackInfo ci) {
        class_4184 camera = PingRenderState.camera;
        if (camera == null) return;

        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null || client.method_1562() == null) return;

        class_243 cameraPos = camera.method_19326();
        // Projection times model-view, so a point passes through the model-view first. Rebuilt
        // every frame from the latest stored matrices.
        VIEW_PROJECTION.set(PingRenderState.projectionMatrix).mul(PingRenderState.positionMatrix);

        float tickDelta = tickCounter.method_60637(true);
        int scaledWidth = client.method_22683().method_4486();
        int scaledHeight = client.method_22683().method_4502();
        class_327 textRenderer = client.field_1772;

        // Camera-right in world space: project "one unit right" alongside each
        // label's position. Rotation-only transform (no translation).
        Quaternionf rotation = camera.method_23767();
        // Reset every frame because transform rotates RIGHT in place; without this, last frame's
        // rotation would compound.
        RIGHT.set(-1.0F, 0.0F, 0.0F);
        rotation.transform(RIGHT);

        // Players who left the player list get no label; dropping their entries keeps the cache
        // to the players still on this server, not every player seen this session.
        LABEL_CACHE.keySet().removeIf(k -> client.method_1562().method_2871(k) == null);

        for (class_742 player : client.field_1687.method_18456()) {
            if (player == client.field_1724 || client.field_1724.method_5858(player) > PING_RANGE_SQ) continue;

            class_640 entry = client.method_1562().method_2871(player.method_5667());
            if (entry == null) continue;

            class_243 pos = player.method_30950(tickDelta);
            double eyeHeight = player.method_18381(player.method_18376());

            // Anchor half a block above the player's eye height, where the
            // nametag sits.
            float baseX = (float) (pos.field_1352 - cameraPos.field_1352);
            // Subtracting in double before the float cast keeps precision; absolute coordinates
            // far from the origin would lose sub-block detail as floats.
            float baseY = (float) (pos.field_1351 + eyeHeight + 0.5D - cameraPos.field_1351);
            float baseZ = (float) (pos.field_1350 - cameraPos.field_1350);

            // Project the anchor and a point one world unit to the camera's
            // right: their screen distance gives pixels per world unit at
            // this depth.
            if (!pingvisualiser$project(baseX, baseY, baseZ, scaledWidth, scaledHeight, POINT_A)
                    || !pingvisualiser$project(baseX + RIGHT.x, baseY + RIGHT.y, baseZ + RIGHT.z,
                    scaledWidth, scaledHeight, POINT_B)) {
                continue; // behind camera or degenerate
            }
            // Example: anchor at (400, 200) and right point at (420, 200) give 20 pixels per unit,
            // so textScale = 0.025 × 20 = 0.5.
            float pixelsPerWorldUnit = (float) Math.hypot(POINT_B[0] - POINT_A[0], POINT_B[1] - POINT_A[1]);
            if (pixelsPerWorldUnit <= 0.001F) continue; // nametag too small to see (very far away)
            float textScale = VANILLA_NAMETAG_WORLD_SCALE * pixelsPerWorldUnit;
            // A textScale of 0.05 corresponds to 2 pixels per world unit.
            if (textScale < 0.05F) continue; // guard against absurdly tiny text

            class_2561 nameText = player.method_5476();
            int ping = entry.method_2959();

            CachedLabel label = LABEL_CACHE.computeIfAbsent(player.method_5667(), k -> new CachedLabel());
            // The name is compared by reference, so an equal but newly created text object still
            // triggers a rebuild.
            if (label.ping != ping || label.displayName != nameText) {
                label.ping = ping;
                label.displayName = nameText;
                label.text = class_2561.method_30163(ping + "ms").method_27661()
                        .method_10862(class_2583.field_24360.method_27703(pingvisualiser$pingColor(ping)));
                label.nameWidthWorld = textRenderer.method_27525(nameText) * VANILLA_NAMETAG_WORLD_SCALE;
            }

            // Offset by half the name width plus one space to the right of the
            // name's centre, so the label starts one space after the name's
            // right edge regardless of name length.
            float spaceWorld = textRenderer.method_1727(" ") * VANILLA_NAMETAG_WORLD_SCALE;
            // Example: a 40-pixel name is 1.0 world unit wide, so a 4-pixel space gives an offset
            // of 0.5 + 0.1 = 0.6 units.
            float offsetWorld = label.nameWidthWorld / 2.0F + spaceWorld;
            // Overwrites POINT_A, which works only because textScale was already derived from it
            // above.
            if (!pingvisualiser$project(baseX + RIGHT.x * offsetWorld, baseY + RIGHT.y * offsetWorld,
                    baseZ + RIGHT.z * offsetWorld, scaledWidth, scaledHeight, POINT_A)) continue;
            // The 64-pixel margin keeps labels whose anchor is just past an edge, since their text
            // can still reach into view.
            if (POINT_A[0] < -64 || POINT_A[0] > scaledWidth + 64
                    || POINT_A[1] < -64 || POINT_A[1] > scaledHeight + 64) continue; // fully off-screen

            Matrix3x2fStack matrices = context.method_51448();
            // Nothing between push and pop may continue or return, or the GUI matrix stack is left
            // unbalanced.
            matrices.pushMatrix();
            matrices.translate(POINT_A[0], POINT_A[1]);
            // Scale so the text matches world-space nametag size at this distance.
            matrices.scale(textScale, textScale);
            // These coordinates are applied before the scale, so the vertical offset grows and
            // shrinks with the label.
            context.method_27535(textRenderer, label.text, 0, -textRenderer.field_2000 + 5, 0xFFFFFFFF);
            matrices.popMatrix();
        }

    }

    /** Projects a relative-to-camera world point to GUI-scaled screen coords; returns false when behind the camera. */
    @Unique
    private static boolean pingvisualiser$project(float relX, float relY, float relZ,
                                                  int scaledWidth, int scaledHeight, float[] out) {
        SCRATCH.set(relX, relY, relZ, 1.0F);
        VIEW_PROJECTION.transform(SCRATCH);
        // A w at or below zero puts the point at or behind the camera plane; dividing by it would
        // mirror the point onto the screen.
        if (SCRATCH.w <= 0.0F) return false;
        float ndcX = SCRATCH.x / SCRATCH.w;
        float ndcY = SCRATCH.y / SCRATCH.w;
        out[0] = (ndcX * 0.5F + 0.5F) * scaledWidth;
        // NDC y points up while GUI y points down, hence the flip: NDC (-1, 1) maps to (0, 0), and
        // NDC (1, -1) maps to (width, height).
        out[1] = (1.0F - (ndcY * 0.5F + 0.5F)) * scaledHeight;
        return true;
    }

    /** Label colours per latency tier. */
    @Unique private static final class_5251 PING_COLOR_UNKNOWN = class_5251.method_27717(0x808080);
    @Unique private static final class_5251 PING_COLOR_TIER_1 = class_5251.method_27717(0x71D25A);
    @Unique private static final class_5251 PING_COLOR_TIER_2 = class_5251.method_27717(0x96C350);
    @Unique private static final class_5251 PING_COLOR_TIER_3 = class_5251.method_27717(0xBDAB44);
    @Unique private static final class_5251 PING_COLOR_TIER_4 = class_5251.method_27717(0xD2643C);
    @Unique private static final class_5251 PING_COLOR_TIER_5 = class_5251.method_27717(0xAA2828);

    @Unique
    private static class_5251 pingvisualiser$pingColor(int ping) {
        // Negative pings get the unknown colour. Each bound is inclusive, so 30 ms is tier 1 and
        // 31 ms is tier 2.
        if (ping < 0) return PING_COLOR_UNKNOWN;
        if (ping <= 30) return PING_COLOR_TIER_1;
        if (ping <= 45) return PING_COLOR_TIER_2;
        if (ping <= 60) return PING_COLOR_TIER_3;
        if (ping <= 75) return PING_COLOR_TIER_4;
        return PING_COLOR_TIER_5;
    }

    @Unique
    private static final class CachedLabel {
        /**
         * With this sentinel and a null name, a fresh entry fails the cache check and is built on
         * first use.
         */
        int ping = Integer.MIN_VALUE;
        class_2561 displayName;
        class_5250 text;
        float nameWidthWorld;
    }
}
