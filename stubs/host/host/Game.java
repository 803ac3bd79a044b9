package host;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.loader.standin.StandInLoader;
import net.minecraft.class_1041;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_9779;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * The stand-in game with the mod loaded into it, as the start plays it: a scene of players around
 * the local player, whose camera renders frames. A frame runs the world pass and then the HUD
 * pass, each by calling the hooks on it (HEAD first, then TAIL), and yields the labels the HUD drew.
 */
public final class Game {

    /** A player of the scene; a null ping means the player list has no entry for them. */
    public record Player(String name, double x, double y, double z, Integer ping) {
    }

    /** A text the HUD drew, with the player whose nametag it is nearest to. */
    public record Label(String player, String text, int rgb, float x, float y, float scale) {

        @Override
        public String toString() {
            return String.format(Locale.ROOT, "%s: %s #%06X at %.1f, %.1f scale %.3f", player, text, rgb, x, y, scale);
        }
    }

    /** The local player stands here, with ping 0. */
    public static final String LOCAL_NAME = "You";
    public static final class_243 LOCAL_FEET = new class_243(0, 64, 0);
    /** 1920 x 1080 at GUI scale 2: a 960 x 540 HUD. */
    public static final int WIDTH = 1920;
    public static final int HEIGHT = 1080;
    public static final double GUI_SCALE = 2;
    public static final float FOV_DEGREES = 70;
    public static final float NEAR = 0.05f;
    public static final float FAR = 512f;
    /** Where the game puts the camera behind the eye in third person. */
    public static final double THIRD_PERSON_DISTANCE = 4;
    public static final float TICK_DELTA = 1f;

    private final class_310 client;
    private final class_4184 camera = new class_4184();
    private final Matrix4f view;
    private final Matrix4f projection;
    private final List<MixinLoader.Hook> hooks;

    private Game(String version, float yaw, float pitch, boolean thirdPerson, List<Player> players) throws Exception {
        StandInLoader.INSTANCE.startGame(version);
        client = new class_310(new class_1041(WIDTH, HEIGHT, GUI_SCALE));
        client.field_1687 = new class_638();
        client.field_1724 = new class_746(uuid(LOCAL_NAME), class_2561.method_30163(LOCAL_NAME), LOCAL_FEET, LOCAL_FEET);
        client.field_1687.method_18456().add(client.field_1724);
        client.method_1562().put(client.field_1724.method_5667(), new class_640(0));
        for (Player player : players) {
            class_243 feet = new class_243(player.x(), player.y(), player.z());
            class_742 entity = new class_742(uuid(player.name()), class_2561.method_30163(player.name()), feet, feet);
            client.field_1687.method_18456().add(entity);
            if (player.ping() != null) {
                client.method_1562().put(entity.method_5667(), new class_640(player.ping()));
            }
        }
        // The game's camera: at the eye, or behind it along the view in third person.
        double back = thirdPerson ? THIRD_PERSON_DISTANCE : 0;
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        double forwardX = -Math.sin(yawRad) * Math.cos(pitchRad);
        double forwardY = -Math.sin(pitchRad);
        double forwardZ = Math.cos(yawRad) * Math.cos(pitchRad);
        double eyeY = LOCAL_FEET.field_1351 + client.field_1724.method_18381(client.field_1724.method_18376());
        camera.place(new class_243(LOCAL_FEET.field_1352 - forwardX * back, eyeY - forwardY * back,
                LOCAL_FEET.field_1350 - forwardZ * back), yaw, pitch);
        view = new Matrix4f().rotateX((float) pitchRad).rotateY((float) (yawRad + Math.PI));
        projection = perspective(FOV_DEGREES);
        hooks = MixinLoader.loadMod();
    }

    /** Starts the stand-in game at a version, with the scene, and loads the mod into it. */
    public static Game start(String version, float yaw, float pitch, boolean thirdPerson, List<Player> players)
            throws Exception {
        return new Game(version, yaw, pitch, thirdPerson, players);
    }

    /** The mixins whose hooks were applied. */
    public List<String> appliedMixins() {
        return hooks.stream().map(MixinLoader.Hook::mixin).distinct().sorted().toList();
    }

    /** The server's new latency for a player of the scene. */
    public void setPing(String name, int ping) {
        client.method_1562().method_2871(uuid(name)).setLatency(ping);
    }

