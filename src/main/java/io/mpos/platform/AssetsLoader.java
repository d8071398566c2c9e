package io.mpos.platform;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the SDK's bundled resources by path.
 */
public interface AssetsLoader {

    /**
     * The caller owns the returned stream and must close it.
     */
    InputStream getResourceAsInputStream(String path) throws IOException;
}
