package WELVANIX.v1_21_4.mixin;

import WELVANIX.v1_21_4.PingRenderState;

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

/**
 * Draws a coloured ping label next to the nametag of every other player within range,
 * scaled to match the nametag's on-screen size.
 *
 * <p>Projection runs HUD-side from the camera and matrices held in {@link PingRenderState}.
 * Labels are drawn on the HUD, so they show through walls.
 */
@Mixin(class_329.class)
public abstract class InGameHudMixin {
    @Unique private static final double PING_RANGE_BLOCKS = 32.0;
    /**
     * Compared with a squared distance, so no root is taken per player: 32 blocks gives 1024.
     */
    @Unique private static final double PING_RANGE_SQ = PING_RANGE_BLOCKS * PING_RANGE_BLOCKS;

    @Unique private static final float VANILLA_NAMETAG_WORLD_SCALE = 0.025f;

    /** Per-frame scratch: projects world points through the captured VP matrix. */
    @Unique private static final Matrix4f VIEW_PROJECTION = new Matrix4f();
    @Unique private static final Vector3f RIGHT = new Vector3f();
    @Unique private static final Vector4f SCRATCH = new Vector4f();
    /** Screen-space outputs of the projections. */
    @Unique private static final float[] POINT_A = new float[2];
    @Unique private static final float[] POINT_B = new float[2];

    /**
     * Cached label per player, rebuilt only when the ping or the display name changes.
     * Only touched on the render thread.
     */
    @Unique private static final Map<UUID, CachedLabel> LABEL_CACHE = new HashMap<>();

    @Inject(method = "render(Lnet/minecraft/client/gui/DrawContext;Lnet/minecraft/client/render/RenderTickCounter;)V", at = @At("TAIL"))
    private void pingvisualiser$renderPings(class_332 context, class_9779 tickCounter, CallbackInfo ci) {
        class_4184 camera = PingRenderState.camera;
        if (camera == null) {
            return;
        }
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null || client.method_1562() == null) {
            return;
        }

        class_243 cameraPos = camera.method_19326();

        // Every project call reads this product, so it is rebuilt first each frame; the position
        // matrix applies to points before projection.
        VIEW_PROJECTION.set(PingRenderState.projectionMatrix).mul(PingRenderState.positionMatrix);
        float tickDelta = tickCounter.method_60637(true);
        int scaledWidth = client.method_22683().method_4486();
        int scaledHeight = client.method_22683().method_4502();
        class_327 textRenderer = client.field_1772;

        // Camera's right axis in world space, used to measure the on-screen scale and
        // to offset the label past the name.
        Quaternionf rotation = camera.method_23767();
        // Reset every frame because transform rewrites RIGHT in place.
        RIGHT.set(-1f, 0f, 0f);
        rotation.transform(RIGHT);

        // Players who left the player list get no label; dropping their entries keeps the cache
        // to the players still on this server, not every player seen this session.
        LABEL_CACHE.keySet().removeIf(uuid -> client.method_1562().method_2871(uuid) == null);

