package net.fabricmc.loader.api;

/** Stand-in for Fabric Loader's Version: a mod's version. */
public interface Version {

    String getFriendlyString();
}
