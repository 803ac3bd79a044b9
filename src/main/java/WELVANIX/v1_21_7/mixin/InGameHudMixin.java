/*
 * Draws a colored "{ping}ms" label on the HUD next to each nearby player's name tag, injected at
 * the end of the HUD render method. Each frame it combines the projection and position matrices
 * and camera from PingRenderState into one view-projection, then projects camera-relative world
 * points to scaled-screen pixels through pingvisualiser$project. The label's size comes from how
 * many pixels one world unit spans at the player's depth. LABEL_CACHE keeps each player's styled
 * text and name width between frames. All scratch buffers are static and shared, so projections
 * must run one after another.
 */
package WELVANIX.v1_21_7.mixin;

import WELVANIX.v1_21_7.PingRenderState;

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

    /**
     * Compared against squared distance, so the limit is 32 blocks and the square is 1024.
     */
    @Unique
    private static final double PING_RANGE_BLOCKS = 32.0;

    @Unique
    private static final double PING_RANGE_SQ = PING_RANGE_BLOCKS * PING_RANGE_BLOCKS;

    /**
     * Multiplied by pixels per world unit to give the on-screen text scale; for example, 20 pixels
     * per unit gives 0.5.
     */
    @Unique
    private static final float VANILLA_NAMETAG_WORLD_SCALE = 0.025F;

    /**
     * Rebuilt at the start of every render call, before any projection reads it.
     */
    @Unique
    private static final Matrix4f VIEW_PROJECTION = new Matrix4f();

    @Unique
    private static final Vector3f RIGHT = new Vector3f();

    @Unique
    private static final Vector4f SCRATCH = new Vector4f();

    /**
     * POINT_A holds the anchor and later the label origin; POINT_B holds the point one unit to the
     * right.
     */
    @Unique
    private static final float[] POINT_A = new float[2];

    @Unique
    private static final float[] POINT_B = new float[2];

    @Unique
    private static final Map<UUID, CachedLabel> LABEL_CACHE = new HashMap<>();

    @Inject(method = "render(Lnet/minecraft/client/gui/DrawContext;Lnet/minecraft/client/render/RenderTickCounter;)V",
            at = @At("TAIL"))
    private void pingvisualiser$renderPings(class_332 context, class_9779 tickCounter, CallbackInfo ci) {
        // Nothing is drawn until PingRenderState.camera has been set.
        class_4184 camera = PingRenderState.camera;
        if (camera == null) {
            return;
        }
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null || client.method_1562() == null) {
            return;
        }

        class_243 cameraPos = camera.method_19326();
        // The product applies the position matrix first, then the projection, to camera-relative
        // points.
        VIEW_PROJECTION.set(PingRenderState.projectionMatrix).mul(PingRenderState.positionMatrix);

        float tickDelta = tickCounter.method_60637(true);
        int scaledWidth = client.method_22683().method_4486();
        int scaledHeight = client.method_22683().method_4502();
        class_327 textRenderer = client.field_1772;
        Quaternionf rotation = camera.method_23767();
        // The camera's rotation turns (-1, 0, 0) into the sideways axis for both the scale
        // measurement and the label offset.
        RIGHT.set(-1.0F, 0.0F, 0.0F);
        rotation.transform(RIGHT);

        // Players who left the player list get no label; dropping their entries keeps the cache
        // to the players still on this server, not every player seen this session.
        LABEL_CACHE.keySet().removeIf(k -> client.method_1562().method_2871(k) == null);

        for (class_742 player : client.field_1687.method_18456()) {
            // Skips the local player and anyone beyond PING_RANGE_SQ.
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
            // The anchor sits half a block above the player's eyes, relative to the camera
            // position, so the coordinates stay small as floats.
            float baseY = (float) (pos.field_1351 + eyeHeight + 0.5 - cameraPos.field_1351);
            float baseZ = (float) (pos.field_1350 - cameraPos.field_1350);

            // Skips the player if either point is behind the camera, because there is no valid
            // screen distance.
            if (!pingvisualiser$project(baseX, baseY, baseZ, scaledWidth, scaledHeight, POINT_A)
                    || !pingvisualiser$project(baseX + RIGHT.x, baseY + RIGHT.y, baseZ + RIGHT.z, scaledWidth, scaledHeight, POINT_B)) {
                continue;
            }
            float pixelsPerWorldUnit = (float) Math.hypot(POINT_B[0] - POINT_A[0], POINT_B[1] - POINT_A[1]);
            if (pixelsPerWorldUnit <= 0.001F) {
                continue;
            }
            float textScale = VANILLA_NAMETAG_WORLD_SCALE * pixelsPerWorldUnit;
            // A scale under 0.05 means fewer than 2 pixels per world unit, so the text would be
            // too small to read.
            if (textScale < 0.05F) {
                continue;
            }

            int ping = entry.method_2959();
            class_2561 displayName = player.method_5476();
            CachedLabel label = LABEL_CACHE.computeIfAbsent(player.method_5667(), k -> new CachedLabel());
            // The display name is compared by reference, so a new but equal name object also
            // triggers a rebuild; the MIN_VALUE starting ping forces a build on first use.
            if (label.ping != ping || label.displayName != displayName) {
                label.ping = ping;
                label.displayName = displayName;
                label.text = class_2561.method_30163(ping + "ms").method_27661()
                        .method_10862(class_2583.field_24360.method_27703(pingvisualiser$pingColor(ping)));
                label.nameWidthWorld = textRenderer.method_27525(displayName) * VANILLA_NAMETAG_WORLD_SCALE;
            }
            float gapWorld = textRenderer.method_1727(" ") * VANILLA_NAMETAG_WORLD_SCALE;
            // With a name 40 text pixels wide (1.0 units) and a 4-pixel space (0.1), the ping text
            // starts 0.6 units to the right of the anchor.
            float offsetWorld = label.nameWidthWorld / 2 + gapWorld;
            if (!pingvisualiser$project(baseX + RIGHT.x * offsetWorld, baseY + RIGHT.y * offsetWorld, baseZ + RIGHT.z * offsetWorld, scaledWidth, scaledHeight, POINT_A)) {
                continue;
            }
            // Allows a 64-pixel margin so labels that start just off an edge still draw partly.
            if (POINT_A[0] < -64.0F || POINT_A[0] > scaledWidth + 64 || POINT_A[1] < -64.0F || POINT_A[1] > scaledHeight + 64) {
                continue;
            }

            Matrix3x2fStack matrices = context.method_51448();
            matrices.pushMatrix();
            matrices.translate(POINT_A[0], POINT_A[1]);
            matrices.scale(textScale, textScale);
            // The y offset is in unscaled text pixels, because the scale is applied before
            // drawing.
            context.method_27535(textRenderer, label.text, 0, -textRenderer.field_2000 + 5, 0xFFFFFFFF);
            matrices.popMatrix();
        }
    }

    @Unique
    private static boolean pingvisualiser$project(float relX, float relY, float relZ,
                                                   int scaledWidth, int scaledHeight, float[] out) {
        SCRATCH.set(relX, relY, relZ, 1.0F);
        VIEW_PROJECTION.transform(SCRATCH);
        // A clip-space w of zero or less would flip or divide by zero, so such points fail and out
        // is left unchanged.
        if (SCRATCH.w <= 0.0F) {
            return false;
        }
        float ndcX = SCRATCH.x / SCRATCH.w;
        float ndcY = SCRATCH.y / SCRATCH.w;
        // NDC x of -1 maps to 0 and +1 maps to scaledWidth; y is flipped, so NDC y of +1 maps to
        // the top row, 0.
        out[0] = (ndcX * 0.5F + 0.5F) * scaledWidth;
        out[1] = (1.0F - (ndcY * 0.5F + 0.5F)) * scaledHeight;
        return true;
    }

    @Unique
    private static final class CachedLabel {
        /**
         * This value is never a real ping, so the first comparison always forces a rebuild.
         */
        int ping = Integer.MIN_VALUE;
        class_2561 displayName;
        class_5250 text;
        float nameWidthWorld;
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
        // Negative pings get gray; each tier includes its upper bound, so 45 is tier 2 and 46 is
        // tier 3.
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

}
