package net.minecraft;

import java.util.UUID;

/** Stand-in for the game's ClientPlayerEntity (class_746): the local player. */
public class class_746 extends class_742 {

    public class_746(UUID uuid, class_2561 name, class_243 lastPos, class_243 pos) {
        super(uuid, name, lastPos, pos);
    }
}
