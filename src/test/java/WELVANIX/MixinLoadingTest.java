package WELVANIX;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Game;
import host.MixinLoader;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Loading as Fabric and Mixin do it, on the 1.19.3 stand-in. */
class MixinLoadingTest {

    @Test
    void onlyTheRunningVersionsPackageApplies() throws Exception {
        // Started at 1.21 with no players, the hooks come only from the v1_21 package, listed once
        // each and sorted by mixin name.
        assertEquals(List.of("WELVANIX.v1_21.mixin.InGameHudMixin", "WELVANIX.v1_21.mixin.WorldRendererMixin"),
                Game.start("1.21", 0, 0, false, List.of()).appliedMixins());
        assertEquals(List.of("WELVANIX.v1_20.mixin.InGameHudMixin", "WELVANIX.v1_20.mixin.WorldRendererMixin"),
                Game.start("1.20", 0, 0, false, List.of()).appliedMixins());
    }

    @Test
    void aNamedTargetWithoutItsRefmapEntryFails() throws Exception {
        Game.start("1.20.1", 0, 0, false, List.of());

        IllegalStateException failure = assertThrows(IllegalStateException.class,
                () -> MixinLoader.loadConfig("no-refmap.mixins.json"));
        // The message must quote the unmapped target's name and descriptor.
        assertTrue(failure.getMessage().contains("render(Lnet/minecraft/client/gui/DrawContext;F)V"));
    }
}
