package WELVANIX;

import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * The plugin of every version's mixin config. All 27 version packages ship in one jar, and each
 * targets the members of its own game version, so a config's mixins apply only when its package
 * is the running version's: "1.20.1" runs WELVANIX.v1_20_1.mixin.
 */
public final class VersionMixinPlugin implements IMixinConfigPlugin {

    /** Decided once per config, since Mixin makes one plugin per config. */
    private boolean running;

    @Override
    public void onLoad(String mixinPackage) {
        String version = FabricLoader.getInstance().getModContainer("minecraft").orElseThrow()
                .getMetadata().getVersion().getFriendlyString();
        running = mixinPackage.equals("WELVANIX.v" + version.replace('.', '_') + ".mixin");
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        return running;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
