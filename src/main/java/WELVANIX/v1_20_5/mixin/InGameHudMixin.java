package WELVANIX.v1_20_5.mixin;

import WELVANIX.v1_20_5.PingRenderState;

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
 * Draws each nearby player's ping, colored by tier, to the right of their
 * name tag. The label is projected from world space into HUD space and drawn
 * at the end of the HUD render, sized like a vanilla name tag.
 */
@Mixin(class_329.class)
public abstract class InGameHudMixin {
    @Unique
    private static final double PING_RANGE_BLOCKS = 32.0;
    @Unique
    private static final double PING_RANGE_SQ = PING_RANGE_BLOCKS * PING_RANGE_BLOCKS;
    /** World units per text pixel used for vanilla name tags. */
    @Unique
    private static final float VANILLA_NAMETAG_WORLD_SCALE = 0.025f;
    /** Scratch projection matrix, reused every frame to avoid allocation. */
    @Unique
    private static final Matrix4f VIEW_PROJECTION = new Matrix4f();
    /** Scratch: world-space right vector of the camera. */
    @Unique
    private static final Vector3f RIGHT = new Vector3f();
    /**
     * Scratch for project(), overwritten on every call. These static fields are shared, so
     * rendering must stay on one thread.
     */
    @Unique
    private static final Vector4f SCRATCH = new Vector4f();

    /** Projected anchor point, and projected anchor + one world unit along camera-right. */
    @Unique
    private static final float[] POINT_A = new float[2];
    @Unique
    private static final float[] POINT_B = new float[2];

    /**
     * Per-player label cache, keyed by UUID. The cached text and measured name
     * width are rebuilt whenever ping or display name changes.
     */
    @Unique
    private static final Map<UUID, CachedLabel> LABEL_CACHE = new HashMap<>();

    /**
     * Runs after the vanilla HUD has drawn, so labels appear on top. It needs this frame's camera
     * and matrices from PingRenderState.
     */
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

        // Projection times position maps camera-relative points to clip space. set() fills the
        // existing matrix, so nothing is allocated.
        VIEW_PROJECTION.set(PingRenderState.projectionMatrix).mul(PingRenderState.positionMatrix);

        // HUD coordinates are in the scaled window size, not raw pixels.
        int scaledWidth = client.method_22683().method_4486();
        int scaledHeight = client.method_22683().method_4502();
        class_327 textRenderer = client.field_1772;

        Quaternionf rotation = camera.method_23767();
        RIGHT.set(-1f, 0f, 0f);
        // -X rotated by the camera orientation is camera-right in world space; +X is its left.
        rotation.transform(RIGHT);

        // Players who left the player list get no label; dropping their entries keeps the cache
        // to the players still on this server, not every player seen this session.
        LABEL_CACHE.keySet().removeIf(k -> client.method_1562().method_2871(k) == null);

