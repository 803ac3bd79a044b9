package WELVANIX;

import java.util.stream.Stream;

/** 1.21.6 - 1.21.11, on the 1.21.6 stand-in: a DrawContext with a Matrix3x2fStack. */
class Era1216Test extends PingLabelsContract {

    @Override
    Stream<String> versions() {
        return Stream.of("1.21.6", "1.21.7", "1.21.8", "1.21.9", "1.21.10", "1.21.11");
    }
}
