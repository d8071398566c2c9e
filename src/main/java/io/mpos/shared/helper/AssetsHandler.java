/*
 * Loads SDK resource files through a platform AssetsLoader and checks each one against a SHA-256
 * checksum before giving it out. init creates the single instance and getInstance returns it,
 * which is null until init has run. At construction the checksum table is seeded with the hash of
 * the checksum file itself, and that file, once verified, supplies the hashes of the other
 * resources. The public readers go through resolveAndCheckAsset, which opens a resource, verifies
 * it once per name and opens it again for the caller. Missing, unlisted or altered resources cause
 * an MposRuntimeException.
 */
package io.mpos.shared.helper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapType;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.platform.AssetsLoader;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.processors.payworks.services.response.BackendObjectMapper;
import io.mpos.specs.helper.ByteHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

/**
 * This class provides read access to SDK resource files, verified against their SHA-256 checksums.
 */
public final class AssetsHandler {

    private static final String TAG = "AssetsHandler";

    /**
     * volatile makes the instance written by init visible to threads that later call getInstance
     * without locking.
     */
    static volatile AssetsHandler INSTANCE;
    static ObjectMapper mMapper = new BackendObjectMapper();

    /**
     * Maps resource names to the expected SHA-256 as lower-case hex.
     */
    private final Map<String, String> mChecksums = new HashMap<>();
    /**
     * Names that have already passed the check; later checks on them skip the hashing.
     */
    private final Set<String> mChecked = new HashSet<>();
    private final AssetsLoader mAssetsLoader;
    /**
     * A single digest serves all checks, and digest() resets it after each one.
     */
    private MessageDigest mMessageDigest;

    private AssetsHandler(final AssetsLoader assetsLoader) {
        mAssetsLoader = assetsLoader;
        // If SHA-256 is unavailable, the exception is ignored and no checksums are loaded, so
        // every later check throws as if the resource were not found.
        try {
            mMessageDigest = MessageDigest.getInstance("SHA-256");
            // Has to run after the digest exists, because reading the checksum file goes through
            // checkIntegrity.
            initChecksums();
        } catch (final NoSuchAlgorithmException ignored) {}
    }

    /**
     * Decodes the whole stream as UTF-8 in chunks of 4096 chars; the stream is left open.
     */
    private String getStringFromInputStream(final BufferedInputStream bis) throws IOException {
        final char[] buff = new char[4096];
        final InputStreamReader inputStreamReader = new InputStreamReader(bis, "UTF8");
        final StringWriter sw = new StringWriter();
        int n;
        while (-1 != (n = inputStreamReader.read(buff))) {
            sw.write(buff, 0, n);
        }
        return sw.toString();
    }

    /**
     * Initializes the assets handler instance if needed.
     *
     * @param r AssetsLoader
     */
    public static synchronized void init(final AssetsLoader r) {
        // A second call is a no-op and the first loader is kept.
        if (INSTANCE == null) {
            INSTANCE = new AssetsHandler(r);
        }
    }

    /**
     * Retrieves the singleton instance of {@link AssetsHandler}.
     *
     * @return {@link AssetsHandler} instance
     */
    public static AssetsHandler getInstance() {
        return INSTANCE;
    }

    private static final String CHECKSUMS_FILE = "checksums.json";
    private static final String CHECKSUMS_FILE_SHA256 = "7cae148b380601a5aa5c04b01afbf32df59878c04d5300011105251222994f52";

    private void initChecksums() {
        // The checksum file's own hash goes in first because mapJSONAsset verifies the file before
        // parsing it; entries read from the file then overwrite entries of the same name.
        mChecksums.put(CHECKSUMS_FILE, CHECKSUMS_FILE_SHA256);
        final Map<String, String> checksums = mapJSONAsset(CHECKSUMS_FILE, String.class);
        mChecksums.putAll(checksums);
    }

