// Stand-in for NeoForge 21.1's FMLPaths: the server's config folder, under the folder it runs in.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    public Path get() {
        return Path.of("config").toAbsolutePath();
    }
}
