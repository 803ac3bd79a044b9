package WELVANIX.v1_21_6.mixin;

import WELVANIX.v1_21_6.PingRenderState;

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

/**
 * Renders numeric ping labels next to the nametags of nearby players. World
 * positions are projected to the screen with the matrices stored in
 * {@link PingRenderState}, and the label is drawn at the end of the HUD render.
 */
@Mixin(class_329.class)
public abstract class InGameHudMixin {
    @Unique private static final double PING_RANGE_BLOCKS = 32.0D;
    /**
     * Squared so the distance check needs no square root: 32 blocks gives 1024.
     */
    @Unique private static final double PING_RANGE_SQ = PING_RANGE_BLOCKS * PING_RANGE_BLOCKS;
    // Vanilla NameTag world-space glyph scale — must match so our text is
    // rendered at the same pixel size as a Vanilla nametag at the same
    // distance.
    @Unique private static final float VANILLA_NAMETAG_WORLD_SCALE = 0.025F;

    // Scratch buffers reused across frames to avoid per-player allocations.
    @Unique private static final Matrix4f VIEW_PROJECTION = new Matrix4f();
    @Unique private static final Vector3f RIGHT = new Vector3f();
    @Unique private static final Vector4f SCRATCH = new Vector4f();
    @Unique private static final float[] POINT_A = new float[2];
    @Unique private static final float[] POINT_B = new float[2];
    // Per-player cache of the built Text; rebuilt only when ping or
    // displayName changes.
    @Unique private static final Map<UUID, CachedLabel> LABEL_CACHE = new HashMap<>();

    @Inject(method = "render(Lnet/minecraft/client/gui/DrawContext;Lnet/minecraft/client/render/RenderTickCounter;)V", at = @At("TAIL"))
    private void pingvisualiser$renderPings(class_332 context, class_9779 tickCounter, CallbackInfo ci) {
        class_4184 camera = PingRenderState.camera;
        if (camera == null) return;

        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null || client.method_1562() == null) return;

        class_243 cameraPos = camera.method_19326();
        // Projection times position, so the position matrix is applied first; rebuilt before any
        // project() call.
        VIEW_PROJECTION.set(PingRenderState.projectionMatrix).mul(PingRenderState.positionMatrix);

        float tickDelta = tickCounter.method_60637(true);
        int scaledWidth = client.method_22683().method_4486();
        int scaledHeight = client.method_22683().method_4502();
        class_327 textRenderer = client.field_1772;

        // Single world direction that always projects to screen-horizontal
        // in the player's view — independent of pitch and tilt. Derived
        // from the camera's quaternion.
        Quaternionf rotation = camera.method_23767();
        // Reset each frame because transform() rotates in place; otherwise rotations accumulate.
        RIGHT.set(-1.0F, 0.0F, 0.0F);
        rotation.transform(RIGHT);

        // Players who left the player list get no label; dropping their entries keeps the cache
        // to the players still on this server, not every player seen this session.
        LABEL_CACHE.keySet().removeIf(k -> client.method_1562().method_2871(k) == null);

