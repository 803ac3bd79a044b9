package WELVANIX.v1_21_8.mixin;

import WELVANIX.v1_21_8.PingRenderState;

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

/**
 * Draws a colored "{ping}ms" label beside the name tag of every other player within
 * {@link #PING_RANGE_BLOCKS} blocks.
 */
@Mixin(class_329.class)
public abstract class InGameHudMixin {

    @Unique
    private static final double PING_RANGE_BLOCKS = 32.0;

    /**
     * Squared so the range test needs no square root: 32 blocks gives 1024.
     */
    @Unique
    private static final double PING_RANGE_SQ = PING_RANGE_BLOCKS * PING_RANGE_BLOCKS;

    /**
     * The world-space scale of name tags: {@code 0.025} blocks per text pixel. Multiplied by
     * the measured pixels per world unit to get the on-screen text scale at the label's depth.
     */
    @Unique
    private static final float VANILLA_NAMETAG_WORLD_SCALE = 0.025f;

    /** Reused projection scratch buffers (single-threaded render thread). */
    @Unique
    private static final Matrix4f VIEW_PROJECTION = new Matrix4f();
    @Unique
    private static final Vector3f RIGHT = new Vector3f();
    @Unique
    private static final Vector4f SCRATCH = new Vector4f();
    @Unique
    private static final float[] POINT_A = new float[2];
    @Unique
    private static final float[] POINT_B = new float[2];

    /**
     * Per-player cached label, rebuilt only when the ping or the display name changes.
     */
    @Unique
    private static final Map<UUID, CachedLabel> LABEL_CACHE = new HashMap<>();

    /**
     * Injected at the tail of render, so the labels are drawn after that method's own drawing.
     */
    @Inject(
            method = "render(Lnet/minecraft/client/gui/DrawContext;Lnet/minecraft/client/render/RenderTickCounter;)V",
            at = @At("TAIL")
    )
    private void pingvisualiser$renderPings(class_332 context, class_9779 tickCounter, CallbackInfo ci) {
        class_4184 camera = PingRenderState.camera;
        // Nothing is drawn until the shared camera has been set.
        if (camera == null) {
            return;
        }
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null || client.method_1562() == null) {
            return;
        }

        class_243 cameraPos = camera.method_19326();
        // Projection times position matrix, so points are moved by the position matrix first;
        // rebuilt every frame from the shared state.
        VIEW_PROJECTION.set(PingRenderState.projectionMatrix).mul(PingRenderState.positionMatrix);

        float tickDelta = tickCounter.method_60637(true);
        int scaledWidth = client.method_22683().method_4486();
        int scaledHeight = client.method_22683().method_4502();
        class_327 textRenderer = client.field_1772;

        // Camera's right axis in world space. Used to measure how large one world unit
        // appears on screen at the label's depth and to offset the label sideways.
        Quaternionf rotation = camera.method_23767();
        // Reset before rotating, because RIGHT still holds last frame's rotated axis.
        RIGHT.set(-1.0f, 0.0f, 0.0f);
        rotation.transform(RIGHT);

        // Players who left the player list get no label; dropping their entries keeps the cache
        // to the players still on this server, not every player seen this session.
        LABEL_CACHE.keySet().removeIf(k -> client.method_1562().method_2871(k) == null);

