package WELVANIX;

import java.util.stream.Stream;

/** 1.18 - 1.19.2, on the 1.18 stand-in: legacyjoml and the game's own matrix and quaternion. */
class Era118Test extends PingLabelsContract {

    @Override
    Stream<String> versions() {
        return Stream.of("1.18", "1.18.1", "1.18.2", "1.19", "1.19.1", "1.19.2");
    }
}
