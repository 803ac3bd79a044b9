package WELVANIX;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Game;
import host.Game.Label;
import host.Game.Player;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Frames driven through the start on each version of an era; every version has its own copy of
 * the code, so every rule is held on each. The camera is at the local player's eye, 0 65.62 0,
 * facing +Z (yaw 0, pitch 0) unless a test turns it.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class PingLabelsContract {

    private static final float YAW = 30;
    private static final float PITCH = 15;

    abstract Stream<String> versions();

    @ParameterizedTest
    @MethodSource("versions")
    void labelsSitOneSpaceRightOfTheirNametags(String version) throws Exception {
        // A turned camera, so the view, the projection and the camera's rotation all count.
        List<Label> labels = Game.start(version, YAW, PITCH, false, List.of(new Player("Alex", -3, 64, 5, 35),
                new Player("Bea", -6, 64, 6, 80), new Player("Kai", -20, 64, 35, 20))).frame();

        assertEquals(List.of("35ms #96C350", "80ms #AA2828"), texts(labels));
        assertBeside(labels.stream().filter(l -> l.text().equals("35ms")).findFirst().orElseThrow(), "Alex", -3, 5);
        assertBeside(labels.stream().filter(l -> l.text().equals("80ms")).findFirst().orElseThrow(), "Bea", -6, 6);
    }

    @ParameterizedTest
    @MethodSource("versions")
    void colourTiersChangeAfterTheirBounds(String version) throws Exception {
        int[] pings = {-1, 30, 31, 45, 46, 60, 61, 75, 76};
        List<Player> players = new ArrayList<>();
        for (int i = 0; i < pings.length; i++) {
            players.add(new Player("P" + i, 2 * i - 8, 64, 10, pings[i]));
        }

        assertEquals(List.of("-1ms #808080", "30ms #71D25A", "31ms #96C350", "45ms #96C350", "46ms #BDAB44",
                "60ms #BDAB44", "61ms #D2643C", "75ms #D2643C", "76ms #AA2828"),
                texts(Game.start(version, 0, 0, false, players).frame()));
    }

    @ParameterizedTest
    @MethodSource("versions")
    void skipsUnlistedFarHiddenOffScreenAndLocalPlayers(String version) throws Exception {
        // In third person the camera is 4 blocks behind the local player, who is then in view.
        List<Label> labels = Game.start(version, 0, 0, true, List.of(new Player("Alex", 0, 64, 6, 35),
                new Player("Unlisted", 1.5, 64, 5, null), new Player("Far", 0, 64, 32.5, 20),
                new Player("Behind", 0, 64, -8, 20), new Player("Aside", -20, 64, 5, 20))).frame();

        assertEquals(List.of("35ms #96C350"), texts(labels));
        // Alex is straight ahead, so his label starts half "Alex" (24 px) and a space (4 px),
        // scaled, right of the screen centre.
        assertEquals(Game.WIDTH / Game.GUI_SCALE / 2 + (12 + 4) * labels.get(0).scale(), labels.get(0).x(), 1e-2);
    }

    @ParameterizedTest
    @MethodSource("versions")
    void aChangedPingRebuildsTheLabel(String version) throws Exception {
        Game game = Game.start(version, 0, 0, false, List.of(new Player("Alex", 0, 64, 6, 35)));
        game.frame();
        game.setPing("Alex", 80);

        assertEquals(List.of("80ms #AA2828"), texts(game.frame()));
    }

    /** "TEXT #RRGGBB" of each label, by ping. */
    private static List<String> texts(List<Label> labels) {
        return labels.stream().sorted(Comparator.comparingInt(l -> Integer.parseInt(l.text().replace("ms", ""))))
                .map(l -> String.format("%s #%06X", l.text(), l.rgb())).toList();
    }

    /**
     * The label of a player standing at (x, 64, z), seen from the turned camera at the local
     * player's eye: it starts half the name plus a space right of the nametag's centre (half a
     * block above the eyes), along the camera's right, which is level; its scale is 0.025 times
     * the pixels one world unit spans there, and its text sits 4 pixels above that point.
     */
    private static void assertBeside(Label label, String name, double x, double z) {
        double yaw = Math.toRadians(YAW);
        Matrix4f viewProjection = new Matrix4f().perspective((float) Math.toRadians(Game.FOV_DEGREES),
                (float) Game.WIDTH / Game.HEIGHT, Game.NEAR, Game.FAR)
                .rotateX((float) Math.toRadians(PITCH)).rotateY((float) (yaw + Math.PI));
        Vector3f nametag = new Vector3f((float) x, 0.5f, (float) z);
        Vector3f right = new Vector3f((float) -Math.cos(yaw), 0, (float) -Math.sin(yaw));
        float[] centre = screen(viewProjection, nametag);
        float[] oneRight = screen(viewProjection, new Vector3f(right).add(nametag));
        float scale = 0.025f * (float) Math.hypot(oneRight[0] - centre[0], oneRight[1] - centre[1]);
        float[] start = screen(viewProjection, new Vector3f(right).mul((name.length() * 3 + 4) * 0.025f).add(nametag));

        assertEquals(name, label.player());
        assertEquals(scale, label.scale(), 1e-3);
        assertEquals(start[0], label.x(), 1e-2);
        assertEquals(start[1] - 4 * scale, label.y(), 1e-2);
    }

    private static float[] screen(Matrix4f viewProjection, Vector3f point) {
        Vector4f clip = viewProjection.transform(new Vector4f(point, 1f));
        return new float[] {(float) ((clip.x / clip.w * 0.5 + 0.5) * Game.WIDTH / Game.GUI_SCALE),
                (float) ((0.5 - clip.y / clip.w * 0.5) * Game.HEIGHT / Game.GUI_SCALE)};
    }
}
