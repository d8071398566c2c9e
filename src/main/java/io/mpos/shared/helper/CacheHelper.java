package io.mpos.shared.helper;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide map from a backend file name (e.g. a reader firmware file) to the local file it was
 * downloaded to, so the upload to the reader can stream it from disk.
 */
public class CacheHelper {

    private static final CacheHelper INSTANCE = new CacheHelper();

    /**
     * Concurrent, so files can be added and looked up from different threads. A name added twice
     * keeps the last file, and a null name or file throws NullPointerException.
     */
    private final Map<String, File> mFiles = new ConcurrentHashMap<>();

    public static CacheHelper getInstance() {
        return INSTANCE;
    }

    public void addCachedFile(String name, File file) {
        mFiles.put(name, file);
    }

    /**
     * The cached file for the name, or null if none was downloaded.
     */
    public File getLocation(String name) {
        return mFiles.get(name);
    }
}
