package WELVANIX.v1_21_5.mixin;

import WELVANIX.v1_21_5.PingRenderState;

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
    // exactly the same size as Vanilla names would be at the same distance.
    @Unique private static final float VANILLA_NAMETAG_WORLD_SCALE = 0.025F;

    /**
     * Shared by every project() call, which overwrites SCRATCH and whichever point array it is
     * given.
     */
    @Unique private static final Matrix4f VIEW_PROJECTION = new Matrix4f();
    @Unique private static final Vector3f RIGHT = new Vector3f();
    @Unique private static final Vector4f SCRATCH = new Vector4f();
    @Unique private static final float[] POINT_A = new float[2];
    @Unique private static final float[] POINT_B = new float[2];
    @Unique private static final Map<UUID, CachedLabel> LABEL_CACHE = new HashMap<>();

    @Inject(method = "render(Lnet/minecraft/client/gui/DrawContext;Lnet/minecraft/client/render/RenderTickCounter;)V", at = @At("TAIL"))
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
        // Projection times position, so the position matrix is applied first; rebuilt every frame
        // before any project() call.
        VIEW_PROJECTION.set(PingRenderState.projectionMatrix).mul(PingRenderState.positionMatrix);

        float tickDelta = tickCounter.method_60637(true);
        int scaledWidth = client.method_22683().method_4486();
        int scaledHeight = client.method_22683().method_4502();
        class_327 textRenderer = client.field_1772;

        // Camera right axis in world space — by construction a single world
        // direction that always projects to the screen-horizontal on the
        // player's display, regardless of pitch or tilt.
        Quaternionf rotation = camera.method_23767();
        // Reset to -X each frame because transform() rotates in place; without it rotations
        // would accumulate.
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
            // Offsets are taken relative to the camera in double before the float cast, keeping
            // precision far from the origin; the label sits 0.5 above eye height.
            float baseY = (float) (lerped.field_1351 + eyeHeight + 0.5D - cameraPos.field_1351);
            float baseZ = (float) (lerped.field_1350 - cameraPos.field_1350);

            if (!pingvisualiser$project(baseX, baseY, baseZ, scaledWidth, scaledHeight, POINT_A)) continue;
            if (!pingvisualiser$project(baseX + RIGHT.x, baseY + RIGHT.y, baseZ + RIGHT.z, scaledWidth, scaledHeight, POINT_B)) continue;

            // Pixel length of one world unit at this player's depth. If one block spans 40 px,
            // textScreenScale = 0.025 * 40 = 1.0.
            float unitScreenPx = (float) Math.hypot(POINT_B[0] - POINT_A[0], POINT_B[1] - POINT_A[1]);
            if (unitScreenPx <= 0.001F) continue;

            // Screen scale of the text: one world unit's pixel length times
            // the Vanilla nametag glyph scale.
            float textScreenScale = VANILLA_NAMETAG_WORLD_SCALE * unitScreenPx;
            // Below 0.05, which means under 2 px per block, the label is skipped.
            if (textScreenScale < 0.05F) continue;

            // Rebuild the Text only on ping or display-name change.
            int currentPing = entry.method_2959();
            class_2561 currentName = other.method_5476();
            CachedLabel label = LABEL_CACHE.computeIfAbsent(other.method_5667(), k -> new CachedLabel());
            // The name is compared by reference, so a new instance with equal content still
            // rebuilds. The initial MIN_VALUE ping and null name force a build on first visit.
            if (label.ping != currentPing || label.displayName != currentName) {
                label.ping = currentPing;
                label.displayName = currentName;
                label.text = class_2561.method_30163(currentPing + "ms").method_27661()
                        .method_10862(class_2583.field_24360.method_27703(pingvisualiser$pingColor(currentPing)));
                label.nameWidthWorld = textRenderer.method_27525(currentName) * VANILLA_NAMETAG_WORLD_SCALE;
            }

            // Horizontal position: right of the name by half its width plus
            // the width of " ".
            float spaceWorld = textRenderer.method_1727(" ") * VANILLA_NAMETAG_WORLD_SCALE;
            // The name is centred on the point, so half its width plus a space clears it. A name
            // of 60 and a space of 4 give 0.75 + 0.1 = 0.85 world units.
            float marginWorld = label.nameWidthWorld / 2.0F + spaceWorld;
            // Reuses POINT_A; its earlier value was already consumed for unitScreenPx.
            if (!pingvisualiser$project(
                    baseX + RIGHT.x * marginWorld,
                    baseY + RIGHT.y * marginWorld,
                    baseZ + RIGHT.z * marginWorld,
                    scaledWidth, scaledHeight, POINT_A)) continue;

            // Off-screen culling with a generous margin for the text width.
            if (POINT_A[0] < -64.0F || POINT_A[0] > scaledWidth + 64
                    || POINT_A[1] < -64.0F || POINT_A[1] > scaledHeight + 64) continue;

            // Every skip happens before the push, so each push is always matched by the pop below.
            class_4587 stack = context.method_51448();
            stack.method_22903();
            stack.method_46416(POINT_A[0], POINT_A[1], 0.0F);
            // Translate then scale, so glyph coordinates are scaled about the projected point.
            stack.method_22905(textScreenScale, textScreenScale, 1.0F);
            // Vertical offset of the label relative to the projected point.
            float NAME_LINE_TOP = -textRenderer.field_2000;
            float PADDING = 5;
            // y = -9 + 5 = -4 glyph units, scaled with the text; x = 0 puts the label's left edge
            // at the point.
            context.method_27535(textRenderer, label.text, 0, (int) (NAME_LINE_TOP + PADDING), 0xFFFFFFFF);
            stack.method_22909();
        }
    }

    /**
     * Projects a camera-relative point to scaled screen pixels in out; false when the point is not
     * in front of the camera.
     */
    @Unique
    private static boolean pingvisualiser$project(float relX, float relY, float relZ, int scaledWidth, int scaledHeight, float[] out) {
        SCRATCH.set(relX, relY, relZ, 1.0F);
        VIEW_PROJECTION.transform(SCRATCH);
        // w <= 0 means at or behind the camera plane, where dividing would mirror the point.
        if (SCRATCH.w <= 0.0F) return false;
        float ndcX = SCRATCH.x / SCRATCH.w;
        float ndcY = SCRATCH.y / SCRATCH.w;
        out[0] = (ndcX * 0.5F + 0.5F) * scaledWidth;
        // Screen y grows downward, so NDC y is flipped: ndcY 1 maps to 0 and -1 maps to
        // scaledHeight.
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
     * Upper bounds are inclusive: 30 is tier 1 and 31 is tier 2; above 75 is tier 5; negative is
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

    /**
     * Per-player label state, keyed by UUID in LABEL_CACHE.
     */
    @Unique
    private static final class CachedLabel {
        int ping = Integer.MIN_VALUE;
        class_2561 displayName;
        class_5250 text;
        float nameWidthWorld;
    }
}
