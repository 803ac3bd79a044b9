package WELVANIX.v1_20_2.mixin;

import WELVANIX.v1_20_2.PingRenderState;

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
 * All state below is static and overwritten on each call, so the overlay is only correct when
 * drawn on one thread, one frame at a time.
 */
@Mixin(class_329.class)
public abstract class InGameHudMixin {
    @Unique
    private static final double PING_RANGE_BLOCKS = 32.0;

    /**
     * Squared so it can be compared with a squared distance without a square root; 32 blocks gives
     * 1024.
     */
    @Unique
    private static final double PING_RANGE_SQ = PING_RANGE_BLOCKS * PING_RANGE_BLOCKS;

    /** World units per text pixel, matching the size of vanilla nametags. */
    @Unique
    private static final float VANILLA_NAMETAG_WORLD_SCALE = 0.025F;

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

    /** Caches the per-player "NNms" text so we only rebuild styled text when something changed. */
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

        class_243 cameraPos = camera.method_19326();
        // Projection times view. JOML's mul right-multiplies, so transformed points get the view
        // matrix applied first.
        VIEW_PROJECTION.set(PingRenderState.projectionMatrix).mul(PingRenderState.positionMatrix);
        int scaledWidth = client.method_22683().method_4486();
        int scaledHeight = client.method_22683().method_4502();
        class_327 textRenderer = client.field_1772;

        // Camera "right" axis in world space; used to size the text in screen-space
        // and to nudge each label out to the side of the name.
        Quaternionf rotation = camera.method_23767();
        // Reset every frame because transform rotates the vector in place.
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

            // Players with no player-list entry have no ping to show.
            class_640 entry = client.method_1562().method_2871(player.method_5667());
            if (entry == null) {
                continue;
            }

            class_243 pos = player.method_30950(tickDelta);
            double eyeHeight = player.method_18381(player.method_18376());
            // Anchor half a block above eye height, just over the head.
            float baseX = (float) (pos.field_1352 - cameraPos.field_1352);
            float baseY = (float) (pos.field_1351 + eyeHeight + 0.5 - cameraPos.field_1351);
            float baseZ = (float) (pos.field_1350 - cameraPos.field_1350);

            // Projecting two points one world unit apart along the camera's right axis gives how
            // many GUI pixels one unit spans at that depth.
            if (!pingvisualiser$project(baseX, baseY, baseZ, scaledWidth, scaledHeight, POINT_A)) {
                continue;
            }
            if (!pingvisualiser$project(baseX + RIGHT.x, baseY + RIGHT.y, baseZ + RIGHT.z, scaledWidth, scaledHeight, POINT_B)) {
                continue;
            }

            float pixelsPerWorldUnit = (float) Math.hypot(POINT_B[0] - POINT_A[0], POINT_B[1] - POINT_A[1]);
            if (pixelsPerWorldUnit <= 0.001F) {
                continue;
            }

            // E.g. 40 pixels per unit gives 0.025 × 40 = 1.0, one text pixel per GUI pixel; the
            // 0.05 cutoff drops labels under 2 pixels per unit.
            float textScale = VANILLA_NAMETAG_WORLD_SCALE * pixelsPerWorldUnit;
            if (textScale < 0.05F) {
                continue;
            }

            int ping = entry.method_2959();
            class_2561 displayName = player.method_5476();

            CachedLabel label = LABEL_CACHE.computeIfAbsent(player.method_5667(), k -> new CachedLabel());
            // The name is compared by reference, so a new but equal name object still rebuilds the
            // label.
            if (label.ping != ping || label.displayName != displayName) {
                label.ping = ping;
                label.displayName = displayName;
                label.text = class_2561.method_30163(ping + "ms")
                    .method_27661()
                    .method_10862(class_2583.field_24360.method_27703(pingvisualiser$pingColor(ping)));
                label.nameWidthWorld = textRenderer.method_27525(displayName) * VANILLA_NAMETAG_WORLD_SCALE;
            }

            // Place the ping immediately to the right of the name: offset by half
            // the name's width plus a space, so it sits on the same line without
            // overlapping the name.
            float gapWorld = textRenderer.method_1727(" ") * VANILLA_NAMETAG_WORLD_SCALE;
            // E.g. a 40-px name and a 4-px space give 40 × 0.025 / 2 + 4 × 0.025 = 0.6 world
            // units.
            float offsetWorld = label.nameWidthWorld / 2.0F + gapWorld;
            float textX = baseX + RIGHT.x * offsetWorld;
            float textY = baseY + RIGHT.y * offsetWorld;
            float textZ = baseZ + RIGHT.z * offsetWorld;

            // Reuses POINT_A for the label anchor; the scale computed above is kept.
            if (!pingvisualiser$project(textX, textY, textZ, scaledWidth, scaledHeight, POINT_A)) {
                continue;
            }
            // A 64-pixel margin keeps labels that are only partly on screen.
            if (POINT_A[0] < -64.0F || POINT_A[0] > scaledWidth + 64 || POINT_A[1] < -64.0F || POINT_A[1] > scaledHeight + 64) {
                continue;
            }

            class_4587 matrices = context.method_51448();
            // Must pair with the pop below so the translate and scale don't leak into later HUD
            // drawing.
            matrices.method_22903();
            // Text starts at the anchor and runs to the right; -9 + 5 puts its
            // bottom at the anchor, shifted 5 GUI px down.
            matrices.method_46416(POINT_A[0], POINT_A[1], 0.0F);
            matrices.method_22905(textScale, textScale, 1.0F);
            context.method_27535(textRenderer, label.text, 0, -textRenderer.field_2000 + 5, 0xFFFFFFFF);
            matrices.method_22909();
        }
    }

    /** Projects a camera-relative world point to GUI pixels. Returns false if behind the camera. */
    @Unique
    private static boolean pingvisualiser$project(float relX, float relY, float relZ, int scaledWidth, int scaledHeight, float[] out) {
        SCRATCH.set(relX, relY, relZ, 1.0F);
        VIEW_PROJECTION.transform(SCRATCH);
        // At or behind the camera plane, w is zero or negative; dividing would blow up or mirror
        // the point.
        if (SCRATCH.w <= 0.0F) {
            return false;
        }

        float ndcX = SCRATCH.x / SCRATCH.w;
        float ndcY = SCRATCH.y / SCRATCH.w;
        // NDC [-1, 1] maps to [0, size]; y is flipped because GUI y grows downward, so ndcY = 1
        // lands at the top.
        out[0] = (ndcX * 0.5F + 0.5F) * scaledWidth;
        out[1] = (1.0F - (ndcY * 0.5F + 0.5F)) * scaledHeight;
        return true;
    }

    /** Per-player cached render of the "NNms" label. */
    @Unique
    private static final class CachedLabel {
        /**
         * Starts at MIN_VALUE with a null name so the first lookup rebuilds the label.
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
        // Negative pings show as unknown. Bounds are inclusive: 30 is tier 1, 31 tier 2, and 76 or
        // more tier 5.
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
