package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Stand-in for the game's ClientPlayNetworkHandler (class_634): the player list by UUID. */
public class class_634 {

    private final Map<UUID, class_640> entries = new HashMap<>();

    /** The player-list entry of a player, or null when the server lists none. */
    public class_640 method_2871(UUID uuid) {
        return entries.get(uuid);
    }

    /** Stand-in for the server listing a player. */
    public void put(UUID uuid, class_640 entry) {
        entries.put(uuid, entry);
    }
}
