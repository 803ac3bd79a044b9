package net.fabricmc.loader.standin;

import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

/**
 * Stand-in for Fabric Loader itself: it knows one mod, the built-in "minecraft", whose version is
 * the one the stand-in game was started with.
 */
public final class StandInLoader implements FabricLoader {

    public static final StandInLoader INSTANCE = new StandInLoader();

    private volatile String minecraftVersion;

    private StandInLoader() {
    }

    /** Called by the start when it starts the game. */
    public void startGame(String minecraftVersion) {
        this.minecraftVersion = minecraftVersion;
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        if (!id.equals("minecraft") || minecraftVersion == null) {
            return Optional.empty();
        }
        String version = minecraftVersion;
        // The container hands on its metadata, which hands on the version.
        ModContainer minecraft = () -> () -> () -> version;
        return Optional.of(minecraft);
    }
}