        for (class_742 player : client.field_1687.method_18456()) {
            if (player == client.field_1724 || client.field_1724.method_5858(player) > PING_RANGE_SQ) {
                continue;
            }
            // Only players with a tab-list entry have a latency to show.
            class_640 entry = client.method_1562().method_2871(player.method_5667());
            if (entry == null) {
                continue;
            }

            class_243 pos = player.method_30950(tickDelta);
            double eyeHeight = player.method_18381(player.method_18376());
            // Subtracting in double before the float cast keeps precision far from the world
            // origin.
            float baseX = (float) (pos.field_1352 - cameraPos.field_1352);
            float baseY = (float) (pos.field_1351 + eyeHeight + 0.5 - cameraPos.field_1351);
            float baseZ = (float) (pos.field_1350 - cameraPos.field_1350);

            // Two points one world unit apart along the camera's right axis; either behind the
            // camera skips the player.
            if (!pingvisualiser$project(baseX, baseY, baseZ, scaledWidth, scaledHeight, POINT_A)
                    || !pingvisualiser$project(baseX + RIGHT.x, baseY + RIGHT.y, baseZ + RIGHT.z, scaledWidth, scaledHeight, POINT_B)) {
                continue;
            }
            float pixelsPerWorldUnit = (float) Math.hypot(POINT_B[0] - POINT_A[0], POINT_B[1] - POINT_A[1]);
            if (pixelsPerWorldUnit <= 0.001f) {
                continue;
            }
            // With 40 px per unit the scale is 0.025 * 40 = 1.0; the 0.05 cutoff equals 2 px per
            // unit.
            float textScale = VANILLA_NAMETAG_WORLD_SCALE * pixelsPerWorldUnit;
            if (textScale < 0.05f) {
                continue;
            }

            int ping = entry.method_2959();
            class_2561 displayName = player.method_5476();

            CachedLabel label = LABEL_CACHE.computeIfAbsent(player.method_5667(), uuid -> new CachedLabel());
            // Names are compared by reference, so a new but equal name object still rebuilds.
            if (label.ping != ping || label.displayName != displayName) {
                label.ping = ping;
                label.displayName = displayName;
                label.text = class_2561.method_30163(ping + "ms").method_27661()
                        .method_10862(class_2583.field_24360.method_27703(pingvisualiser$pingColor(ping)));
                // Kept in world units, so it rescales with distance; a 60 px name is 1.5 units.
                label.nameWidthWorld = textRenderer.method_27525(displayName) * VANILLA_NAMETAG_WORLD_SCALE;
            }

            // Place the label one space to the right of the name's edge.
            float gapWorld = textRenderer.method_1727(" ") * VANILLA_NAMETAG_WORLD_SCALE;
            // E.g. a 1.5-unit name with a 0.1 gap puts the anchor 0.85 units right of centre.
            float offsetWorld = label.nameWidthWorld / 2f + gapWorld;
            // Overwrites POINT_A, so the scale must already be taken from the first projection.
            if (!pingvisualiser$project(baseX + RIGHT.x * offsetWorld, baseY + RIGHT.y * offsetWorld, baseZ + RIGHT.z * offsetWorld, scaledWidth, scaledHeight, POINT_A)) {
                continue;
            }
            // Skip labels projected far off screen.
            if (POINT_A[0] < -64f || POINT_A[0] > scaledWidth + 64
                    || POINT_A[1] < -64f || POINT_A[1] > scaledHeight + 64) {
                // The 64-pixel margin still draws labels that only partly leave the screen.
                continue;
            }

            // Scale around the projected anchor so the text matches the nametag's size.
            class_4587 matrices = context.method_51448();
            // Every skip happens before this push, so push and pop stay paired and the transform
            // never reaches later HUD drawing.
            matrices.method_22903();
            // Translate first so the scale pivots on the anchor, not the screen origin.
            matrices.method_46416(POINT_A[0], POINT_A[1], 0f);
            matrices.method_22905(textScale, textScale, 1f);
            context.method_27535(textRenderer, label.text, 0, -textRenderer.field_2000 + 5, 0xFFFFFFFF);
            matrices.method_22909();
        }
    }

    /** Projects a camera-relative point to scaled-gui pixels; false when it lies at or behind the camera plane. */
    @Unique
    private static boolean pingvisualiser$project(float relX, float relY, float relZ, int scaledWidth, int scaledHeight, float[] out) {
        SCRATCH.set(relX, relY, relZ, 1f);
        VIEW_PROJECTION.transform(SCRATCH);
        // A w at or below zero means at or behind the camera; dividing by it would mirror the
        // point.
        if (SCRATCH.w <= 0f) {
            return false;
        }
        float ndcX = SCRATCH.x / SCRATCH.w;
        float ndcY = SCRATCH.y / SCRATCH.w;
        // NDC -1..1 maps to 0..width: at width 480, ndcX 0 lands on 240; y is flipped since GUI y
        // grows downward.
        out[0] = (ndcX * 0.5f + 0.5f) * scaledWidth;
        out[1] = (1f - (ndcY * 0.5f + 0.5f)) * scaledHeight;
        return true;
    }

    /** Ping colour bands; a negative latency is shown as unknown. */
    @Unique private static final class_5251 PING_COLOR_UNKNOWN = class_5251.method_27717(0x808080);
    @Unique private static final class_5251 PING_COLOR_TIER_1 = class_5251.method_27717(0x71D25A);
    @Unique private static final class_5251 PING_COLOR_TIER_2 = class_5251.method_27717(0x96C350);
    @Unique private static final class_5251 PING_COLOR_TIER_3 = class_5251.method_27717(0xBDAB44);
    @Unique private static final class_5251 PING_COLOR_TIER_4 = class_5251.method_27717(0xD2643C);
    @Unique private static final class_5251 PING_COLOR_TIER_5 = class_5251.method_27717(0xAA2828);

    /**
     * Upper bounds are inclusive: 30 is tier 1, 31 tier 2, 75 tier 4, 76 and up tier 5.
     */
    @Unique
    private static class_5251 pingvisualiser$pingColor(int ping) {
        if (ping < 0) return PING_COLOR_UNKNOWN;
        if (ping <= 30) return PING_COLOR_TIER_1;
        if (ping <= 45) return PING_COLOR_TIER_2;
        if (ping <= 60) return PING_COLOR_TIER_3;
        if (ping <= 75) return PING_COLOR_TIER_4;
        return PING_COLOR_TIER_5;
    }

    /** Styled label plus the display name's measured width, rebuilt only when ping or name object changes. */
    @Unique
    private static final class CachedLabel {
        /**
         * Sentinel so any other latency forces a build on the first lookup.
         */
        int ping = Integer.MIN_VALUE;
        class_2561 displayName;
        class_5250 text;
        float nameWidthWorld;
    }
}
