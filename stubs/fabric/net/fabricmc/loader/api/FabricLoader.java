package net.fabricmc.loader.api;

import java.util.Optional;

import net.fabricmc.loader.standin.StandInLoader;

/** Stand-in for Fabric Loader's FabricLoader: the mods it loaded, by id. */
public interface FabricLoader {

    static FabricLoader getInstance() {
        return StandInLoader.INSTANCE;
    }

    Optional<ModContainer> getModContainer(String id);
}
