/*
 * Draws a colored ping label beside the nametag of each nearby player after the hooked HUD render
 * method finishes. Each call multiplies the projection and position matrices from PingRenderState
 * into one view-projection matrix. It then projects camera-relative points to scaled screen pixels
 * to find where each label goes and how large it is. The static scratch matrix, vectors and point
 * arrays are shared by the render loop and the projection helper, so calls must not overlap. Label
 * text and name width are cached per player UUID and rebuilt only when the ping or display name
 * changes.
 */
package WELVANIX.v1_18.mixin;

import WELVANIX.legacyjoml.Matrix4f;
import WELVANIX.legacyjoml.Quaternionf;
import WELVANIX.legacyjoml.Vector3f;
import WELVANIX.legacyjoml.Vector4f;
import WELVANIX.v1_18.PingRenderState;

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

/**
 * Adds a tail hook to class_329's render method; every added member is marked Unique so it cannot
 * clash with the target's own members.
 */
@Mixin(class_329.class)
public abstract class InGameHudMixin {

    /** Only players within this many blocks get their ping rendered. */
    @Unique
    private static final double PING_RANGE_BLOCKS = 32.0;
    /**
     * Squared so it can be compared with the squared distance from method_5858 without a square
     * root; 32 blocks gives 1024.
     */
    @Unique
    private static final double PING_RANGE_SQ = PING_RANGE_BLOCKS * PING_RANGE_BLOCKS;

    /** World-space scale vanilla applies to nametag text. */
    @Unique
    private static final float VANILLA_NAMETAG_WORLD_SCALE = 0.025f;

    /**
     * Projection times position matrix, rebuilt at the start of every render call and read by
     * pingvisualiser$project.
     */
    @Unique
    private static final Matrix4f VIEW_PROJECTION = new Matrix4f();
    /**
     * Camera rotation copied from its quaternion each frame, used only to turn RIGHT into world
     * space.
     */
    @Unique
    private static final Quaternionf ROTATION = new Quaternionf();
    @Unique
    private static final Vector3f RIGHT = new Vector3f();
    /**
     * Homogeneous point overwritten by every projection.
     */
    @Unique
    private static final Vector4f SCRATCH = new Vector4f();
    /**
     * Screen position of the nametag anchor, later overwritten with the label's own position;
     * POINT_B holds the point one unit to the right.
     */
    @Unique
    private static final float[] POINT_A = new float[2];
    @Unique
    private static final float[] POINT_B = new float[2];

    /**
     * Entries are pruned each frame for UUIDs that method_2871 no longer finds.
     */
    @Unique
    private static final Map<UUID, CachedLabel> LABEL_CACHE = new HashMap<>();

