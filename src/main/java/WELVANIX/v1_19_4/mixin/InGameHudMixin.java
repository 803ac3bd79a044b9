package WELVANIX.v1_19_4.mixin;

import WELVANIX.v1_19_4.PingRenderState;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_329;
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
 * Draws the ping of every other player within 32 blocks, coloured by tier,
 * one space to the right of where their nametag is centred.
 *
 * Each label is projected from world space with the frame's captured matrices
 * and scaled from a measured world distance, so it keeps the size a vanilla
 * nametag has at every distance and FOV.
 *
 * Per-player text and measured name width are cached and only rebuilt when
 * the ping or the display name changes.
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

    // Vanilla nameplates are drawn at 0.025 world units per pixel. Our text
    // runs in projected pixel space, so this is the scale that reproduces
    // that size at every distance and FOV.
    @Unique
    private static final float VANILLA_NAMETAG_WORLD_SCALE = 0.025f;

    /**
     * Static scratch objects reused to avoid per-frame allocation; only one render pass may use
     * them at a time.
     */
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
     * Keyed by player UUID; entries are created on first sight and updated in place.
     */
    @Unique
    private static final Map<UUID, CachedLabel> LABEL_CACHE = new HashMap<>();

    /**
     * Injected at the tail, so labels draw after the rest of the HUD.
     */
    @Inject(method = "render(Lnet/minecraft/client/util/math/MatrixStack;F)V", at = @At("TAIL"))
    private void pingvisualiser$renderPings(class_4587 matrices, float tickDelta, CallbackInfo ci) {
        class_4184 camera = PingRenderState.camera;
        if (camera == null) return;

        final class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null || client.method_1562() == null) return;

        class_243 cameraPos = camera.method_19326();
        // One multiply per frame; per-player work stays a single transform.
        VIEW_PROJECTION.set(PingRenderState.projectionMatrix).mul(PingRenderState.positionMatrix);
        int scaledWidth = client.method_22683().method_4486();
        int scaledHeight = client.method_22683().method_4502();
        class_327 textRenderer = client.field_1772;

        Quaternionf rotation = camera.method_23767();
        // Screen-right in world space: camera-local -x rotated by the camera
        // orientation, since +x is the camera's left.
        RIGHT.set(-1.0f, 0.0f, 0.0f);
        rotation.transform(RIGHT);

        // Players who left the player list get no label; dropping their entries keeps the cache
        // to the players still on this server, not every player seen this session.
        LABEL_CACHE.keySet().removeIf(u -> client.method_1562().method_2871(u) == null);

        for (class_742 player : client.field_1687.method_18456()) {
            // Range is measured from the local player, not from the camera.
            if (player == client.field_1724 || client.field_1724.method_5858(player) > PING_RANGE_SQ) continue;
            class_640 entry = client.method_1562().method_2871(player.method_5667());
            // Players missing from the lookup have no ping to show.
            if (entry == null) continue;

            // Interpolated position relative to the camera, lifted by eye
            // height plus 0.5.
            class_243 pos = player.method_30950(tickDelta);
            double eyeHeight = player.method_18381(player.method_18376());
            float baseX = (float) (pos.field_1352 - cameraPos.field_1352);
            float baseY = (float) (pos.field_1351 + eyeHeight + 0.5 - cameraPos.field_1351);
            float baseZ = (float) (pos.field_1350 - cameraPos.field_1350);

            // Projecting the point and one world unit to its right gives how
            // many pixels a world unit covers at this depth.
            if (!pingvisualiser$project(baseX, baseY, baseZ, scaledWidth, scaledHeight, POINT_A)
                || !pingvisualiser$project(baseX + RIGHT.x, baseY + RIGHT.y, baseZ + RIGHT.z, scaledWidth, scaledHeight, POINT_B)) continue;
            // Example: points 40 px apart give textScale 0.025 × 40 = 1.0, which is unscaled text.
            float pixelsPerWorldUnit = (float) Math.hypot(POINT_B[0] - POINT_A[0], POINT_B[1] - POINT_A[1]);
            if (pixelsPerWorldUnit <= 0.001f) continue; // degenerate projection.

            float textScale = VANILLA_NAMETAG_WORLD_SCALE * pixelsPerWorldUnit;
            // A scale of 0.05 means under 2 pixels per world unit.
            if (textScale < 0.05f) continue; // too small to be visible.

            // Formatted ping text and measured name width, rebuilt only when
            // the ping or the display name changes.
            int ping = entry.method_2959();
            class_2561 displayName = player.method_5476();
            CachedLabel label = LABEL_CACHE.computeIfAbsent(player.method_5667(), u -> new CachedLabel());
            // Names compare by reference, so an equal but new name object still triggers a
            // rebuild.
            if (label.ping != ping || label.displayName != displayName) {
                label.ping = ping;
                label.displayName = displayName;
                label.text = class_2561.method_30163(ping + "ms").method_27661()
                    .method_10862(class_2583.field_24360.method_27703(pingvisualiser$pingColor(ping)));
                // Converts text pixels to world units: a 60 px name is 1.5 units wide.
                label.nameWidthWorld = textRenderer.method_27525(displayName) * VANILLA_NAMETAG_WORLD_SCALE;
            }

            // Text row relative to the anchor: one font height (9) up.
            final float NAME_ROW = -textRenderer.field_2000;

            // Anchor one space to the right of the centred name; skip labels
            // that land far outside the screen.
            float gapWorld = textRenderer.method_1727(" ") * VANILLA_NAMETAG_WORLD_SCALE;
            // A 60 px name and a 4 px space give 0.75 + 0.1 = 0.85 units right of centre.
            float offsetWorld = label.nameWidthWorld / 2f + gapWorld;
            // Overwrites POINT_A; its first projection was only needed for pixelsPerWorldUnit.
            if (!pingvisualiser$project(baseX + RIGHT.x * offsetWorld, baseY + RIGHT.y * offsetWorld, baseZ + RIGHT.z * offsetWorld, scaledWidth, scaledHeight, POINT_A)) continue;
            // The 64 px margin keeps anchors just off screen whose text can still reach into view.
            if (POINT_A[0] < -64 || POINT_A[0] > scaledWidth + 64 || POINT_A[1] < -64 || POINT_A[1] > scaledHeight + 64) continue;

            matrices.method_22903();
            matrices.method_46416(POINT_A[0], POINT_A[1], 0);
            matrices.method_22905(textScale, textScale, 1f);
            // y = -9 + 5 = -4 scaled text units relative to the anchor.
            textRenderer.method_30881(matrices, label.text, 0f, NAME_ROW + 5f, 0xFFFFFFFF);
            matrices.method_22909();
        }
    }

    @Unique
    private static boolean pingvisualiser$project(float relX, float relY, float relZ, int scaledWidth, int scaledHeight, float[] out) {
        SCRATCH.set(relX, relY, relZ, 1.0f);
        VIEW_PROJECTION.transform(SCRATCH);
        // w <= 0 is at or behind the camera plane, where dividing would mirror the point or divide
        // by zero.
        if (SCRATCH.w <= 0.0f) return false;
        float ndcX = SCRATCH.x / SCRATCH.w;
        float ndcY = SCRATCH.y / SCRATCH.w;
        out[0] = (ndcX * 0.5f + 0.5f) * scaledWidth;
        // NDC y points up and screen y down, hence the flip; NDC (0, 0) lands at the screen
        // centre.
        out[1] = (1.0f - (ndcY * 0.5f + 0.5f)) * scaledHeight;
        return true;
    }

    // Colour tiers by ping in ms; a negative ping is unknown.
    @Unique
    private static final class_5251 PING_COLOR_UNKNOWN = class_5251.method_27717(0x808080);
    @Unique
    private static final class_5251 PING_COLOR_TIER_1 = class_5251.method_27717(0x71D25A);
    @Unique
    private static final class_5251 PING_COLOR_TIER_2 = class_5251.method_27717(0x96C350);
    @Unique
    private static final class_5251 PING_COLOR_TIER_3 = class_5251.method_27717(0xBDAB44);
    @Unique
    private static final class_5251 PING_COLOR_TIER_4 = class_5251.method_27717(0xD2643C);
    @Unique
    private static final class_5251 PING_COLOR_TIER_5 = class_5251.method_27717(0xAA2828);

    @Unique
    private static class_5251 pingvisualiser$pingColor(int ping) {
        // Bounds are inclusive: 30 is tier 1, 31 is tier 2, and 76 and above is tier 5.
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
         * Sentinel so the first comparison normally differs and text is built before use.
         */
        int ping = Integer.MIN_VALUE;
        class_2561 displayName;
        class_5250 text;
        float nameWidthWorld;
    }
}
