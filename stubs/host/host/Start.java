package host;

import java.util.ArrayList;
import java.util.List;

/**
 * The example start: plays the host's part (Minecraft and Fabric Loader, as stand-ins) for one
 * frame, and prints each text the mod drew.
 *
 * <pre>
 * --version 1.20.1 [--yaw 0] [--pitch 0] [--third-person]
 *     --player NAME X Y Z PING|none ...
 * </pre>
 * The local player stands at 0 64 0; yaw 0 faces +Z and positive pitch looks down.
 */
public final class Start {

    private Start() {
    }

    public static void main(String[] args) throws Exception {
        String version = null;
        float yaw = 0;
        float pitch = 0;
        boolean thirdPerson = false;
        List<Game.Player> players = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--version" -> version = args[++i];
                case "--yaw" -> yaw = Float.parseFloat(args[++i]);
                case "--pitch" -> pitch = Float.parseFloat(args[++i]);
                case "--third-person" -> thirdPerson = true;
                case "--player" -> {
                    String ping = args[i + 5];
                    players.add(new Game.Player(args[i + 1], Double.parseDouble(args[i + 2]),
                            Double.parseDouble(args[i + 3]), Double.parseDouble(args[i + 4]),
                            ping.equals("none") ? null : Integer.valueOf(ping)));
                    i += 5;
                }
                default -> throw new IllegalArgumentException("unknown argument " + args[i]);
            }
        }
        if (version == null) {
            throw new IllegalArgumentException("--version is required, e.g. --version 1.20.1");
        }
        for (Game.Label label : Game.start(version, yaw, pitch, thirdPerson, players).frame()) {
            System.out.println(label);
        }
    }
}