    /** Renders one frame and returns the labels the HUD pass drew. */
    public List<Label> frame() throws Exception {
        class_327 textRenderer = client.field_1772;
        textRenderer.drawn.clear();
        pass("net/minecraft/class_761.method_22710", true);
        pass("net/minecraft/class_329.method_1753", false);
        List<Label> labels = new ArrayList<>();
        for (class_327.Drawn drawn : textRenderer.drawn) {
            labels.add(new Label(nearestNametag(drawn.x(), drawn.y()), drawn.string(), drawn.rgb(), drawn.x(),
                    drawn.y(), drawn.scale()));
        }
        return labels;
    }

    private void pass(String target, boolean world) throws Exception {
        for (String at : new String[] {"HEAD", "TAIL"}) {
            for (MixinLoader.Hook hook : hooks) {
                if (hook.target().equals(target) && hook.at().equals(at)) {
                    hook.call(arguments(hook.handler().getParameterTypes(), world));
                }
            }
        }
    }

    /**
     * The target's arguments, by type. The world pass gets the view on top of its MatrixStack when
     * it takes one (up to 1.20.4) and the projection as its matrix; later ones take the view, the
     * projection and, from 1.21.9, a culling projection, in that order. Every type's last parameter,
     * the CallbackInfo, is left to the hook.
     */
    private Object[] arguments(Class<?>[] types, boolean world) throws ReflectiveOperationException {
        boolean viewOnStack = List.of(types).contains(class_4587.class);
        Deque<Matrix4f> matrices = new ArrayDeque<>(viewOnStack ? List.of(projection)
                : List.of(view, projection, perspective(FOV_DEGREES + 20)));
        Object[] arguments = new Object[types.length - 1];
        for (int i = 0; i < arguments.length; i++) {
            Class<?> type = types[i];
            if (type == float.class) {
                arguments[i] = TICK_DELTA;
            } else if (type == long.class) {
                arguments[i] = System.nanoTime();
            } else if (type == boolean.class) {
                arguments[i] = false;
            } else if (type == class_4184.class) {
                arguments[i] = camera;
            } else if (type == class_4587.class) {
                class_4587 stack = new class_4587();
                if (world) {
                    stack.topMatrix().set(view);
                }
                arguments[i] = stack;
            } else if (type == class_9779.class) {
                arguments[i] = (class_9779) ignoreFreeze -> TICK_DELTA;
            } else if (type == Matrix4f.class) {
                arguments[i] = new Matrix4f(matrices.pop());
            } else if (type.getName().equals("net.minecraft.class_1159")) {
                arguments[i] = type.getConstructor(Matrix4f.class).newInstance(matrices.pop());
            } else if (type.isInterface()) {
                arguments[i] = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
                    throw new UnsupportedOperationException("the stand-in " + type.getName() + " does nothing");
                });
            } else {
                arguments[i] = type.getConstructor().newInstance();
            }
        }
        return arguments;
    }

    private Matrix4f perspective(float fovDegrees) {
        return new Matrix4f().perspective((float) Math.toRadians(fovDegrees), (float) WIDTH / HEIGHT, NEAR, FAR);
    }

    /** The player whose nametag (half a block above the eyes) is drawn nearest to a screen point. */
    private String nearestNametag(float x, float y) {
        String nearest = "?";
        double best = Double.MAX_VALUE;
        class_243 cameraPos = camera.method_19326();
        Matrix4f viewProjection = new Matrix4f(projection).mul(view);
        for (class_742 player : client.field_1687.method_18456()) {
            class_243 feet = player.method_30950(TICK_DELTA);
            double eyeHeight = player.method_18381(player.method_18376());
            Vector4f point = viewProjection.transform(new Vector4f(
                    (float) (feet.field_1352 - cameraPos.field_1352),
                    (float) (feet.field_1351 + eyeHeight + 0.5 - cameraPos.field_1351),
                    (float) (feet.field_1350 - cameraPos.field_1350), 1f));
            if (point.w <= 0) {
                continue;
            }
            double screenX = (point.x / point.w * 0.5 + 0.5) * client.method_22683().method_4486();
            double screenY = (0.5 - point.y / point.w * 0.5) * client.method_22683().method_4502();
            double distance = Math.hypot(screenX - x, screenY - y);
            if (distance < best) {
                best = distance;
                nearest = player.method_5476().string();
            }
        }
        return nearest;
    }

    private static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }
}
