package WELVANIX;

import java.util.stream.Stream;

/** 1.19.3 - 1.21.5, on the 1.19.3 stand-in: JOML, and a DrawContext with a MatrixStack from 1.20. */
class Era1193Test extends PingLabelsContract {

    @Override
    Stream<String> versions() {
        return Stream.of("1.19.3", "1.19.4", "1.20", "1.20.1", "1.20.2", "1.20.3", "1.20.4", "1.20.5", "1.20.6",
                "1.21", "1.21.1", "1.21.2", "1.21.3", "1.21.4", "1.21.5");
    }
}