    private String readStreamIntoString(final InputStream is) {
        // The delimiter \A matches only at the start of input, so next() returns the whole stream;
        // an empty stream gives "".
        final Scanner scanner = new Scanner(is).useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    private BufferedInputStream resolveAsset(final String resource) {
        // Returns null for a null name, when the loader throws an IOException (the stack trace is
        // printed), or when the loader returns null.
        BufferedInputStream result = null;
        if (resource != null) {
            InputStream asset = null;
            try {
                asset = mAssetsLoader.getResourceAsInputStream(resource);
            } catch (final IOException e) {
                e.printStackTrace();
            }
            if (asset != null) {
                result = new BufferedInputStream(asset);
            }
        }
        return result;
    }

    protected void checkIntegrity(final String resource, final BufferedInputStream asset) {
        // A resource that could not be opened, or whose name is not in the table, throws
        // SDK_RESOURCES_NOT_FOUND, so only listed resources can be read through the public
        // readers.
        if (asset != null && mChecksums.containsKey(resource)) {
            if (!mChecked.contains(resource)) {
                try {
                    final byte[] bytesBuffer = new byte[1024];

                    int bytesRead;
                    // Reading to the end consumes the stream, which is why resolveAndCheckAsset
                    // opens the resource a second time.
                    while ((bytesRead = asset.read(bytesBuffer)) != -1) {
                        mMessageDigest.update(bytesBuffer, 0, bytesRead);
                    }
                    final String expectedChecksum = mChecksums.get(resource);
                    final String actualChecksum = ByteHelper.toHexShortString(mMessageDigest.digest()).toLowerCase();
                    // A digest that differs from the stored hex throws SDK_RESOURCES_MODIFIED, and
                    // the name is not marked as checked.
                    if (!expectedChecksum.equals(actualChecksum)) {
                        Log.e(TAG, "checksum mismatch. asset=" + resource + " expected=" + expectedChecksum + " actual=" + actualChecksum);
                        throw new MposRuntimeException(new DefaultMposError(ErrorType.SDK_RESOURCES_MODIFIED, "checksum mismatch resource=" + resource));
                    } else {
                        mChecked.add(resource);
                    }
                    asset.close();
                } catch (final IOException e) {
                    // A read error is reported as SDK_RESOURCES_NOT_FOUND instead of as an
                    // IOException.
                    Log.e(TAG, "can't open/read given asset=" + resource, e);
                    throw new MposRuntimeException(new DefaultMposError(ErrorType.SDK_RESOURCES_NOT_FOUND, "missing or malformed resource=" + resource));
                }
            }
        } else {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.SDK_RESOURCES_NOT_FOUND, "resource not found=" + resource));
        }
    }

    /**
     * Checks if the given resource exists.
     *
     * @param resource resource
     * @return true if the resource is present
     */
    public boolean isAssetPresent(final String resource) {
        // Only opens and closes the resource; its checksum is not checked.
        final InputStream asset = resolveAsset(resource);
        boolean result = false;
        if (asset != null) {
            result = true;
            try {
                asset.close();
            } catch (final IOException ignored) {}
        }
        return result;
    }

    /**
     * Retrieves the resources's content as a map.
     *
     * @param resource  resource
     * @param itemClass key value class
     * @param <T>       key value type
     * @return key value map
     */
    public <T> Map<String, T> mapJSONAsset(final String resource, final Class<T> itemClass) {

        // Verifies the resource first, so an unlisted or altered file throws before any parsing
        // starts.
        final BufferedInputStream data = resolveAndCheckAsset(resource);

        String s = null;
        try {
            s = getStringFromInputStream(data);
        } catch (final IOException e) {
            e.printStackTrace();
        }

        try {
            // Parses into Map<String, itemClass>; e.g. initChecksums passes String.class to get a
            // table from name to hash. Parse errors become INTERNAL_INCONSISTENCY.
            final MapType mapType = mMapper.getTypeFactory().constructMapType(Map.class, String.class, itemClass);
            return mMapper.readValue(s, mapType);
        } catch (final IOException e) {
            Log.e(TAG, "failed to read map JSON from resource=" + resource, e);
            throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "failed to read payment schemes " +
                    "resource. reason=" + e.getLocalizedMessage());
        }
    }

    /**
     * Retrieves the resource's content as a String.
     *
     * @param resource resource
     * @return resource as String
     */
    public String readAssetIntoString(final String resource) {
        final BufferedInputStream asset = resolveAndCheckAsset(resource);
        // The second opening inside resolveAndCheckAsset can still come back null, which is
        // returned as null here.
        return asset == null ? null : readStreamIntoString(asset);
    }

    public BufferedInputStream resolveAndCheckAsset(String resource) {
        BufferedInputStream result;
        final BufferedInputStream asset = resolveAsset(resource);
        // Checks the first stream, which the check reads to its end.
        checkIntegrity(resource, asset);
        // A fresh stream is opened for the caller because the first one has been consumed.
        result = resolveAsset(resource);
        return result;
    }
}
