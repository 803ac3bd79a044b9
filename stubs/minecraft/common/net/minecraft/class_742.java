package net.minecraft;

import java.util.UUID;

/** Stand-in for the game's AbstractClientPlayerEntity (class_742): a player as the client sees it. */
public class class_742 extends class_1297 {

    public class_742(UUID uuid, class_2561 name, class_243 lastPos, class_243 pos) {
        super(uuid, name, lastPos, pos);
    }
}