    /**
     * Returns early until a camera is stored and the client has a player, a world and a
     * method_1562 result. Otherwise it draws each other in-range player's ping at the projected
     * label point, scaled to match that player's nametag.
     */
    @Inject(method = "render(Lnet/minecraft/client/util/math/MatrixStack;F)V", at = @At("TAIL"))
    private void pingvisualiser$renderPings(class_4587 matrices, float tickDelta, CallbackInfo ci) {
        class_4184 camera = PingRenderState.camera;
        // Nothing is drawn before a camera has been stored in PingRenderState.
        if (camera == null) {
            return;
        }
        class_310 client = class_310.method_1551();
        // Each of these is dereferenced below, and method_1562 is called again in the pruning and
        // in the loop.
        if (client.field_1724 == null || client.field_1687 == null || client.method_1562() == null) {
            return;
        }
        class_243 cameraPos = camera.method_19326();

        // The copy leaves the stored projection matrix unchanged, and the product applies the
        // position matrix to a point first, then the projection.
        VIEW_PROJECTION.set(PingRenderState.projectionMatrix).mul(PingRenderState.positionMatrix);
        int scaledWidth = client.method_22683().method_4486();
        int scaledHeight = client.method_22683().method_4502();
        class_327 textRenderer = client.field_1772;

        class_1158 legacyRotation = camera.method_23767();
        ROTATION.set(legacyRotation.method_4921(), legacyRotation.method_4922(), legacyRotation.method_4923(),
                legacyRotation.method_4924());
        // The camera turns unit X to its left, so turning -X gives the screen-right direction in
        // world space.
        RIGHT.set(-1, 0, 0);
        ROTATION.transform(RIGHT);

        // Players who left the player list get no label; dropping their entries keeps the cache
        // to the players still on this server, not every player seen this session.
        LABEL_CACHE.keySet().removeIf(uuid -> client.method_1562().method_2871(uuid) == null);

        for (class_742 player : client.field_1687.method_18456()) {
            // Skips the local player and anyone too far away; for example, a player 40 blocks away
            // has a squared distance of 1600, which is above 1024.
            if (player == client.field_1724 || client.field_1724.method_5858(player) > PING_RANGE_SQ) {
                continue;
            }
            class_640 entry = client.method_1562().method_2871(player.method_5667());
            // A player without a list entry has no ping to show.
            if (entry == null) {
                continue;
            }

            class_243 pos = player.method_30950(tickDelta);
            double eyeHeight = player.method_18381(player.method_18376());
            float baseX = (float) (pos.field_1352 - cameraPos.field_1352);
            // The anchor is half a block above eye height. Offsets from the camera are taken in
            // double before the float cast, so large world coordinates lose no precision.
            float baseY = (float) (pos.field_1351 + eyeHeight + 0.5 - cameraPos.field_1351);
            float baseZ = (float) (pos.field_1350 - cameraPos.field_1350);

            // Project the anchor and a point one unit along the camera's right axis; their screen
            // distance gives the pixels per world unit at the nametag's position.
            if (!pingvisualiser$project(baseX, baseY, baseZ, scaledWidth, scaledHeight, POINT_A)
                    || !pingvisualiser$project(baseX + RIGHT.x, baseY + RIGHT.y, baseZ + RIGHT.z,
                    scaledWidth, scaledHeight, POINT_B)) {
                // If either point has w <= 0, no scale can be measured, so the player is skipped.
                continue;
            }
            float pixelsPerWorldUnit = (float) Math.hypot(POINT_B[0] - POINT_A[0], POINT_B[1] - POINT_A[1]);
            // A near-zero distance would give a label too small to read.
            if (pixelsPerWorldUnit <= 0.001f) {
                continue;
            }
            // Scale the text like the vanilla nametag at this distance.
            float textScale = pixelsPerWorldUnit * VANILLA_NAMETAG_WORLD_SCALE;
            // For example, 40 pixels per unit gives 40 * 0.025 = 1.0, which is normal text size;
            // under 2 pixels per unit the scale falls below 0.05 and the label is dropped.
            if (textScale < 0.05f) {
                continue;
            }

            int ping = entry.method_2959();
            class_2561 displayName = player.method_5476();
            CachedLabel label = LABEL_CACHE.computeIfAbsent(player.method_5667(), uuid -> new CachedLabel());
            // The name is compared by reference, so a new text object with equal content still
            // triggers a rebuild. The starting ping of Integer.MIN_VALUE forces a build the first
            // time a player is seen.
            if (label.ping != ping || label.displayName != displayName) {
                label.ping = ping;
                label.displayName = displayName;
                // The text is the ping followed by "ms", in the tier color from
                // pingvisualiser$pingColor.
                label.text = class_2561.method_30163(ping + "ms").method_27662()
                        .method_10862(class_2583.field_24360.method_27703(pingvisualiser$pingColor(ping)));
                // Width of the name in world units, used to place the label beside it.
                label.nameWidthWorld = textRenderer.method_27525(displayName) * VANILLA_NAMETAG_WORLD_SCALE;
            }

            // Place the label one space right of the name; skip it when that point projects
            // well outside the screen.
            float gapWorld = textRenderer.method_1727(" ") * VANILLA_NAMETAG_WORLD_SCALE;
            // The offset is half the name width plus one space. For example, a 50-pixel name and a
            // 4-pixel space give 25 * 0.025 + 4 * 0.025 = 0.725 world units.
            float offsetWorld = label.nameWidthWorld / 2f + gapWorld;
            // This reuses POINT_A for the label's position. The 64-pixel margin still lets labels
            // that sit partly off screen draw.
            if (!pingvisualiser$project(baseX + RIGHT.x * offsetWorld, baseY + RIGHT.y * offsetWorld,
                    baseZ + RIGHT.z * offsetWorld, scaledWidth, scaledHeight, POINT_A)
                    || POINT_A[0] < -64 || POINT_A[0] > scaledWidth + 64
                    || POINT_A[1] < -64 || POINT_A[1] > scaledHeight + 64) {
                continue;
            }

            // Saves the matrix state before translating to the label point and scaling x and y
            // only. method_22909 at the end restores it, so the transform does not carry into the
            // next player.
            matrices.method_22903();
            matrices.method_22904(POINT_A[0], POINT_A[1], 0);
            matrices.method_22905(textScale, textScale, 1f);

            // An x of 0 starts the text at the projected point, and a y of -field_2000 + 5 raises
            // it by its line height less 5 units in scaled text space.
            textRenderer.method_30881(matrices, label.text, 0, -textRenderer.field_2000 + 5, -1);

            matrices.method_22909();
        }
    }

    /**
     * Transforms a camera-relative point by VIEW_PROJECTION, divides by w, and maps NDC to scaled
     * pixels with y flipped so that 0 is the top. It returns false and leaves out untouched when w
     * <= 0. For example, NDC (0, 0) maps to the screen center and NDC (1, 1) maps to (scaledWidth,
     * 0).
     */
    @Unique
    private static boolean pingvisualiser$project(float relX, float relY, float relZ, int scaledWidth,
            int scaledHeight, float[] out) {
        SCRATCH.set(relX, relY, relZ, 1f);
        VIEW_PROJECTION.transform(SCRATCH);
        if (SCRATCH.w <= 0f) {
            return false;
        }
        float ndcX = SCRATCH.x / SCRATCH.w;
        float ndcY = SCRATCH.y / SCRATCH.w;
        out[0] = (ndcX * 0.5f + 0.5f) * scaledWidth;
        out[1] = (1f - (ndcY * 0.5f + 0.5f)) * scaledHeight;
        return true;
    }

    /**
     * Label colors by ping tier from fastest to slowest, with gray for a negative ping.
     */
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

    /**
     * Upper bounds are inclusive. For example, 45 is tier 2, 46 is tier 3, anything above 75 is
     * tier 5, and any negative value gets the unknown color.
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

    /**
     * Cached text and nameWidthWorld are valid only while ping and displayName match the current
     * frame's values.
     */
    @Unique
    private static final class CachedLabel {
        int ping = Integer.MIN_VALUE;
        class_2561 displayName;
        class_5250 text;
        float nameWidthWorld;
    }
}
