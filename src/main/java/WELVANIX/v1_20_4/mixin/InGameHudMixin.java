package WELVANIX.v1_20_4.mixin;

import WELVANIX.v1_20_4.PingRenderState;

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
    /**
     * Labels are drawn only for players within 32 blocks of the local player entity, not of the
     * camera.
     */
    @Unique
    private static final double PING_RANGE_BLOCKS = 32.0;
    /**
     * Compared against squared distance so no square root is needed: 32 * 32 = 1024.
     */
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
     * Scratch for project(), overwritten on every call. All these scratch fields are static and
     * shared, so rendering must stay on one thread.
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

        // World -> clip space, rebuilt each frame without allocation.
        VIEW_PROJECTION.set(PingRenderState.projectionMatrix).mul(PingRenderState.positionMatrix);

        // HUD draw space is the scaled window size.
        int scaledWidth = client.method_22683().method_4486();
        int scaledHeight = client.method_22683().method_4502();
        class_327 textRenderer = client.field_1772;

        // Camera-right direction in world space.
        Quaternionf rotation = camera.method_23767();
        RIGHT.set(-1f, 0f, 0f);
        // Rotating -X by the camera orientation gives the screen-right direction in world space,
        // so offsets along it stay horizontal on screen.
        rotation.transform(RIGHT);

        // Players who left the player list get no label; dropping their entries keeps the cache
        // to the players still on this server, not every player seen this session.
        LABEL_CACHE.keySet().removeIf(k -> client.method_1562().method_2871(k) == null);

        for (class_742 player : client.field_1687.method_18456()) {
            // Exclude the local player.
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

            // Head position: interpolated feet position plus eye height plus a
            // 0.5-block clearance.
            class_243 pos = player.method_30950(tickDelta);
            double eyeHeight = player.method_18381(player.method_18376());
            // Subtracting the camera position in double before the float cast keeps precision far
            // from the world origin. project() takes camera-relative coordinates.
            float baseX = (float) (pos.field_1352 - cameraPos.field_1352);
            float baseY = (float) (pos.field_1351 + eyeHeight + 0.5 - cameraPos.field_1351);
            float baseZ = (float) (pos.field_1350 - cameraPos.field_1350);

            // Project the anchor and one-world-unit camera-right offset. Their
            // pixel distance is the current projected width of one world unit,
            // so the vanilla nametag constant can be used directly.
            if (!pingvisualiser$project(baseX, baseY, baseZ, scaledWidth, scaledHeight, POINT_A)
                    || !pingvisualiser$project(baseX + RIGHT.x, baseY + RIGHT.y, baseZ + RIGHT.z,
                    scaledWidth, scaledHeight, POINT_B)) {
                continue; // behind the camera plane
            }
            // For example, an anchor at (400, 200) and an offset point at (440, 200) give 40
            // pixels per world unit.
            float pixelsPerWorldUnit = (float) Math.hypot(POINT_B[0] - POINT_A[0], POINT_B[1] - POINT_A[1]);
            // A degenerate projection would collapse the label to nothing.
            if (pixelsPerWorldUnit <= 0.001f) {
                continue;
            }

            // At 40 pixels per unit, 0.025 * 40 = 1.0, which is one text pixel per HUD pixel.
            // Below 0.05, a world unit spans fewer than 2 pixels.
            float textScale = VANILLA_NAMETAG_WORLD_SCALE * pixelsPerWorldUnit;
            if (textScale < 0.05f) {
                // Too small to be readable.
                continue;
            }

            // Text = "<ping>ms" colored per tier. The styled text and the name
            // width are rebuilt only when ping or display name changes.
            int ping = entry.method_2959();
            class_2561 displayName = player.method_5476();
            // The entry is created the first time a player is seen and is reused on later frames.
            CachedLabel label = LABEL_CACHE.computeIfAbsent(player.method_5667(), k -> new CachedLabel());
            // displayName is compared by reference, so a new text object with equal content still
            // rebuilds the label.
            if (label.ping != ping || label.displayName != displayName) {
                label.ping = ping;
                label.displayName = displayName;
                label.text = class_2561.method_30163(ping + "ms").method_27661().method_10862(
                        class_2583.field_24360.method_27703(pingvisualiser$pingColor(ping)));
                label.nameWidthWorld = textRenderer.method_27525(displayName) * VANILLA_NAMETAG_WORLD_SCALE;
            }

            // Place the label one space past the right edge of the name tag.
            float gapWorld = textRenderer.method_1727(" ") * VANILLA_NAMETAG_WORLD_SCALE;
            // The tag is centered on the anchor, so half its width reaches the right edge. For
            // example, a 60 px name gives 1.5 world units; half of that is 0.75, plus one space.
            float offsetWorld = label.nameWidthWorld / 2f + gapWorld;
            // POINT_A is reused here because the anchor is no longer needed once textScale is
            // known.
            if (!pingvisualiser$project(
                    baseX + RIGHT.x * offsetWorld,
                    baseY + RIGHT.y * offsetWorld,
                    baseZ + RIGHT.z * offsetWorld,
                    scaledWidth, scaledHeight, POINT_A)) {
                continue;
            }
            // Cull far offscreen labels before GUI matrix push/text emission.
            if (POINT_A[0] < -64f || POINT_A[0] > scaledWidth + 64
                    || POINT_A[1] < -64f || POINT_A[1] > scaledHeight + 64) {
                continue;
            }

            class_4587 matrices = context.method_51448();
            // Every continue above happens before this push, so each push is matched by the pop
            // below.
            matrices.method_22903();
            matrices.method_46416(POINT_A[0], POINT_A[1], 0f);
            // Translating first and then scaling makes the scale pivot on the projected label
            // point.
            matrices.method_22905(textScale, textScale, 1f);
            // x = 0 puts the label's left edge on the projected point. The y offset raises it by
            // the font line height minus 5 text pixels.
            context.method_27535(textRenderer, label.text, 0, -textRenderer.field_2000 + 5, 0xFFFFFFFF);
            matrices.method_22909();
        }
    }

    /**
     * Projects a camera-relative point to HUD pixels in out[0] and out[1]. It returns false and
     * leaves out untouched when w <= 0, because the point is then at or behind the camera plane
     * and dividing by w would mirror it.
     */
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
        // NDC -1..1 maps to 0..width. For example, ndcX 0 gives width / 2.
        out[0] = (ndcX * 0.5f + 0.5f) * scaledWidth;
        // Y is flipped because NDC +Y points up while HUD Y grows downward, so ndcY 1 gives 0.
        out[1] = (1f - (ndcY * 0.5f + 0.5f)) * scaledHeight;
        return true;
    }

    /**
     * Ping-tier buckets. Boundary pings (30/45/60/75) belong to the lower tier;
     * pings above 75 are the worst tier.
     */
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
        if (ping < 0) return PING_COLOR_UNKNOWN;      // gray/unknown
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
        /**
         * This sentinel makes the first comparison differ, so text and width are built before
         * first use.
         */
        int ping = Integer.MIN_VALUE;
        class_2561 displayName;
        class_5250 text;
        float nameWidthWorld;
    }
}
