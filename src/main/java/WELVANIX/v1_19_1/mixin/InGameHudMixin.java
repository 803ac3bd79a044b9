/*
 * Draws each nearby player's ping as coloured text beside their nametag, after the HUD's render
 * method finishes. The render method takes the players within 32 blocks that have a player-list
 * entry, places an anchor above each one relative to the camera stored in PingRenderState, and
 * projects it to scaled-screen pixels. The text scale is set from how many pixels one world unit
 * covers at that anchor, so the label grows and shrinks with the nametag. The projection helper
 * reads VIEW_PROJECTION and writes into the shared POINT_A and POINT_B arrays, so the matrix must
 * be filled before any projection call. A per-UUID cache holds the formatted text and the name
 * width between frames.
 */
package WELVANIX.v1_19_1.mixin;

import WELVANIX.legacyjoml.Matrix4f;
import WELVANIX.legacyjoml.Quaternionf;
import WELVANIX.legacyjoml.Vector3f;
import WELVANIX.legacyjoml.Vector4f;
import WELVANIX.v1_19_1.PingRenderState;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1158;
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

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_329.class)
public abstract class InGameHudMixin {
    @Unique
    private static final double PING_RANGE_BLOCKS = 32.0;

    /**
     * Squared range (32 × 32 = 1024), compared with a squared distance so no square root is needed
     * per player.
     */
    @Unique
    private static final double PING_RANGE_SQ = PING_RANGE_BLOCKS * PING_RANGE_BLOCKS;

    /**
     * At 40 screen pixels per world unit this gives a text scale of 0.025 × 40 = 1.0.
     */
    @Unique
    private static final float VANILLA_NAMETAG_WORLD_SCALE = 0.025F;

    @Unique
    private static final Matrix4f VIEW_PROJECTION = new Matrix4f();

    @Unique
    private static final Quaternionf ROTATION = new Quaternionf();

    @Unique
    private static final Vector3f RIGHT = new Vector3f();

    @Unique
    private static final Vector4f SCRATCH = new Vector4f();

    /**
     * Screen points from the projection helper; POINT_A is overwritten by the label-position
     * projection after it has been used for the scale probe.
     */
    @Unique
    private static final float[] POINT_A = new float[2];

    @Unique
    private static final float[] POINT_B = new float[2];

    @Unique
    private static final Map<UUID, CachedLabel> LABEL_CACHE = new HashMap<>();

    @Unique
    private static final class CachedLabel {
        /**
         * Starts at Integer.MIN_VALUE with a null name so the first check in the render loop sees
         * a change and fills in text and width.
         */
        int ping = Integer.MIN_VALUE;
        class_2561 displayName;
        class_5250 text;
        /**
         * Name width in world units, not pixels, so it stays valid while the on-screen scale
         * changes.
         */
        float nameWidthWorld;
    }

    /**
     * Draws the ping of each nearby player next to their nametag, projected
     * with the matrices and camera stored in {@code PingRenderState}.
     */
    @Inject(
            method = "render(Lnet/minecraft/client/util/math/MatrixStack;F)V",
            at = @At("TAIL")
    )
    private void pingvisualiser$renderPings(class_4587 matrices, float tickDelta, CallbackInfo ci) {
        class_4184 camera = PingRenderState.camera;
        // Until a camera has been stored there is nothing to project from, so nothing is drawn.
        if (camera == null) {
            return;
        }

        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null || client.method_1562() == null) {
            return;
        }

        class_243 cameraPos = camera.method_19326();
        // Order matters: projection × position applies the position matrix to a point first.
        VIEW_PROJECTION.set(PingRenderState.projectionMatrix).mul(PingRenderState.positionMatrix);

        int scaledWidth = client.method_22683().method_4486();
        int scaledHeight = client.method_22683().method_4502();
        class_327 textRenderer = client.field_1772;

        // Billboard right axis for size-matched label offset.
        class_1158 legacyRotation = camera.method_23767();
        ROTATION.set(legacyRotation.method_4921(), legacyRotation.method_4922(), legacyRotation.method_4923(), legacyRotation.method_4924());
        RIGHT.set(-1f, 0f, 0f);
        ROTATION.transform(RIGHT);

        // Players who left the player list get no label; dropping their entries keeps the cache
        // to the players still on this server, not every player seen this session.
        LABEL_CACHE.keySet().removeIf(uuid -> client.method_1562().method_2871(uuid) == null);

