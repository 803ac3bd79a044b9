package WELVANIX.v1_21.mixin;

import WELVANIX.v1_21.PingRenderState;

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
 * Renders player ping labels in screen space every frame.
 *
 * Each player's position is re-projected to the screen using the captured view
 * and projection matrices, and the label is drawn with the HUD draw context. The
 * label is sized as if it were a vanilla name tag floating above the head, then
 * shifted to the right past the name.
 *
 * The label text is cached and rebuilt only when a player's ping or display name
 * changes.
 */
@Mixin(class_329.class)
public abstract class InGameHudMixin {
    /**
     * Players farther than this from the local player get no label.
     */
    @Unique
    private static final double PING_RANGE_BLOCKS = 32.0;
    /**
     * Compared against squared distance, so the range test needs no square root: 32 blocks gives
     * 1024.
     */
    @Unique
    private static final double PING_RANGE_SQ = PING_RANGE_BLOCKS * PING_RANGE_BLOCKS;
    // World scale of vanilla name tag text.
    @Unique
    private static final float VANILLA_NAMETAG_WORLD_SCALE = 0.025f;

    /**
     * Scratch objects are reused every frame instead of allocated. Only this render path writes
     * them, so calls must not overlap.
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

    /** Per-player cache: label text + the width of the username so it can be offset past it. */
    @Unique
    private static final Map<UUID, CachedLabel> LABEL_CACHE = new HashMap<>();

    /**
     * Runs at the end of the HUD render, so labels are drawn on top of what it already drew.
     */
    @Inject(
            method = "render(Lnet/minecraft/client/gui/DrawContext;Lnet/minecraft/client/render/RenderTickCounter;)V",
            at = @At("TAIL")
    )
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
        // Projection times view, so a point is moved into view space first and projected second.
        VIEW_PROJECTION.set(PingRenderState.projectionMatrix).mul(PingRenderState.positionMatrix);

        // This value interpolates player positions below.
        float tickDelta = tickCounter.method_60637(true);
        int scaledWidth = client.method_22683().method_4486();
        int scaledHeight = client.method_22683().method_4502();
        class_327 textRenderer = client.field_1772;

        // Screen-space "right" in world space: the camera's local -X axis (+X is its left).
        Quaternionf rotation = camera.method_23767();
        // Reset before rotating because transform overwrites RIGHT in place; otherwise last
        // frame's rotation would compound.
        RIGHT.set(-1.0f, 0.0f, 0.0f);
        rotation.transform(RIGHT);

        // Players who left the player list get no label; dropping their entries keeps the cache
        // to the players still on this server, not every player seen this session.
        LABEL_CACHE.keySet().removeIf(k -> client.method_1562().method_2871(k) == null);

