// Stand-in for Forge's net.minecraftforge.fml.ModList: the loaded mods by id. Here the host (a test or the
// example) registers the mods it pretends to have loaded, with their versions.
package net.minecraftforge.fml;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.forgespi.language.IModInfo;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private record ModInfo(String getModId, ArtifactVersion getVersion) implements IModInfo {
    }

    private final Map<String, ModContainer> containers = new ConcurrentHashMap<>();

    public static ModList get() { return INSTANCE; }

    /** Registers (or replaces) a loaded mod with the given version and returns its container. */
    public ModContainer register(String modId, String version) {
        var container = new ModContainer(new ModInfo(modId, new DefaultArtifactVersion(version)));
        containers.put(modId, container);
        return container;
    }

    /** Forgets a registered mod. */
    public void unregister(String modId) { containers.remove(modId); }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    public boolean isLoaded(String modId) { return containers.containsKey(modId); }
}
