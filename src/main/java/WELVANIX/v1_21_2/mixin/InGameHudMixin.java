/*
 * Renders each nearby player's ping, coloured by tier, next to their name tag once the targeted
 * HUD render method finishes. Each call combines PingRenderState's projection and position
 * matrices into VIEW_PROJECTION. For every other player within 32 blocks, it projects a point half
 * a block above the eyes and one a single unit sideways along the camera's rotated axis; their
 * pixel distance gives the text scale. Per-UUID cache entries keep the built text and name width
 * until ping or name changes, and are removed when the player leaves the player list.
 * pingvisualiser$project depends on VIEW_PROJECTION having been set first.
 */
package WELVANIX.v1_21_2.mixin;

import WELVANIX.v1_21_2.PingRenderState;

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
import net.minecraft.class_9779;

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
    /**
     * How far away players may be before their ping label is skipped.
     */
    @Unique
    private static final double PING_RANGE_BLOCKS = 32.0;

    /**
     * Compared with method_5858's result so no square root is needed; 32 blocks squares to 1024.
     */
    @Unique
    private static final double PING_RANGE_SQ = PING_RANGE_BLOCKS * PING_RANGE_BLOCKS;

    /**
     * World-space text scale of name tags. Multiplied by the projected number of
     * pixels per world unit, it gives the on-screen scale of the ping label.
     */
    @Unique
    private static final float VANILLA_NAMETAG_WORLD_SCALE = 0.025F;

    /**
     * Set at the top of each render call before any pingvisualiser$project call reads it.
     */
    @Unique private static final Matrix4f VIEW_PROJECTION = new Matrix4f();

    /**
     * The camera rotation applied to (-1, 0, 0); it stays unit-length because rotation preserves
     * length.
     */
    @Unique private static final Vector3f RIGHT = new Vector3f();
    /**
     * Each projection writes its point here, overwriting the previous one.
     */
    @Unique private static final Vector4f SCRATCH = new Vector4f();
    /**
     * POINT_A holds the head point and then the label anchor; POINT_B holds the point one unit to
     * the side.
     */
    @Unique private static final float[] POINT_A = new float[2];
    @Unique private static final float[] POINT_B = new float[2];

    /**
     * Cached per-player label layout, keyed by UUID.
     */
    @Unique
    private static final Map<UUID, CachedLabel> LABEL_CACHE = new HashMap<>();

    /**
     * The TAIL injection draws the labels after the rest of the targeted method's output.
     */
    @Inject(method = "render(Lnet/minecraft/client/gui/DrawContext;Lnet/minecraft/client/render/RenderTickCounter;)V", at = @At("TAIL"))
    private void pingvisualiser$renderPings(class_332 context, class_9779 tickCounter, CallbackInfo ci) {
        class_4184 camera = PingRenderState.camera;
        // No stored camera means nothing to project through, so no labels are drawn this frame.
        if (camera == null) {
            return;
        }

        class_310 client = class_310.method_1551();
        // Each of these three is dereferenced later, so a null in any skips the frame.
        if (client.field_1724 == null || client.field_1687 == null || client.method_1562() == null) {
            return;
        }

        class_243 cameraPos = camera.method_19326();
        // mul multiplies on the right, so the position matrix applies to a point before the
        // projection matrix.
        VIEW_PROJECTION.set(PingRenderState.projectionMatrix).mul(PingRenderState.positionMatrix);

        final float tickDelta = tickCounter.method_60637(true);
        final int scaledWidth = client.method_22683().method_4486();
        final int scaledHeight = client.method_22683().method_4502();
        final class_327 textRenderer = client.field_1772;

        final Quaternionf rotation = camera.method_23767();
        // RIGHT is reset before transform because the rotation is applied in place and would
        // otherwise pile up across frames.
        RIGHT.set(-1.0F, 0.0F, 0.0F);
        rotation.transform(RIGHT);

        // Players who left the player list get no label; dropping their entries keeps the cache
        // to the players still on this server, not every player seen this session.
        LABEL_CACHE.keySet().removeIf(k -> client.method_1562().method_2871(k) == null);

        for (class_742 player : client.field_1687.method_18456()) {
            // No label is drawn for the local player.
            if (player == client.field_1724) {
                continue;
            }
            if (client.field_1724.method_5858(player) > PING_RANGE_SQ) {
                continue;
            }

            // With no player-list entry there is no ping, so the player is skipped.
            class_640 entry = client.method_1562().method_2871(player.method_5667());
            if (entry == null) {
                continue;
            }

            // Subtracting the camera position before casting to float keeps precision even far
            // from the origin.
            class_243 pos = player.method_30950(tickDelta);
            double eyeHeight = player.method_18381(player.method_18376());
            float baseX = (float) (pos.field_1352 - cameraPos.field_1352);
            // For example, feet at y 64, eye height 1.62 and camera y 65 give 64 + 1.62 + 0.5 - 65
            // = 1.12.
            float baseY = (float) (pos.field_1351 + eyeHeight + 0.5 - cameraPos.field_1351);
            float baseZ = (float) (pos.field_1350 - cameraPos.field_1350);

            // Both projected points must lie in front of the camera to measure a scale.
            if (!pingvisualiser$project(baseX, baseY, baseZ, scaledWidth, scaledHeight, POINT_A)) {
                continue;
            }
            if (!pingvisualiser$project(baseX + RIGHT.x, baseY + RIGHT.y, baseZ + RIGHT.z, scaledWidth, scaledHeight, POINT_B)) {
                continue;
            }

            // For A (400, 200) and B (430, 240) this gives 50 pixels per world unit, so textScale
            // becomes 0.025 × 50 = 1.25.
            float pixelsPerWorldUnit = (float) Math.hypot(POINT_B[0] - POINT_A[0], POINT_B[1] - POINT_A[1]);
            // A scale from a near-zero length would be unusable, so those players are dropped.
            if (pixelsPerWorldUnit <= 0.001F) {
                continue;
            }
            float textScale = VANILLA_NAMETAG_WORLD_SCALE * pixelsPerWorldUnit;
            // A scale under 0.05, below 2 pixels per world unit, is too small to draw.
            if (textScale < 0.05F) {
                continue;
            }

            int ping = entry.method_2959();
            class_2561 displayName = player.method_5476();
            // A new UUID gets an empty entry whose MIN_VALUE ping and null name guarantee the
            // rebuild below runs.
            CachedLabel label = LABEL_CACHE.computeIfAbsent(player.method_5667(), k -> new CachedLabel());
            // The name check uses reference identity, so an equal-text but new component still
            // rebuilds.
            if (label.ping != ping || label.displayName != displayName) {
                label.ping = ping;
                label.displayName = displayName;
                // Makes "<ping>ms" in its tier colour; for example, 70 gives "70ms" in the fourth
                // tier.
                label.text = class_2561.method_30163(ping + "ms").method_27661()
                    .method_10862(class_2583.field_24360.method_27703(pingvisualiser$pingColor(ping)));

                // Name width in world units, reused while ping and name are unchanged.
                label.nameWidthWorld = textRenderer.method_27525(displayName) * VANILLA_NAMETAG_WORLD_SCALE;
            }

            // Offset is half the name width plus one space: a 40-pixel name and 4-pixel space give
            // 0.5 + 0.1 = 0.6 world units.
            float gapWorld = textRenderer.method_1727(" ") * VANILLA_NAMETAG_WORLD_SCALE;
            float offsetWorld = label.nameWidthWorld / 2.0F + gapWorld;
            // POINT_A now receives the label anchor, shifted along RIGHT from the head point.
            if (!pingvisualiser$project(
                    baseX + RIGHT.x * offsetWorld,
                    baseY + RIGHT.y * offsetWorld,
                    baseZ + RIGHT.z * offsetWorld,
                    scaledWidth,
                    scaledHeight,
                    POINT_A
            )) {
                continue;
            }

            // A 64-pixel margin past each window edge still draws partly visible labels; anchors
            // beyond it are skipped.
            if (POINT_A[0] < -64 || POINT_A[0] > scaledWidth + 64
                    || POINT_A[1] < -64 || POINT_A[1] > scaledHeight + 64) {
                continue;
            }

            // The calls around the draw offset the stack to POINT_A (z 0) and scale it by
            // textScale (z 1), then restore it so later HUD drawing is untouched.
            class_4587 matrices = context.method_51448();
            matrices.method_22903();
            matrices.method_46416(POINT_A[0], POINT_A[1], 0.0F);
            matrices.method_22905(textScale, textScale, 1.0F);
            // The left edge of the text sits at the anchor, and y is field_2000 negated plus 5, so
            // a value of 9 places it 4 units above.
            context.method_27535(
                textRenderer,
                label.text,
                0,
                -textRenderer.field_2000 + 5,
                0xFFFFFFFF
            );
            matrices.method_22909();
        }
    }

    /**
     * Projects a camera-relative world position to scaled-pixel coordinates.
     * Returns {@code false} when the point is behind the camera, where screen
     * coordinates are meaningless.
     */
    @Unique
    private static boolean pingvisualiser$project(
            float relX,
            float relY,
            float relZ,
            int scaledWidth,
            int scaledHeight,
            float[] out
    ) {
        // Setting w to 1 treats the vector as a position, so translation in the matrix takes
        // effect.
        SCRATCH.set(relX, relY, relZ, 1.0F);
        VIEW_PROJECTION.transform(SCRATCH);
        if (SCRATCH.w <= 0.0F) {
            return false;
        }
        // Dividing by w gives normalized coordinates in -1..1, which map to 0..size with y
        // inverted; for example, NDC (0, 0) becomes the window centre.
        float ndcX = SCRATCH.x / SCRATCH.w;
        float ndcY = SCRATCH.y / SCRATCH.w;
        out[0] = (ndcX * 0.5F + 0.5F) * scaledWidth;
        out[1] = (1.0F - (ndcY * 0.5F + 0.5F)) * scaledHeight;
        return true;
    }

    @Unique
    private static final class_5251 PING_COLOR_UNKNOWN =
            class_5251.method_27717(0x808080);

    @Unique
    private static final class_5251 PING_COLOR_TIER_1 =
            class_5251.method_27717(0x71D25A);

    @Unique
    private static final class_5251 PING_COLOR_TIER_2 =
            class_5251.method_27717(0x96C350);

    @Unique
    private static final class_5251 PING_COLOR_TIER_3 =
            class_5251.method_27717(0xBDAB44);

    @Unique
    private static final class_5251 PING_COLOR_TIER_4 =
            class_5251.method_27717(0xD2643C);

    @Unique
    private static final class_5251 PING_COLOR_TIER_5 =
            class_5251.method_27717(0xAA2828);

    /**
     * Below zero gives grey; otherwise tiers run 0–30, 31–45, 46–60, 61–75 and over 75, tested in
     * rising order.
     */
    @Unique
    private static class_5251 pingvisualiser$pingColor(int ping) {
        if (ping < 0) {
            return PING_COLOR_UNKNOWN;
        }
        if (ping <= 30) {
            return PING_COLOR_TIER_1;
        }
        if (ping <= 45) {
            return PING_COLOR_TIER_2;
        }
        if (ping <= 60) {
            return PING_COLOR_TIER_3;
        }
        if (ping <= 75) {
            return PING_COLOR_TIER_4;
        }
        return PING_COLOR_TIER_5;
    }

    @Unique
    private static final class CachedLabel {
        int ping = Integer.MIN_VALUE;
        class_2561 displayName;
        class_5250 text;
        float nameWidthWorld;
    }
}
