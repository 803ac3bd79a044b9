/*
 * Draws each nearby player's ping in milliseconds as colored text beside their name tag, after the
 * in-game HUD's render method has run. Each frame it multiplies the projection and position
 * matrices stored in PingRenderState, then measures how many screen pixels one world unit covers
 * at the player's head. From that it derives a text scale that keeps 0.025 world units per GUI
 * pixel. Label text and name width are cached per player UUID and rebuilt only when the ping or
 * display name changes. Cache entries for players no longer in the player list are dropped before
 * the loop. All projection work writes into shared static scratch objects, so project calls must
 * never overlap.
 */
package WELVANIX.v1_19.mixin;

import WELVANIX.legacyjoml.Matrix4f;
import WELVANIX.legacyjoml.Quaternionf;
import WELVANIX.legacyjoml.Vector3f;
import WELVANIX.legacyjoml.Vector4f;
import WELVANIX.v1_19.PingRenderState;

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

    /** Only consider players within this many blocks of the local player. */
    @Unique private static final double PING_RANGE_BLOCKS = 32.0;
    /**
     * Squared (32 × 32 = 1024) because the loop compares it with the value from method_5858 rather
     * than with a plain distance.
     */
    @Unique private static final double PING_RANGE_SQ = PING_RANGE_BLOCKS * PING_RANGE_BLOCKS;
    /** One GUI pixel corresponds to this many world units in vanilla Minecraft. */
    @Unique private static final float VANILLA_NAMETAG_WORLD_SCALE = 0.025f;

    /** Reused projection scratch state — allocated once, not per frame. */
    @Unique private static final Matrix4f VIEW_PROJECTION = new Matrix4f();
    @Unique private static final Quaternionf ROTATION = new Quaternionf();
    @Unique private static final Vector3f RIGHT = new Vector3f();
    @Unique private static final Vector4f SCRATCH = new Vector4f();
    /**
     * POINT_A first holds the projected head anchor and is later overwritten with the projected
     * label position. POINT_B holds the anchor moved one unit along RIGHT.
     */
    @Unique private static final float[] POINT_A = new float[2];
    @Unique private static final float[] POINT_B = new float[2];

    /**
     * Cache of pre-built label text per player UUID. Rebuilt only when the ping or the display name changes,
     * so a stable ping allocates no new strings or style objects.
     */
    @Unique private static final Map<UUID, CachedLabel> LABEL_CACHE = new HashMap<>();

    /**
     * Runs at TAIL, after the rest of render has executed, and draws into the same matrix stack
     * that render received.
     */
    @Inject(method = "render(Lnet/minecraft/client/util/math/MatrixStack;F)V", at = @At("TAIL"))
    private void pingvisualiser$renderPings(class_4587 matrices, float tickDelta, CallbackInfo ci) {
        // Skips the frame until a camera has been stored in PingRenderState.
        class_4184 camera = PingRenderState.camera;
        if (camera == null) {
            return;
        }
        class_310 client = class_310.method_1551();
        // Needs the local player, the world and the network handler; method_1562 is also used
        // below for player list lookups.
        if (client.field_1724 == null || client.field_1687 == null || client.method_1562() == null) {
            return;
        }

        class_243 cameraPos = camera.method_19326();
        // Projection times position, so a camera-relative point goes through the position matrix
        // first. This must be set before any project call, which reads it.
        VIEW_PROJECTION.set(PingRenderState.projectionMatrix).mul(PingRenderState.positionMatrix);

        int scaledWidth = client.method_22683().method_4486();
        int scaledHeight = client.method_22683().method_4502();
        class_327 textRenderer = client.field_1772;

        // Right axis of the camera rotation, used to measure on-screen scale and to offset the label beside the name tag.
        class_1158 legacyRotation = camera.method_23767();
        ROTATION.set(
                legacyRotation.method_4921(), legacyRotation.method_4922(),
                legacyRotation.method_4923(), legacyRotation.method_4924());
        RIGHT.set(-1f, 0f, 0f);
        // RIGHT starts with length one, and the scale measurement below treats it as one world
        // unit.
        ROTATION.transform(RIGHT);

        // Players who left the player list get no label; dropping their entries keeps the cache
        // to the players still on this server, not every player seen this session.
        LABEL_CACHE.keySet().removeIf(k -> client.method_1562().method_2871(k) == null);

        for (class_742 player : client.field_1687.method_18456()) {
            // Skips the local player and anyone outside the 32-block range.
            if (player == client.field_1724 || client.field_1724.method_5858(player) > PING_RANGE_SQ) {
                continue;
            }
            class_640 entry = client.method_1562().method_2871(player.method_5667());
            // A player in the world but missing from the player list has no ping to show.
            if (entry == null) {
                continue;
            }
            class_243 pos = player.method_30950(tickDelta);
            double eyeHeight = player.method_18381(player.method_18376());
            float baseX = (float) (pos.field_1352 - cameraPos.field_1352);
            // All three coordinates are relative to cameraPos, and Y is the eye height plus 0.5
            // blocks.
            float baseY = (float) (pos.field_1351 + eyeHeight + 0.5 - cameraPos.field_1351);
            float baseZ = (float) (pos.field_1350 - cameraPos.field_1350);
            // The anchor and the point one unit along RIGHT must both project in front of the
            // camera, otherwise the player is skipped.
            if (!pingvisualiser$project(baseX, baseY, baseZ, scaledWidth, scaledHeight, POINT_A)
                    || !pingvisualiser$project(baseX + RIGHT.x, baseY + RIGHT.y, baseZ + RIGHT.z, scaledWidth, scaledHeight, POINT_B)) {
                continue;
            }
            // The screen distance between the two projections is the number of pixels one world
            // unit spans at the player's depth. For example, a 40 px gap gives a textScale of
            // 0.025 × 40 = 1.0.
            float pixelsPerWorldUnit = (float) Math.hypot(POINT_B[0] - POINT_A[0], POINT_B[1] - POINT_A[1]);
            // A span of 0.001 px or less is skipped.
            if (pixelsPerWorldUnit <= 0.001f) {
                continue;
            }
            float textScale = VANILLA_NAMETAG_WORLD_SCALE * pixelsPerWorldUnit;
            // Below 0.05, one world unit spans fewer than 2 px, and nothing is drawn for that
            // player.
            if (textScale < 0.05f) {
                continue;
            }

            int ping = entry.method_2959();
            class_2561 displayName = player.method_5476();
            CachedLabel label = LABEL_CACHE.computeIfAbsent(player.method_5667(), k -> new CachedLabel());
            // Rebuilds when the ping changes or when method_5476 returns a different object. The
            // name is compared by reference, so an equal but new text object also triggers a
            // rebuild. A new entry starts with ping Integer.MIN_VALUE, so its first use builds the
            // text.
            if (label.ping != ping || label.displayName != displayName) {
                label.ping = ping;
                label.displayName = displayName;
                label.text = class_2561.method_30163(ping + "ms").method_27661()
                        .method_10862(class_2583.field_24360.method_27703(pingvisualiser$pingColor(ping)));
                // Stored in world units: a 40 px name gives 40 × 0.025 = 1.0.
                label.nameWidthWorld = textRenderer.method_27525(displayName) * VANILLA_NAMETAG_WORLD_SCALE;
            }

            float gapWorld = textRenderer.method_1727(" ") * VANILLA_NAMETAG_WORLD_SCALE;
            // Half the name width plus the width of a space, both in world units. For example, a
            // 1.0-unit name and a 0.1-unit space put the label 0.6 units along RIGHT from the
            // anchor.
            float offsetWorld = (label.nameWidthWorld / 2.0f) + gapWorld;
            // Reuses POINT_A and replaces the anchor projection, which is no longer needed.
            if (!pingvisualiser$project(
                    baseX + RIGHT.x * offsetWorld,
                    baseY + RIGHT.y * offsetWorld,
                    baseZ + RIGHT.z * offsetWorld,
                    scaledWidth, scaledHeight, POINT_A)) {
                continue;
            }
            // Allows up to 64 px beyond each screen edge so labels partly off screen still draw;
            // anything farther out is skipped.
            if (POINT_A[0] < -64 || POINT_A[0] > scaledWidth + 64
                    || POINT_A[1] < -64 || POINT_A[1] > scaledHeight + 64) {
                continue;
            }

            // The push and pop bracket the translate and scale so they do not stay on the matrix
            // stack that render passed in.
            matrices.method_22903();
            matrices.method_22904(POINT_A[0], POINT_A[1], 0.0);
            matrices.method_22905(textScale, textScale, 1f);
            // Drawn at the translated origin, so the text's left edge starts at the projected
            // point; the Y offset is in scaled text units.
            textRenderer.method_30881(matrices, label.text, 0f, -textRenderer.field_2000 + 5, -1);
            matrices.method_22909();
        }
    }

    @Unique
    private static boolean pingvisualiser$project(float relX, float relY, float relZ, int scaledWidth, int scaledHeight, float[] out) {
        // w = 1 marks a position, so the matrix's translation applies.
        SCRATCH.set(relX, relY, relZ, 1f);
        VIEW_PROJECTION.transform(SCRATCH);
        // A non-positive w means the point is at or behind the camera plane, where dividing by w
        // would mirror or blow up the result.
        if (SCRATCH.w <= 0f) {
            return false;
        }
        float ndcX = SCRATCH.x / SCRATCH.w;
        float ndcY = SCRATCH.y / SCRATCH.w;
        // Maps NDC −1..1 to 0..width. Y is flipped because screen Y grows downward: ndcY = 1 lands
        // at 0 and ndcY = −1 at scaledHeight.
        out[0] = (ndcX * 0.5f + 0.5f) * scaledWidth;
        out[1] = (1f - (ndcY * 0.5f + 0.5f)) * scaledHeight;
        return true;
    }

    /** Cached pre-built ping text for one player, keyed by their UUID in {@link #LABEL_CACHE}. */
    @Unique
    private static final class CachedLabel {
        /**
         * Integer.MIN_VALUE makes the first comparison differ from any real ping.
         */
        int ping = Integer.MIN_VALUE;
        class_2561 displayName;
        /**
         * The built text is reused every frame until the next rebuild.
         */
        class_5250 text;
        /**
         * Width of displayName in GUI pixels times 0.025.
         */
        float nameWidthWorld;
    }

    // ===== Precomputed ping colors (one instance per tier) =====
    @Unique private static final class_5251 PING_COLOR_UNKNOWN = class_5251.method_27717(0x808080);
    @Unique private static final class_5251 PING_COLOR_TIER_1 = class_5251.method_27717(0x71d25a);
    @Unique private static final class_5251 PING_COLOR_TIER_2 = class_5251.method_27717(0x96c350);
    @Unique private static final class_5251 PING_COLOR_TIER_3 = class_5251.method_27717(0xbdab44);
    @Unique private static final class_5251 PING_COLOR_TIER_4 = class_5251.method_27717(0xd2643c);
    @Unique private static final class_5251 PING_COLOR_TIER_5 = class_5251.method_27717(0xaa2828);

    /**
     * Each threshold is an inclusive upper bound: 30 gives tier 1, 31 and 45 give tier 2, 46 gives
     * tier 3, and anything above 75 gives tier 5. A negative ping gives the unknown color.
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
}
