/*
 * Draws a colour-coded "NNms" ping label beside the name of each other player within 32 blocks who
 * has a player-list entry, at the end of every HUD render. Each call multiplies the projection and
 * view matrices held in PingRenderState into one matrix, then projects camera-relative points to
 * GUI pixels with it. Projecting the anchor and a point one world unit along the camera's right
 * axis gives the on-screen text scale. Label text is cached per player UUID, and every vector and
 * array used along the way is static and shared, so calls must not overlap.
 */
package WELVANIX.v1_20_3.mixin;

import WELVANIX.v1_20_3.PingRenderState;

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
 * 1.20.3 HUD mixin; draws each nearby player's ping next to their name.
 */
@Mixin(class_329.class)
public abstract class InGameHudMixin {
    @Unique
    private static final double PING_RANGE_BLOCKS = 32.0;

    /**
     * Compared directly against method_5858's result, which avoids a square root: 32 * 32 = 1024.
     */
    @Unique
    private static final double PING_RANGE_SQ = PING_RANGE_BLOCKS * PING_RANGE_BLOCKS;

    /**
     * Converts text pixel widths into world widths, and times pixels-per-world-unit gives the text
     * scale.
     */
    @Unique
    private static final float VANILLA_NAMETAG_WORLD_SCALE = 0.025F;

    /**
     * Rebuilt at the start of each render call; project reads it, so projecting before that step
     * would use the previous frame's matrices.
     */
    @Unique
    private static final Matrix4f VIEW_PROJECTION = new Matrix4f();

    @Unique
    private static final Vector3f RIGHT = new Vector3f();

    @Unique
    private static final Vector4f SCRATCH = new Vector4f();

    /**
     * Holds the projected head anchor, then is overwritten with the final text position.
     */
    @Unique
    private static final float[] POINT_A = new float[2];

    /**
     * Holds the projection of the point one world unit right of the anchor.
     */
    @Unique
    private static final float[] POINT_B = new float[2];

    @Unique
    private static final Map<UUID, CachedLabel> LABEL_CACHE = new HashMap<>();

    @Inject(method = "render(Lnet/minecraft/client/gui/DrawContext;F)V", at = @At("TAIL"))
    private void pingvisualiser$renderPings(class_332 context, float tickDelta, CallbackInfo ci) {
        class_4184 camera = PingRenderState.camera;
        if (camera == null) {
            return;
        }

        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null || client.method_1562() == null) {
            return;
        }

        // Player positions are made relative to this point because the view matrix is applied to
        // camera-relative coordinates.
        class_243 cameraPos = camera.method_19326();
        VIEW_PROJECTION.set(PingRenderState.projectionMatrix).mul(PingRenderState.positionMatrix);
        int scaledWidth = client.method_22683().method_4486();
        int scaledHeight = client.method_22683().method_4502();
        class_327 textRenderer = client.field_1772;

        Quaternionf rotation = camera.method_23767();
        // The local axis (-1, 0, 0) rotated by the camera orientation gives the world direction
        // that appears as screen-right.
        RIGHT.set(-1.0F, 0.0F, 0.0F);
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
            if (entry == null) {
                continue;
            }

            class_243 pos = player.method_30950(tickDelta);
            double eyeHeight = player.method_18381(player.method_18376());
            float baseX = (float) (pos.field_1352 - cameraPos.field_1352);
            float baseY = (float) (pos.field_1351 + eyeHeight + 0.5 - cameraPos.field_1351);
            float baseZ = (float) (pos.field_1350 - cameraPos.field_1350);

            if (!pingvisualiser$project(baseX, baseY, baseZ, scaledWidth, scaledHeight, POINT_A)) {
                continue;
            }
            if (!pingvisualiser$project(baseX + RIGHT.x, baseY + RIGHT.y, baseZ + RIGHT.z, scaledWidth, scaledHeight, POINT_B)) {
                continue;
            }

            // Screen distance between the two projections is the pixel size of one world unit; for
            // example, (400,300) and (430,300) give 30, so textScale is 0.025 * 30 = 0.75.
            float pixelsPerWorldUnit = (float) Math.hypot(POINT_B[0] - POINT_A[0], POINT_B[1] - POINT_A[1]);
            if (pixelsPerWorldUnit <= 0.001F) {
                continue;
            }

            float textScale = VANILLA_NAMETAG_WORLD_SCALE * pixelsPerWorldUnit;
            // Below 0.05, one world unit spans under 2 GUI pixels and the label is skipped.
            if (textScale < 0.05F) {
                continue;
            }

            int ping = entry.method_2959();
            class_2561 displayName = player.method_5476();