        for (class_742 other : client.field_1687.method_18456()) {
            if (other == client.field_1724) continue;
            if (client.field_1724.method_5858(other) > PING_RANGE_SQ) continue;

            class_640 entry = client.method_1562().method_2871(other.method_5667());
            // Players with no list entry have no ping to show.
            if (entry == null) continue;

            class_243 lerped = other.method_30950(tickDelta);
            double eyeHeight = other.method_18381(other.method_18376());
            float baseX = (float) (lerped.field_1352 - cameraPos.field_1352);
            // Relative offsets are taken in double before the float cast to keep precision; the
            // label sits 0.5 above eye height.
            float baseY = (float) (lerped.field_1351 + eyeHeight + 0.5D - cameraPos.field_1351);
            float baseZ = (float) (lerped.field_1350 - cameraPos.field_1350);

            if (!pingvisualiser$project(baseX, baseY, baseZ, scaledWidth, scaledHeight, POINT_A)) continue;
            if (!pingvisualiser$project(baseX + RIGHT.x, baseY + RIGHT.y, baseZ + RIGHT.z, scaledWidth, scaledHeight, POINT_B)) continue;

            // Pixel length of one world unit at this depth. If 40 px, the scale is 0.025 * 40 =
            // 1.0.
            float unitScreenPx = (float) Math.hypot(POINT_B[0] - POINT_A[0], POINT_B[1] - POINT_A[1]);
            if (unitScreenPx <= 0.001F) continue;

            float textScreenScale = VANILLA_NAMETAG_WORLD_SCALE * unitScreenPx;
            // Under 2 px per block the label is too small and is skipped.
            if (textScreenScale < 0.05F) continue;

            // Rebuild the cached Text only on ping or display-name change.
            int currentPing = entry.method_2959();
            class_2561 currentName = other.method_5476();
            CachedLabel label = LABEL_CACHE.computeIfAbsent(other.method_5667(), k -> new CachedLabel());
            // The name is compared by reference, so an equal but new instance rebuilds. The
            // MIN_VALUE ping and null name force the first build.
            if (label.ping != currentPing || label.displayName != currentName) {
                label.ping = currentPing;
                label.displayName = currentName;
                label.text = class_2561.method_30163(currentPing + "ms").method_27661()
                        .method_10862(class_2583.field_24360.method_27703(pingvisualiser$pingColor(currentPing)));
                label.nameWidthWorld = textRenderer.method_27525(currentName) * VANILLA_NAMETAG_WORLD_SCALE;
            }

            // Place the label right of the name so the gap between name and
            // ping is a constant pixel width of " ".
            float spaceWorld = textRenderer.method_1727(" ") * VANILLA_NAMETAG_WORLD_SCALE;
            // The name is centred on the point. A name of 60 and a space of 4 give 0.75 + 0.1 =
            // 0.85 world units.
            float marginWorld = label.nameWidthWorld / 2.0F + spaceWorld;
            // Overwrites POINT_A after unitScreenPx has used it.
            if (!pingvisualiser$project(
                    baseX + RIGHT.x * marginWorld,
                    baseY + RIGHT.y * marginWorld,
                    baseZ + RIGHT.z * marginWorld,
                    scaledWidth, scaledHeight, POINT_A)) continue;

            // Skips labels more than 64 px outside the screen, leaving room for the text width.
            if (POINT_A[0] < -64.0F || POINT_A[0] > scaledWidth + 64
                    || POINT_A[1] < -64.0F || POINT_A[1] > scaledHeight + 64) continue;

            Matrix3x2fStack matrices = context.method_51448();
            // All skips occur before this push, so it is always paired with the pop below.
            matrices.pushMatrix();
            matrices.translate(POINT_A[0], POINT_A[1]);
            matrices.scale(textScreenScale, textScreenScale);
            // Vertical offset of the label relative to the projected point.
            float NAME_LINE_TOP = -textRenderer.field_2000;
            float PADDING = 5;
            // y = -9 + 5 = -4 glyph units, scaled with the text; x = 0 puts the left edge at the
            // point.
            context.method_27535(textRenderer, label.text, 0, (int) (NAME_LINE_TOP + PADDING), 0xFFFFFFFF);
            matrices.popMatrix();
        }
    }

    /**
     * Projects a camera-relative point to scaled screen pixels; false when it is not in front of
     * the camera.
     */
    @Unique
    private static boolean pingvisualiser$project(float relX, float relY, float relZ, int scaledWidth, int scaledHeight, float[] out) {
        SCRATCH.set(relX, relY, relZ, 1.0F);
        VIEW_PROJECTION.transform(SCRATCH);
        // w <= 0 means at or behind the camera plane, where division would mirror the point.
        if (SCRATCH.w <= 0.0F) return false;
        float ndcX = SCRATCH.x / SCRATCH.w;
        float ndcY = SCRATCH.y / SCRATCH.w;
        out[0] = (ndcX * 0.5F + 0.5F) * scaledWidth;
        // NDC y is flipped for downward screen y: 1 maps to 0 and -1 maps to scaledHeight.
        out[1] = (1.0F - (ndcY * 0.5F + 0.5F)) * scaledHeight;
        return true;
    }

    @Unique private static final class_5251 PING_COLOR_UNKNOWN = class_5251.method_27717(0x808080);
    @Unique private static final class_5251 PING_COLOR_TIER_1 = class_5251.method_27717(0x71d25a);
    @Unique private static final class_5251 PING_COLOR_TIER_2 = class_5251.method_27717(0x96c350);
    @Unique private static final class_5251 PING_COLOR_TIER_3 = class_5251.method_27717(0xbdab44);
    @Unique private static final class_5251 PING_COLOR_TIER_4 = class_5251.method_27717(0xd2643c);
    @Unique private static final class_5251 PING_COLOR_TIER_5 = class_5251.method_27717(0xaa2828);

    /**
     * Inclusive upper bounds: 30 is tier 1 and 31 is tier 2; above 75 is tier 5; negative is
     * unknown.
     */
    @Unique
    private static class_5251 pingvisualiser$pingColor(int ping) {
        if (ping < 0) return PING_COLOR_UNKNOWN;
        if (ping <= 30) return PING_COLOR_TIER_1;
        if (ping <= 45) return PING_COLOR_TIER_2;
        if (ping <= 60) return PING_COLOR_TIER_3;
        if (ping <= 75) return PING_COLOR_TIER_4;
        return PING_COLOR_TIER_5;
    }

    @Unique
    private static final class CachedLabel {
        int ping = Integer.MIN_VALUE;
        class_2561 displayName;
        class_5250 text;
        float nameWidthWorld;
    }
}