        for (class_742 player : client.field_1687.method_18456()) {
            if (player == client.field_1724) {
                continue;
            }
            if (client.field_1724.method_5858(player) > PING_RANGE_SQ) {
                continue;
            }
            class_640 entry = client.method_1562().method_2871(player.method_5667());
            // A null lookup result skips the player rather than drawing a label without a ping.
            if (entry == null) {
                continue;
            }

            class_243 pos = player.method_30950(tickDelta);
            double eyeHeight = player.method_18381(player.method_18376());
            float baseX = (float) (pos.field_1352 - cameraPos.field_1352);
            // The anchor is 0.5 above eye height; subtracting in double before the float cast
            // keeps precision far from the origin.
            float baseY = (float) (pos.field_1351 + eyeHeight + 0.5 - cameraPos.field_1351);
            float baseZ = (float) (pos.field_1350 - cameraPos.field_1350);

            // Project the anchor and a point one world unit to its right; their on-screen
            // distance is the number of pixels per world unit at that depth.
            if (!pingvisualiser$project(baseX, baseY, baseZ, scaledWidth, scaledHeight, POINT_A)
                    || !pingvisualiser$project(baseX + RIGHT.x, baseY + RIGHT.y, baseZ + RIGHT.z,
                    scaledWidth, scaledHeight, POINT_B)) {
                continue;
            }
            float pixelsPerWorldUnit = (float) Math.hypot(POINT_B[0] - POINT_A[0], POINT_B[1] - POINT_A[1]);
            // Guards against a degenerate projection where both points land at nearly the same
            // spot.
            if (pixelsPerWorldUnit <= 0.001f) {
                continue;
            }
            float textScale = VANILLA_NAMETAG_WORLD_SCALE * pixelsPerWorldUnit;
            // Scale 0.05 means 2 pixels per world unit; smaller labels are skipped, and 40 pixels
            // per unit gives scale 1.0.
            if (textScale < 0.05f) {
                continue;
            }

            // Pull a cached label (ping text + measured name width). Rebuild only if the ping
            // or the display name for this player changed.
            int ping = entry.method_2959();
            class_2561 displayName = player.method_5476();
            CachedLabel label = LABEL_CACHE.computeIfAbsent(player.method_5667(), k -> new CachedLabel());
            // The name is compared by reference, so an equal but newly created name still triggers
            // a rebuild.
            if (label.ping != ping || label.displayName != displayName) {
                label.ping = ping;
                label.displayName = displayName;
                label.text = class_2561.method_30163(ping + "ms").method_27661()
                        .method_10862(class_2583.field_24360.method_27703(pingvisualiser$pingColor(ping)));
                // Cache the player's name width so the per-frame offset is a few operations.
                label.nameWidthWorld = textRenderer.method_27525(displayName) * VANILLA_NAMETAG_WORLD_SCALE;
            }

            // Project a point offset to the right by (half of the name + one space)
            // — this is where the ping text starts on screen.
            float gapWorld = textRenderer.method_1727(" ") * VANILLA_NAMETAG_WORLD_SCALE;
            // Example: a name 48 wide and a space 4 wide give 48*0.025/2 + 4*0.025 = 0.7 world
            // units.
            float offsetWorld = label.nameWidthWorld / 2 + gapWorld;
            // This overwrites POINT_A, so the scale above must be computed before this projection.
            if (!pingvisualiser$project(
                    baseX + RIGHT.x * offsetWorld,
                    baseY + RIGHT.y * offsetWorld,
                    baseZ + RIGHT.z * offsetWorld,
                    scaledWidth, scaledHeight, POINT_A)) {
                continue;
            }
            // Loose on-screen clip — skip labels that are clearly off-screen.
            if (POINT_A[0] < -64 || POINT_A[0] > scaledWidth + 64
                    || POINT_A[1] < -64 || POINT_A[1] > scaledHeight + 64) {
                continue;
            }

            Matrix3x2fStack matrices = context.method_51448();
            // Push and pop bracket the translate and scale so the shared stack is restored for
            // later drawing.
            matrices.pushMatrix();
            matrices.translate(POINT_A[0], POINT_A[1]);
            matrices.scale(textScale, textScale);
            // Shift the text up by the font height, less 5 pixels.
            context.method_27535(textRenderer, label.text, 0, -textRenderer.field_2000 + 5, 0xFFFFFFFF);
            matrices.popMatrix();
        }
    }

    /**
     * Writes the projected (screen-x, screen-y) into {@code out}. Returns false when the
     * point is behind the camera (clip.w ≤ 0), in which case {@code out} is left untouched.
     */
    @Unique
    private static boolean pingvisualiser$project(float relX, float relY, float relZ,
                                                   int scaledWidth, int scaledHeight, float[] out) {
        SCRATCH.set(relX, relY, relZ, 1.0f);
        VIEW_PROJECTION.transform(SCRATCH);
        // Dividing by a zero or negative w would blow up or mirror the point.
        if (SCRATCH.w <= 0.0f) {
            return false;
        }
        float ndcX = SCRATCH.x / SCRATCH.w;
        float ndcY = SCRATCH.y / SCRATCH.w;
        // Maps NDC -1..1 onto 0..width and flips Y so +1 is the top; ndcX 0.5 at width 480 gives
        // 360.
        out[0] = (ndcX * 0.5f + 0.5f) * scaledWidth;
        out[1] = (1.0f - (ndcY * 0.5f + 0.5f)) * scaledHeight;
        return true;
    }

    /** Per-player rendered label data. Stored in {@link #LABEL_CACHE}. */
    @Unique
    private static final class CachedLabel {
        /**
         * Sentinel so the first lookup rebuilds the label for any other ping value.
         */
        int ping = Integer.MIN_VALUE;
        class_2561 displayName;
        class_5250 text;
        /** Width of the player's name text in world units. */
        float nameWidthWorld;
    }

    /**
     * Ping color tiers:
     * <pre>
     *   ≤ 30ms   green
     *   ≤ 45ms   yellow-green
     *   ≤ 60ms   yellow
     *   ≤ 75ms   orange
     *   else     red
     * unknown    gray
     * </pre>
     */
    @Unique private static final class_5251 PING_COLOR_UNKNOWN = class_5251.method_27717(0x808080);
    @Unique private static final class_5251 PING_COLOR_TIER_1 = class_5251.method_27717(0x71D25A);
    @Unique private static final class_5251 PING_COLOR_TIER_2 = class_5251.method_27717(0x96C350);
    @Unique private static final class_5251 PING_COLOR_TIER_3 = class_5251.method_27717(0xBDAB44);
    @Unique private static final class_5251 PING_COLOR_TIER_4 = class_5251.method_27717(0xD2643C);
    @Unique private static final class_5251 PING_COLOR_TIER_5 = class_5251.method_27717(0xAA2828);

    @Unique
    private static class_5251 pingvisualiser$pingColor(int ping) {
        // Thresholds are inclusive: 30 is tier 1, 31 tier 2, 76 and above tier 5; negatives get
        // the unknown color.
        if (ping < 0) return PING_COLOR_UNKNOWN;
        if (ping <= 30) return PING_COLOR_TIER_1;
        if (ping <= 45) return PING_COLOR_TIER_2;
        if (ping <= 60) return PING_COLOR_TIER_3;
        if (ping <= 75) return PING_COLOR_TIER_4;
        return PING_COLOR_TIER_5;
    }

}