        for (class_742 player : client.field_1687.method_18456()) {
            // The local player is skipped.
            if (player == client.field_1724) {
                continue;
            }

            double distanceSq = client.field_1724.method_5858(player);
            if (distanceSq > PING_RANGE_SQ) {
                continue;
            }

            class_640 entry = client.method_1562().method_2871(player.method_5667());
            if (entry == null) {
                continue; // no tab-list entry, tab-style label has nothing to show
            }

            // The anchor is the interpolated feet position, plus eye height, plus 0.5 blocks.
            // Coordinates are made camera-relative in double before the float cast.
            class_243 pos = player.method_30950(tickDelta);
            double eyeHeight = player.method_18381(player.method_18376());
            float baseX = (float) (pos.field_1352 - cameraPos.field_1352);
            float baseY = (float) (pos.field_1351 + eyeHeight + 0.5 - cameraPos.field_1351);
            float baseZ = (float) (pos.field_1350 - cameraPos.field_1350);

            // The pixel distance between the anchor and the anchor plus one unit along
            // camera-right is the projected size of one world unit at that depth. The player is
            // skipped if either point is behind the camera.
            if (!pingvisualiser$project(baseX, baseY, baseZ, scaledWidth, scaledHeight, POINT_A)
                    || !pingvisualiser$project(baseX + RIGHT.x, baseY + RIGHT.y, baseZ + RIGHT.z,
                    scaledWidth, scaledHeight, POINT_B)) {
                continue;
            }
            float pixelsPerWorldUnit = (float) Math.hypot(POINT_B[0] - POINT_A[0], POINT_B[1] - POINT_A[1]);
            if (pixelsPerWorldUnit <= 0.001f) {
                continue;
            }

            // For example, 40 pixels per unit gives 0.025 * 40 = 1.0. Below 0.05, the text is too
            // small to read.
            float textScale = VANILLA_NAMETAG_WORLD_SCALE * pixelsPerWorldUnit;
            if (textScale < 0.05f) {
                continue;
            }

            int ping = entry.method_2959();
            class_2561 displayName = player.method_5476();
            CachedLabel label = LABEL_CACHE.computeIfAbsent(player.method_5667(), k -> new CachedLabel());
            // displayName is compared by reference, so a new text object with equal content still
            // rebuilds the text and width.
            if (label.ping != ping || label.displayName != displayName) {
                label.ping = ping;
                label.displayName = displayName;
                label.text = class_2561.method_30163(ping + "ms").method_27661().method_10862(
                        class_2583.field_24360.method_27703(pingvisualiser$pingColor(ping)));
                label.nameWidthWorld = textRenderer.method_27525(displayName) * VANILLA_NAMETAG_WORLD_SCALE;
            }

            float gapWorld = textRenderer.method_1727(" ") * VANILLA_NAMETAG_WORLD_SCALE;
            // Half the centered name width plus one space. For example, an 80 px name gives 2.0
            // units; half is 1.0, then the space width is added.
            float offsetWorld = label.nameWidthWorld / 2f + gapWorld;
            if (!pingvisualiser$project(
                    baseX + RIGHT.x * offsetWorld,
                    baseY + RIGHT.y * offsetWorld,
                    baseZ + RIGHT.z * offsetWorld,
                    scaledWidth, scaledHeight, POINT_A)) {
                continue;
            }
            // Labels more than 64 px outside the screen are skipped before any matrix push or text
            // emission.
            if (POINT_A[0] < -64f || POINT_A[0] > scaledWidth + 64
                    || POINT_A[1] < -64f || POINT_A[1] > scaledHeight + 64) {
                continue;
            }

            class_4587 matrices = context.method_51448();
            // Every continue above happens before this push, so the stack stays balanced.
            matrices.method_22903();
            matrices.method_46416(POINT_A[0], POINT_A[1], 0f);
            matrices.method_22905(textScale, textScale, 1f);
            context.method_27535(textRenderer, label.text, 0, -textRenderer.field_2000 + 5, 0xFFFFFFFF);
            matrices.method_22909();
        }
    }

    @Unique
    private static boolean pingvisualiser$project(float relX, float relY, float relZ,
                                                  int scaledWidth, int scaledHeight,
                                                  float[] out) {
        SCRATCH.set(relX, relY, relZ, 1f);
        VIEW_PROJECTION.transform(SCRATCH);
        if (SCRATCH.w <= 0f) {
            return false;
        }

        float ndcX = SCRATCH.x / SCRATCH.w;
        float ndcY = SCRATCH.y / SCRATCH.w;
        out[0] = (ndcX * 0.5f + 0.5f) * scaledWidth;
        // HUD Y grows downward, so NDC Y is flipped: ndcY 1 gives 0, and -1 gives scaledHeight.
        out[1] = (1f - (ndcY * 0.5f + 0.5f)) * scaledHeight;
        return true;
    }

    @Unique
    private static final class_5251 PING_COLOR_UNKNOWN = class_5251.method_27717(0x808080);
    @Unique
    private static final class_5251 PING_COLOR_TIER_1 = class_5251.method_27717(0x71d25a);
    @Unique
    private static final class_5251 PING_COLOR_TIER_2 = class_5251.method_27717(0x96c350);
    @Unique
    private static final class_5251 PING_COLOR_TIER_3 = class_5251.method_27717(0xbdab44);
    @Unique
    private static final class_5251 PING_COLOR_TIER_4 = class_5251.method_27717(0xd2643c);
    @Unique
    private static final class_5251 PING_COLOR_TIER_5 = class_5251.method_27717(0xaa2828);

    @Unique
    private static class_5251 pingvisualiser$pingColor(int ping) {
        // Negative ping is unknown. Boundary values 30, 45, 60 and 75 fall in the lower tier, and
        // anything above 75 is the worst tier.
        if (ping < 0) return PING_COLOR_UNKNOWN;
        if (ping <= 30) return PING_COLOR_TIER_1;
        if (ping <= 45) return PING_COLOR_TIER_2;
        if (ping <= 60) return PING_COLOR_TIER_3;
        if (ping <= 75) return PING_COLOR_TIER_4;
        return PING_COLOR_TIER_5;
    }

    /** The cached styled "Nms" text and measured name width for one player's
     *  label, rebuilt when ping or display name changes. */
    @Unique
    private static final class CachedLabel {
        int ping = Integer.MIN_VALUE;
        class_2561 displayName;
        class_5250 text;
        float nameWidthWorld;
    }
}