        for (class_742 player : client.field_1687.method_18456()) {
            // The local player is skipped, along with anyone beyond the squared range.
            if (player == client.field_1724 || client.field_1724.method_5858(player) > PING_RANGE_SQ) {
                continue;
            }
            class_640 entry = client.method_1562().method_2871(player.method_5667());
            if (entry == null) {
                continue;
            }

            class_243 pos = player.method_30950(tickDelta);
            double eyeHeight = player.method_18381(player.method_18376());
            float baseX = (float) (pos.field_1352 - cameraPos.field_1352);
            // The anchor sits 0.5 above eye height, and all coordinates are camera-relative to
            // keep float precision at large world coordinates.
            float baseY = (float) (pos.field_1351 + eyeHeight + 0.5 - cameraPos.field_1351);
            float baseZ = (float) (pos.field_1350 - cameraPos.field_1350);

            // If either point is behind the camera, the scale cannot be measured, so the player is
            // skipped.
            if (!pingvisualiser$project(baseX, baseY, baseZ, scaledWidth, scaledHeight, POINT_A)
                    || !pingvisualiser$project(baseX + RIGHT.x, baseY + RIGHT.y, baseZ + RIGHT.z, scaledWidth, scaledHeight, POINT_B)) {
                continue;
            }
            float pixelsPerWorldUnit = (float) Math.hypot(POINT_B[0] - POINT_A[0], POINT_B[1] - POINT_A[1]);
            // Guards against a near-zero span that would give a vanishing scale.
            if (pixelsPerWorldUnit <= 0.001F) {
                continue;
            }
            float textScale = VANILLA_NAMETAG_WORLD_SCALE * pixelsPerWorldUnit;
            // A scale below 0.05 means fewer than 2 pixels per world unit, and such a label is
            // skipped.
            if (textScale < 0.05F) {
                continue;
            }

            // Refresh cached text only when the ping/name changes (not every frame).
            int ping = entry.method_2959();
            class_2561 displayName = player.method_5476();
            CachedLabel label = LABEL_CACHE.computeIfAbsent(player.method_5667(), uuid -> new CachedLabel());
            // The name is compared by reference, so a new but equal name object still triggers a
            // rebuild.
            if (label.ping != ping || label.displayName != displayName) {
                label.ping = ping;
                label.displayName = displayName;
                label.text = class_2561.method_30163(ping + "ms")
                        .method_27661()
                        .method_10862(class_2583.field_24360.method_27703(pingvisualiser$pingColor(ping)));
                label.nameWidthWorld = textRenderer.method_27525(displayName) * VANILLA_NAMETAG_WORLD_SCALE;
            }
            float gapWorld = textRenderer.method_1727(" ") * VANILLA_NAMETAG_WORLD_SCALE;
            // For example, a 40-pixel name gives 1.0 world units, and a 4-pixel space adds 0.1, so
            // the label starts 0.6 units right of the anchor.
            float offsetWorld = label.nameWidthWorld / 2F + gapWorld;
            if (!pingvisualiser$project(baseX + RIGHT.x * offsetWorld, baseY + RIGHT.y * offsetWorld, baseZ + RIGHT.z * offsetWorld, scaledWidth, scaledHeight, POINT_A)
                    || POINT_A[0] < -64F || POINT_A[0] > scaledWidth + 64 || POINT_A[1] < -64F || POINT_A[1] > scaledHeight + 64) {
                continue;
            }

            matrices.method_22903();
            matrices.method_22904(POINT_A[0], POINT_A[1], 0.0);
            matrices.method_22905(textScale, textScale, 1F);
            // The text is drawn at the translated point, raised by field_2000 minus 5 scaled
            // units.
            textRenderer.method_30881(matrices, label.text, 0, -textRenderer.field_2000 + 5, -1);
            matrices.method_22909();
        }
    }

    @Unique
    private static boolean pingvisualiser$project(float relX, float relY, float relZ, int scaledWidth, int scaledHeight, float[] out) {
        // w = 1 makes this a position, so the translation part of the matrix applies.
        SCRATCH.set(relX, relY, relZ, 1f);
        VIEW_PROJECTION.transform(SCRATCH);
        // A w of zero or less means the point lies on or behind the camera plane.
        if (SCRATCH.w <= 0f) {
            return false;
        }
        float ndcX = SCRATCH.x / SCRATCH.w;
        float ndcY = SCRATCH.y / SCRATCH.w;
        out[0] = (ndcX * 0.5F + 0.5F) * scaledWidth;
        // Y is flipped because screen rows grow downward: ndcY = 1 maps to row 0, and ndcY = −1
        // maps to scaledHeight.
        out[1] = (1F - (ndcY * 0.5F + 0.5F)) * scaledHeight;
        return true;
    }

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
        // A negative ping is treated as unknown and coloured grey.
        if (ping < 0) {
            return PING_COLOR_UNKNOWN;
        }
        // Tier bounds are inclusive, so 30 is tier 1, 31 is tier 2, 50 is tier 3, and anything
        // above 75 is tier 5.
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
}
