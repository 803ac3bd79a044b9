package net.minecraft;

/** Stand-in for the game's PlayerListEntry (class_640): a player's latency as the server reports it. */
public class class_640 {

    private int latency;

    public class_640(int latency) {
        this.latency = latency;
    }

    public int method_2959() {
        return latency;
    }

    /** Stand-in for the server's latency updates. */
    public void setLatency(int latency) {
        this.latency = latency;
    }
}