            CachedLabel label = LABEL_CACHE.computeIfAbsent(player.method_5667(), k -> new CachedLabel());
            // Display names are compared by reference, so a new name object forces a rebuild even
            // with identical text; the first visit always rebuilds because ping starts at
            // Integer.MIN_VALUE.
            if (label.ping != ping || label.displayName != displayName) {
                label.ping = ping;
                label.displayName = displayName;
                label.text = class_2561.method_30163(ping + "ms")
                    .method_27661()
                    .method_10862(class_2583.field_24360.method_27703(pingvisualiser$pingColor(ping)));
                label.nameWidthWorld = textRenderer.method_27525(displayName) * VANILLA_NAMETAG_WORLD_SCALE;
            }

            // Example: a 40 px name and a 4 px space give 0.5 + 0.1 = 0.6 world units from the
            // head centre.
            float gapWorld = textRenderer.method_1727(" ") * VANILLA_NAMETAG_WORLD_SCALE;
            float offsetWorld = label.nameWidthWorld / 2.0F + gapWorld;
            float textX = baseX + RIGHT.x * offsetWorld;
            float textY = baseY + RIGHT.y * offsetWorld;
            float textZ = baseZ + RIGHT.z * offsetWorld;

            if (!pingvisualiser$project(textX, textY, textZ, scaledWidth, scaledHeight, POINT_A)) {
                continue;
            }
            // Anchors more than 64 GUI pixels beyond any screen edge are not drawn.
            if (POINT_A[0] < -64.0F || POINT_A[0] > scaledWidth + 64 || POINT_A[1] < -64.0F || POINT_A[1] > scaledHeight + 64) {
                continue;
            }

            // The push/pop pair keeps the translate and scale from leaking into later HUD drawing.
            class_4587 stack = context.method_51448();
            stack.method_22903();
            stack.method_46416(POINT_A[0], POINT_A[1], 0.0F);
            stack.method_22905(textScale, textScale, 1.0F);
            // The y offset is in unscaled text units, so the actual shift on screen is multiplied
            // by textScale.
            context.method_27535(textRenderer, label.text, 0, -textRenderer.field_2000 + 5, 0xFFFFFFFF);
            stack.method_22909();
        }
    }

    @Unique
    private static boolean pingvisualiser$project(float relX, float relY, float relZ, int scaledWidth, int scaledHeight, float[] out) {
        SCRATCH.set(relX, relY, relZ, 1.0F);
        VIEW_PROJECTION.transform(SCRATCH);
        // A non-positive clip-space w means the point is at or behind the camera plane, where
        // dividing by w would mirror it.
        if (SCRATCH.w <= 0.0F) {
            return false;
        }

        float ndcX = SCRATCH.x / SCRATCH.w;
        float ndcY = SCRATCH.y / SCRATCH.w;
        // Maps NDC -1..1 to 0..width and flips y because GUI y grows downward; NDC (0,0) on a
        // 320x240 screen gives (160,120).
        out[0] = (ndcX * 0.5F + 0.5F) * scaledWidth;
        out[1] = (1.0F - (ndcY * 0.5F + 0.5F)) * scaledHeight;
        return true;
    }

    @Unique
    private static final class CachedLabel {
        /**
         * Sentinel that no real ping matches, so a new entry always fails the change check.
         */
        int ping = Integer.MIN_VALUE;
        class_2561 displayName;
        class_5250 text;
        float nameWidthWorld;
    }

    // Colour-coded ping, precomputed as constants (allocated once, not per frame).
    @Unique private static final class_5251 PING_COLOR_UNKNOWN = class_5251.method_27717(0x808080);
    @Unique private static final class_5251 PING_COLOR_TIER_1 = class_5251.method_27717(0x71D25A);
    @Unique private static final class_5251 PING_COLOR_TIER_2 = class_5251.method_27717(0x96C350);
    @Unique private static final class_5251 PING_COLOR_TIER_3 = class_5251.method_27717(0xBDAB44);
    @Unique private static final class_5251 PING_COLOR_TIER_4 = class_5251.method_27717(0xD2643C);
    @Unique private static final class_5251 PING_COLOR_TIER_5 = class_5251.method_27717(0xAA2828);

    @Unique
    private static class_5251 pingvisualiser$pingColor(int ping) {
        // Each tier's upper bound is inclusive: 30 is tier 1, 31 is tier 2, and anything above 75
        // is tier 5.
        if (ping < 0) {
            return PING_COLOR_UNKNOWN;
        } else if (ping <= 30) {
            return PING_COLOR_TIER_1;
        } else if (ping <= 45) {
            return PING_COLOR_TIER_2;
        } else if (ping <= 60) {
            return PING_COLOR_TIER_3;
        } else if (ping <= 75) {
            return PING_COLOR_TIER_4;
        } else {
            return PING_COLOR_TIER_5;
        }
    }
}
