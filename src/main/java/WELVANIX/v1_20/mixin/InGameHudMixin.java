package WELVANIX.v1_20.mixin;

import WELVANIX.v1_20.PingRenderState;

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
import net.minecraft.class_4587;
import net.minecraft.class_5250;
import net.minecraft.class_5251;
import net.minecraft.class_640;
import net.minecraft.class_742;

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
 * Draws each nearby player's ping next to their name tag.
 *
 * <p>For each in-range player we project a point above their head to screen
 * space, then project a one-block offset along the camera-right axis to derive
 * a per-player world-to-pixel scale, so the label's size follows the player's
 * distance like a nametag does.
 */
@Mixin(class_329.class)
public abstract class InGameHudMixin {

    @Unique private static final double PING_RANGE_BLOCKS = 32.0;
    /**
     * Kept squared, 32 * 32 = 1024, because the range check below compares against it directly.
     */
    @Unique private static final double PING_RANGE_SQ = PING_RANGE_BLOCKS * PING_RANGE_BLOCKS;

    /** World size of one nametag text pixel. */
    @Unique private static final float VANILLA_NAMETAG_WORLD_SCALE = 0.025F;

    /** Scratch buffers reused across frames to avoid allocations on the render thread. */
    @Unique private static final Matrix4f VIEW_PROJECTION = new Matrix4f();
    /**
     * These buffers are static and shared by every call, so the HUD hook must not run concurrently
     * or recursively.
     */
    @Unique private static final Vector3f RIGHT = new Vector3f();
    @Unique private static final Vector4f SCRATCH = new Vector4f();
    @Unique private static final float[] POINT_A = new float[2];
    @Unique private static final float[] POINT_B = new float[2];

    /**
     * Per-player cache of the formatted ping label and its name width.
     * Rebuilt only when ping or display name changes.
     */
    @Unique private static final Map<UUID, CachedLabel> LABEL_CACHE = new HashMap<>();

    @Unique private static final class CachedLabel {
        /**
         * MIN_VALUE makes a fresh entry mismatch any ordinary ping, so its text is built on first
         * use.
         */
        int ping = Integer.MIN_VALUE;
        class_2561 displayName;
        class_5250 text;
        float nameWidthWorld;
    }

    /**
     * Injected at TAIL so the labels are drawn after the rest of this HUD render.
     */
    @Inject(method = "render(Lnet/minecraft/client/gui/DrawContext;F)V", at = @At("TAIL"))
    private void pingvisualiser$renderPings(class_332 context, float tickDelta, CallbackInfo ci) {
        class_4184 camera = PingRenderState.camera;
        if (camera == null) return;

        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null || client.method_1562() == null) return;

        class_243 cameraPos = camera.method_19326();

        // Projection times view, so a point is taken into view space first and then projected.
        VIEW_PROJECTION.set(PingRenderState.projectionMatrix).mul(PingRenderState.positionMatrix);

        int scaledWidth = client.method_22683().method_4486();
        int scaledHeight = client.method_22683().method_4502();
        class_327 textRenderer = client.field_1772;

        // Camera-right axis in world space.
        Quaternionf rotation = camera.method_23767();
        // Rotating -X by the camera orientation gives camera-right (+X is its left); done once because
        // every player shares this frame's camera.
        RIGHT.set(-1f, 0f, 0f);
        rotation.transform(RIGHT);

        // Players who left the player list get no label; dropping their entries keeps the cache
        // to the players still on this server, not every player seen this session.
        LABEL_CACHE.keySet().removeIf(k -> client.method_1562().method_2871(k) == null);

