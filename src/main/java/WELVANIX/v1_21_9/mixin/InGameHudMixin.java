/*
 * Draws each nearby other player's latency as colored text beside their nametag, after the HUD has
 * rendered. It combines the matrices and camera stored in PingRenderState into one
 * view-projection, then projects camera-relative world points to scaled screen coordinates with
 * pingvisualiser$project. The screen length of one world unit along the camera's right axis sets
 * the text scale, so labels shrink with distance like vanilla nametags. Each player's colored text
 * and name width are cached by UUID and rebuilt only when their ping or display name changes. All
 * calls share the static scratch fields, so each projection overwrites SCRATCH and the chosen
 * output array.
 */
package WELVANIX.v1_21_9.mixin;

import WELVANIX.v1_21_9.PingRenderState;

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
    @Unique private static final double PING_RANGE_BLOCKS = 32.0;
    /**
     * The loop compares this with the result of method_5858, so 32 blocks becomes a limit of 1024
     * and no square root is taken.
     */
    @Unique private static final double PING_RANGE_SQ = PING_RANGE_BLOCKS * PING_RANGE_BLOCKS;
    /** 1/40 world units per glyph pixel, matching vanilla's nametag text scale. */
    @Unique private static final float VANILLA_NAMETAG_WORLD_SCALE = 0.025F;

    /**
     * Holds projection times position for the current frame; pingvisualiser$project reads it, so
     * it must be set before the first projection.
     */
    @Unique private static final Matrix4f VIEW_PROJECTION = new Matrix4f();
    @Unique private static final Vector3f RIGHT = new Vector3f();
    @Unique private static final Vector4f SCRATCH = new Vector4f();
    /**
     * POINT_A first receives the anchor and is later reused for the label's final screen position.
     */
    @Unique private static final float[] POINT_A = new float[2];
    @Unique private static final float[] POINT_B = new float[2];
    @Unique private static final Map<UUID, CachedLabel> LABEL_CACHE = new HashMap<>();

    @Inject(method = "method_1753(Lnet/minecraft/class_332;Lnet/minecraft/class_9779;)V", at = @At("TAIL"))
    private void pingvisualiser$renderPings(class_332 context, class_9779 tickCounter, CallbackInfo ci) {
        class_4184 camera = PingRenderState.camera;
        // Stays null until a world render has stored a camera, so nothing is drawn before then.
        if (camera == null) { return; }

        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null || client.method_1562() == null) { return; }

        class_243 cameraPos = camera.method_19326();
        // Multiplying projection by position makes a vector go through the position matrix first,
        // then the projection.
        VIEW_PROJECTION.set(PingRenderState.projectionMatrix).mul(PingRenderState.positionMatrix);

        float tickDelta = tickCounter.method_60637(true);
        int scaledWidth = client.method_22683().method_4486();
        int scaledHeight = client.method_22683().method_4502();
        class_327 textRenderer = client.field_1772;

        // Camera-right unit vector converts projected screen positions back into a
        // single world-unit scale for the name+padding+[ping] string.
        Quaternionf rotation = camera.method_23767();
        RIGHT.set(-1.0F, 0.0F, 0.0F);
        rotation.transform(RIGHT);

        // Players who left the player list get no label; dropping their entries keeps the cache
        // to the players still on this server, not every player seen this session.
        LABEL_CACHE.keySet().removeIf(k -> client.method_1562().method_2871(k) == null);

        for (class_742 player : client.field_1687.method_18456()) {
            if (player == client.field_1724) { continue; }
            // Skips players farther than the range, measured from the local player rather than the
            // camera.
            if (client.field_1724.method_5858(player) > PING_RANGE_SQ) { continue; }

            class_640 entry = client.method_1562().method_2871(player.method_5667());
            if (entry == null) { continue; }

            class_243 pos = player.method_30950(tickDelta);
            double eyeHeight = player.method_18381(player.method_18376());
            float baseX = (float) (pos.field_1352 - cameraPos.field_1352);
            // Adds half a block above eye height to place the anchor at nametag height.
            float baseY = (float) (pos.field_1351 + eyeHeight + 0.5 - cameraPos.field_1351);
            float baseZ = (float) (pos.field_1350 - cameraPos.field_1350);

            // Anchor above the real nametag and compute the screen span of one
            // world unit, then derive the vanilla nametag text scale from it.
            if (!pingvisualiser$project(baseX, baseY, baseZ, scaledWidth, scaledHeight, POINT_A)
                    || !pingvisualiser$project(baseX + RIGHT.x, baseY + RIGHT.y, baseZ + RIGHT.z, scaledWidth, scaledHeight, POINT_B)) {
                continue;
            }
            // Example: A at (100, 50) and B at (140, 80) give 50 pixels per world unit, so
            // textScale is 0.025 × 50 = 1.25.
            float pixelsPerWorldUnit = (float) Math.hypot(POINT_B[0] - POINT_A[0], POINT_B[1] - POINT_A[1]);
            if (pixelsPerWorldUnit <= 0.001F) { continue; }

            float textScale = VANILLA_NAMETAG_WORLD_SCALE * pixelsPerWorldUnit;
            // A scale under 0.05 means fewer than 2 pixels per world unit, too small to read.
            if (textScale < 0.05F) { continue; }

            int ping = entry.method_2959();
            class_2561 displayName = player.method_5476(); // includes prefix/suffix+team color
            CachedLabel label = LABEL_CACHE.computeIfAbsent(player.method_5667(), k -> new CachedLabel());
            // Display names are compared by reference, so a new but equal name object also
            // triggers a rebuild.
            if (label.ping != ping || label.displayName != displayName) {
                label.ping = ping;
                label.displayName = displayName;
                label.text = class_2561.method_30163(ping + "ms").method_27661()
                    .method_10862(class_2583.field_24360.method_27703(pingvisualiser$pingColor(ping)));
                // World width of the name component, in the same nametag-glyph
                // scale vanilla uses for nameplate text.
                label.nameWidthWorld = textRenderer.method_27525(displayName) * VANILLA_NAMETAG_WORLD_SCALE;
            }

            // Place the ping one space-width to the right of the name's edge.
            float gapWorld = textRenderer.method_1727(" ") * VANILLA_NAMETAG_WORLD_SCALE;
            // The anchor is the name's center, so half its width reaches its right edge. For
            // example, a 40-pixel name is 1.0 world units wide, giving an offset of 0.5 plus the
            // gap.
            float offsetWorld = label.nameWidthWorld / 2.0F + gapWorld;
            if (!pingvisualiser$project(baseX + RIGHT.x * offsetWorld,
                    baseY + RIGHT.y * offsetWorld,
                    baseZ + RIGHT.z * offsetWorld,
                    scaledWidth,
                    scaledHeight,
                    POINT_A)) { continue; }
            // Skips labels whose anchor lies more than 64 scaled pixels outside the screen on any
            // side.
            if (POINT_A[0] < -64.0F || POINT_A[0] > scaledWidth + 64 || POINT_A[1] < -64.0F || POINT_A[1] > scaledHeight + 64) { continue; }

            // Shift the text up by one line height, less a small offset, to sit
            // level with the real nameplate.
            Matrix3x2fStack matrices = context.method_51448();
            // The push and pop pair keeps this translation and scale from affecting later HUD
            // drawing.
            matrices.pushMatrix();
            matrices.translate(POINT_A[0], POINT_A[1]);
            matrices.scale(textScale, textScale);
            // At x = 0 the text starts at the anchor, so the ping begins just right of the name.
            context.method_27535(textRenderer, label.text, 0, -textRenderer.field_2000 + 5, 0xFFFFFFFF);
            matrices.popMatrix();
        }
    }

    @Unique
    private static boolean pingvisualiser$project(float relX, float relY, float relZ, int scaledWidth, int scaledHeight, float[] out) {
        SCRATCH.set(relX, relY, relZ, 1.0F);
        VIEW_PROJECTION.transform(SCRATCH);
        // When w is zero or negative, the point is at or behind the camera plane and dividing by w
        // would mirror it, so no position is produced.
        if (SCRATCH.w <= 0.0F) { return false; }

        float ndcX = SCRATCH.x / SCRATCH.w;
        float ndcY = SCRATCH.y / SCRATCH.w;
        // Maps NDC from −1..1 to 0..width. The Y axis is flipped because screen y grows downward:
        // ndcY = 1 gives 0, the top edge.
        out[0] = (ndcX * 0.5F + 0.5F) * scaledWidth;
        out[1] = (1.0F - (ndcY * 0.5F + 0.5F)) * scaledHeight;
        return true;
    }

    @Unique private static final class_5251 PING_COLOR_UNKNOWN = class_5251.method_27717(0x808080);
    @Unique private static final class_5251 PING_COLOR_TIER_1 = class_5251.method_27717(0x71D25A);
    @Unique private static final class_5251 PING_COLOR_TIER_2 = class_5251.method_27717(0x96C350);
    @Unique private static final class_5251 PING_COLOR_TIER_3 = class_5251.method_27717(0xBDAB44);
    @Unique private static final class_5251 PING_COLOR_TIER_4 = class_5251.method_27717(0xD2643C);
    @Unique private static final class_5251 PING_COLOR_TIER_5 = class_5251.method_27717(0xAA2828);

    @Unique
    private static class_5251 pingvisualiser$pingColor(int ping) {
        // Negative pings get gray. Otherwise the first bound at or above the ping picks the tier;
        // for example, 50 ms fails ≤30 and ≤45 and matches ≤60, giving tier 3.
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
         * Starting at Integer.MIN_VALUE with a null name makes a new entry differ from an actual
         * reading, so its text is built on first use.
         */
        int ping = Integer.MIN_VALUE;
        class_2561 displayName;
        class_5250 text;
        /**
         * The name width in world units is rebuilt along with text whenever ping or name changes.
         */
        float nameWidthWorld;
    }
}
