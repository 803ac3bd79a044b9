package WELVANIX;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Game;
import host.Game.Label;
import host.Game.Player;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Frames driven through the start on each version of an era; every version has its own copy of
 * the code, so every rule is held on each. The camera is the local player's at yaw 0, pitch 0,
 * looking along +Z from 0 65.62 0, unless a test says otherwise.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class PingLabelsContract {

    abstract Stream<String> versions();

    @ParameterizedTest
    @MethodSource("versions")
    void labelsSitOneSpaceRightOfTheirNametags(String version) throws Exception {
        List<Label> labels = Game.start(version, 0, 0, false, List.of(new Player("Alex", 0, 64, 6, 35),
                new Player("Bea", -2, 64, 8, 80), new Player("Kai", 0, 64, 40, 20))).frame();

        assertEquals(List.of("35ms #96C350", "80ms #AA2828"), texts(labels));
        assertBeside(labels.stream().filter(l -> l.text().equals("35ms")).findFirst().orElseThrow(), "Alex", 0, 6);
        assertBeside(labels.stream().filter(l -> l.text().equals("80ms")).findFirst().orElseThrow(), "Bea", -2, 8);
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
     * The label of a player standing at (x, 64, z) straight out from the camera's plane: its scale
     * is 0.025 times the pixels one world unit spans at the nametag (half a block above the eyes),
     * and it starts half the name plus a space right of the nametag's centre, 4 text pixels up.
     */
    private static void assertBeside(Label label, String name, double x, double z) {
        double focal = 1 / Math.tan(Math.toRadians(Game.FOV_DEGREES / 2));
        double aspect = (double) Game.WIDTH / Game.HEIGHT;
        double width = Game.WIDTH / Game.GUI_SCALE;
        double height = Game.HEIGHT / Game.GUI_SCALE;
        // Seen from yaw 0, world +X is screen left.
        double anchorX = (0.5 - focal / aspect * x / z * 0.5) * width;
        double anchorY = (0.5 - focal * 0.5 / z * 0.5) * height;
        double scale = 0.025 * focal / aspect * (width / 2) / z;
        double offset = name.length() * 6 / 2.0 + 4;

        assertEquals(name, label.player());
        assertEquals(scale, label.scale(), 1e-3);
        assertEquals(anchorX + offset * scale, label.x(), 1e-2);
        assertEquals(anchorY - 4 * scale, label.y(), 1e-2);
    }
}