        for (class_742 player : client.field_1687.method_18456()) {
            if (player == client.field_1724) continue;
            if (client.field_1724.method_5858(player) > PING_RANGE_SQ) continue;

            class_640 entry = client.method_1562().method_2871(player.method_5667());
            // Without an entry there is no ping to read, so the player is skipped.
            if (entry == null) continue;

            // Project the anchor above the head and a one-block offset along
            // camera-right; their screen distance gives the pixels per world unit.
            class_243 pos = player.method_30950(tickDelta);
            double eyeHeight = player.method_18381(player.method_18376());
            // The +0.5 lifts the anchor from eye level to above the head.
            float baseX = (float) (pos.field_1352 - cameraPos.field_1352);
            float baseY = (float) (pos.field_1351 + eyeHeight + 0.5 - cameraPos.field_1351);
            float baseZ = (float) (pos.field_1350 - cameraPos.field_1350);

            // Both points must project; a point behind the camera has no screen position and gives
            // no scale.
            if (!pingvisualiser$project(baseX, baseY, baseZ, scaledWidth, scaledHeight, POINT_A)) continue;
            if (!pingvisualiser$project(
                    baseX + RIGHT.x, baseY + RIGHT.y, baseZ + RIGHT.z,
                    scaledWidth, scaledHeight, POINT_B)) continue;

            float pixelsPerWorldUnit = (float) Math.hypot(POINT_B[0] - POINT_A[0], POINT_B[1] - POINT_A[1]);
            // Guards against a degenerate scale when both points land on the same pixel.
            if (pixelsPerWorldUnit <= 0.001f) continue;

            // Text scale = pixels-per-world-unit * nametag world size, so the label
            // matches the visual size of a nametag at that distance.
            float textScale = VANILLA_NAMETAG_WORLD_SCALE * pixelsPerWorldUnit;
            // Example: 40 px per block gives scale 1.0; under 2 px per block the scale falls below
            // 0.05 and the label is skipped.
            if (textScale < 0.05f) continue;

            int ping = entry.method_2959();
            class_2561 displayName = player.method_5476();

            CachedLabel label = LABEL_CACHE.computeIfAbsent(player.method_5667(), k -> new CachedLabel());
            // The name is compared by reference, so a new but equal component also rebuilds the
            // label.
            if (label.ping != ping || label.displayName != displayName) {
                label.ping = ping;
                label.displayName = displayName;
                label.text = class_2561.method_30163(ping + "ms").method_27661()
                        .method_10862(class_2583.field_24360.method_27703(pingvisualiser$pingColor(ping)));
                label.nameWidthWorld = textRenderer.method_27525(displayName) * VANILLA_NAMETAG_WORLD_SCALE;
            }
            // Place the label to the right of the centred name, one space apart.
            float gapWorld = textRenderer.method_1727(" ") * VANILLA_NAMETAG_WORLD_SCALE;
            // Example: with a 40 px name and a 4 px space, the offset is (20 + 4) * 0.025 = 0.6
            // blocks.
            float offsetWorld = label.nameWidthWorld / 2f + gapWorld;

            // POINT_A is overwritten here; the scale was already taken from its first projection.
            if (!pingvisualiser$project(
                    baseX + RIGHT.x * offsetWorld,
                    baseY + RIGHT.y * offsetWorld,
                    baseZ + RIGHT.z * offsetWorld,
                    scaledWidth, scaledHeight, POINT_A)) continue;

            // Skip labels well off screen.
            if (POINT_A[0] < -64 || POINT_A[0] > scaledWidth + 64) continue;
            // The 64 px margin still draws labels that hang partly over the screen edge.
            if (POINT_A[1] < -64 || POINT_A[1] > scaledHeight + 64) continue;

            class_4587 matrices = context.method_51448();
            // Push and pop must pair, so nothing between them may leave the loop early.
            matrices.method_22903();
            matrices.method_46416(POINT_A[0], POINT_A[1], 0f);
            matrices.method_22905(textScale, textScale, 1f);
            // Draw with shadow, lifted so the text sits just above the anchor.
            context.method_27535(textRenderer, label.text, 0, -textRenderer.field_2000 + 5, -1);
            matrices.method_22909();
        }
    }

    /**
     * Projects a camera-relative position to scaled screen coordinates.
     * Returns false if the point is behind the camera.
     */
    @Unique
    private static boolean pingvisualiser$project(float relX, float relY, float relZ,
                                                  int scaledWidth, int scaledHeight, float[] out) {
        SCRATCH.set(relX, relY, relZ, 1.0f);
        VIEW_PROJECTION.transform(SCRATCH);
        // A w of zero or less means the point is at or behind the camera; dividing by it would
        // mirror the point onto the screen.
        if (SCRATCH.w <= 0f) return false;
        float ndcX = SCRATCH.x / SCRATCH.w;
        float ndcY = SCRATCH.y / SCRATCH.w;
        // NDC -1..1 maps to 0..scaledWidth; ndcX 0 gives the horizontal centre.
        out[0] = (ndcX * 0.5f + 0.5f) * scaledWidth;
        // Y is flipped because screen Y grows downward: ndcY 1 maps to 0, the top row.
        out[1] = (1f - (ndcY * 0.5f + 0.5f)) * scaledHeight;
        return true;
    }

    /**
     * Bucket latency in milliseconds into a colour; negative latency is unknown.
     */
    @Unique private static final class_5251 PING_COLOR_UNKNOWN = class_5251.method_27717(0x808080);
    @Unique private static final class_5251 PING_COLOR_TIER_1 = class_5251.method_27717(0x71D25A);
    @Unique private static final class_5251 PING_COLOR_TIER_2 = class_5251.method_27717(0x96C350);
    @Unique private static final class_5251 PING_COLOR_TIER_3 = class_5251.method_27717(0xBDAB44);
    @Unique private static final class_5251 PING_COLOR_TIER_4 = class_5251.method_27717(0xD2643C);
    @Unique private static final class_5251 PING_COLOR_TIER_5 = class_5251.method_27717(0xAA2828);

    @Unique
    private static class_5251 pingvisualiser$pingColor(int ping) {
        // Checks run in ascending order, so the tiers are 0–30, 31–45, 46–60, 61–75 and above 75.
        if (ping < 0) return PING_COLOR_UNKNOWN;
        if (ping <= 30) return PING_COLOR_TIER_1;
        if (ping <= 45) return PING_COLOR_TIER_2;
        if (ping <= 60) return PING_COLOR_TIER_3;
        if (ping <= 75) return PING_COLOR_TIER_4;
        return PING_COLOR_TIER_5;
    }
}
