package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the game's ClientWorld (class_638): the players in it. */
public class class_638 {

    private final List<class_742> players = new ArrayList<>();

    public List<class_742> method_18456() {
        return players;
    }
}