        for (class_742 player : client.field_1687.method_18456()) {
            if (player == client.field_1724) {
                continue;
            }
            // Distance is measured from the local player, not from the camera.
            if (client.field_1724.method_5858(player) > PING_RANGE_SQ) {
                continue;
            }
            // Players without a list entry have no ping to show.
            class_640 entry = client.method_1562().method_2871(player.method_5667());
            if (entry == null) {
                continue;
            }

            class_243 pos = player.method_30950(tickDelta);
            double eyeHeight = player.method_18381(player.method_18376());
            // The project method takes camera-relative coordinates. Subtracting in double before
            // the float cast keeps precision far from the world origin.
            float baseX = (float) (pos.field_1352 - cameraPos.field_1352);
            // Anchor half a block above the eyes, where the name tag sits.
            float baseY = (float) (pos.field_1351 + eyeHeight + 0.5 - cameraPos.field_1351);
            float baseZ = (float) (pos.field_1350 - cameraPos.field_1350);

            // Project the anchor and a point one world unit to the camera's right to
            // get how many screen pixels one world unit covers at this distance.
            if (!pingvisualiser$project(baseX, baseY, baseZ, scaledWidth, scaledHeight, POINT_A)
                    || !pingvisualiser$project(baseX + RIGHT.x, baseY + RIGHT.y, baseZ + RIGHT.z, scaledWidth, scaledHeight, POINT_B)) {
                continue;
            }
            // Example: if the two points land 80 px apart, one world unit spans 80 px and
            // textScale is 0.025 × 80 = 2.
            float pixelsPerWorldUnit = (float) Math.hypot(POINT_B[0] - POINT_A[0], POINT_B[1] - POINT_A[1]);
            // Skips a collapsed projection that would give zero-size text.
            if (pixelsPerWorldUnit <= 0.001f) {
                continue;
            }
            float textScale = VANILLA_NAMETAG_WORLD_SCALE * pixelsPerWorldUnit;
            // 0.05 / 0.025 means fewer than 2 screen pixels per world unit.
            if (textScale < 0.05f) {
                // Too small and far away to read; also avoids drawing sub-pixel glyphs.
                continue;
            }

            int ping = entry.method_2959();
            class_2561 displayName = player.method_5476();
            CachedLabel label = LABEL_CACHE.computeIfAbsent(player.method_5667(), k -> new CachedLabel());
            // displayName is compared by reference, so a new text object rebuilds the label even
            // if its content is equal.
            if (label.ping != ping || label.displayName != displayName) {
                label.ping = ping;
                label.displayName = displayName;
                label.text = class_2561.method_30163(ping + "ms").method_27661()
                        .method_10862(class_2583.field_24360.method_27703(pingvisualiser$pingColor(ping)));
                // The ping starts after (to the right of) a single space beyond the
                // username, so remember how wide the name is in world units.
                label.nameWidthWorld = textRenderer.method_27525(displayName) * VANILLA_NAMETAG_WORLD_SCALE;
            }

            // Anchor just past the username's right edge, then add the space gap.
            float gapWorld = textRenderer.method_1727(" ") * VANILLA_NAMETAG_WORLD_SCALE;
            // The name is centred on the anchor, so its right edge is half its width away.
            // Example: a 60 px name and a 4 px space give 60 × 0.025 / 2 + 4 × 0.025 = 0.85 units.
            float offsetWorld = label.nameWidthWorld / 2f + gapWorld;
            if (!pingvisualiser$project(baseX + RIGHT.x * offsetWorld, baseY + RIGHT.y * offsetWorld, baseZ + RIGHT.z * offsetWorld,
                    scaledWidth, scaledHeight, POINT_A)) {
                continue;
            }
            // Cull labels whose anchor lands well off-screen.
            if (POINT_A[0] < -64.0f || POINT_A[0] > scaledWidth + 64 || POINT_A[1] < -64.0f
                    || POINT_A[1] > scaledHeight + 64) {
                continue;
            }

            class_4587 matrices = context.method_51448();
            // Must pair with the pop below, or the translate and scale would leak into later HUD
            // drawing.
            matrices.method_22903();
            // Translate to the screen position, then scale to match vanilla's name tag.
            matrices.method_46416(POINT_A[0], POINT_A[1], 0.0f);
            matrices.method_22905(textScale, textScale, 1.0f);
            // Lift the text by a line height, minus a small offset.
            context.method_27535(textRenderer, label.text, 0, -textRenderer.field_2000 + 5, 0xFFFFFFFF);
            matrices.method_22909();
        }
    }

    /**
     * Projects a camera-relative world position to screen space using the cached
     * view-projection matrix, writing the x/y pixel coordinates into {@code out}.
     *
     * @return false if the point is behind the camera.
     */
    @Unique
    private static boolean pingvisualiser$project(float relX, float relY, float relZ, int scaledWidth, int scaledHeight, float[] out) {
        SCRATCH.set(relX, relY, relZ, 1.0f);
        VIEW_PROJECTION.transform(SCRATCH);
        // A w of zero or less means the point is on or behind the camera plane; dividing would
        // mirror it or divide by zero.
        if (SCRATCH.w <= 0.0f) {
            return false;
        }
        float ndcX = SCRATCH.x / SCRATCH.w;
        float ndcY = SCRATCH.y / SCRATCH.w;
        // NDC -1..1 maps to 0..scaledWidth, so an ndcX of 0 lands at the screen centre.
        out[0] = (ndcX * 0.5f + 0.5f) * scaledWidth;
        // NDC y is positive-up; screen y is positive-down, so flip.
        out[1] = (1.0f - (ndcY * 0.5f + 0.5f)) * scaledHeight;
        return true;
    }

    // Label colours per ping tier.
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
        // A negative ping is shown as unknown. Upper bounds are inclusive: 30 ms is tier 1 and 31
        // ms is tier 2.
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

    @Unique
    private static final class CachedLabel {
        /**
         * This sentinel forces a rebuild the first time a player is seen.
         */
        int ping = Integer.MIN_VALUE;
        class_2561 displayName;
        class_5250 text;
        /** Width of the username in world units, used to place the ping after it. */
        float nameWidthWorld;
    }
}
