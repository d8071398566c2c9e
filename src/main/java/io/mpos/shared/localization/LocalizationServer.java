package io.mpos.shared.localization;

import io.mpos.shared.helper.AssetsHandler;
import io.mpos.shared.helper.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalizationServer {

    /**
     * Simple localization loader and helper.
     *
     * It loads localization from assets, caches them and provides some helper functions.
     */

    private static final String TAG = "I18n";

    /**
     * Splits the cache key into size and locale in internalLoadIntoCache, so neither part may
     * contain a semicolon.
     */
    private static final String KEY_SEPARATOR = ";";
    private static final String DEFAULT_DISPLAY_SIZE = "20x4";

    private static final String[] LOCALIZATION_FILES_PREFIXES = {"prompts", "reasons"};
    private static final LocalizationServer INSTANCE = new LocalizationServer();

    public static final Locale FALLBACK_DEFAULT = Locale.US;
    public static Locale[] supportedLocales = { Locale.US, Locale.GERMANY, Locale.FRANCE, Locale.ITALY,
            new Locale("nl","BE"),
            new Locale("pt", "PT"),
            new Locale("es", "ES"),
            new Locale("fi", "FI"),
            new Locale("pl", "PL"),
            new Locale("sv", "SE")
    };

    /**
     * Checked in order, widest first: a line width of at least 40 selects "40x2", at least 20
     * selects "20x4", and anything narrower falls back to DEFAULT_DISPLAY_SIZE.
     */
    private static final int[][] DISPLAY_SIZES = { {40, 2}, {20, 4}};

    /**
     * Internal flags/caches.
     */

    private AtomicBoolean mErrorCacheInitialized = new AtomicBoolean(false);
    /**
     * Cache key is "<size>;<locale>", for example "20x4;de_DE", mapping prompt keys to their
     * lines. Plain HashMap with no locking, so concurrent callers share it unsynchronized.
     */
    private Map<String, Map<String, String[]>> mCache = new HashMap<>();

    public static final int DEFAULT_SYSTEM_DISPLAY_SIZE = 40;

    /**
     * Singleton accessor.
     *
     * @return the localization helper instance.
     */

    public static LocalizationServer getInstance() {
        return INSTANCE;
    }

    private LocalizationServer() {
        super();
    }

    /**
     * Builds a key used for caching localization messages.
     *
     * @param locale the locale for the messages.
     * @param lineWidth the display line width for the messages.
     * @return composed key.
     */

    private String buildKey(Locale locale, int lineWidth) {
        Locale loc = checkAndAssignLocaleWithFallbackToLanguage(locale);
        String size = displaySizeForAccessory(lineWidth);
        // Widths 20 to 39 share one key, so all of them read the same "20x4" asset.
        return size + KEY_SEPARATOR + loc.toString();
    }

    /**
     * Centers given text on display with given line width. Always shows more text at the beginning
     * if text doesn't fit.
     *
     * @param line text.
     * @param lineWidth line width to center text on.
     * @return centered text.
     */

    public static String center(String line, int lineWidth) {
        // Take the line, pack it with spaces, take only relevant part
        String padded = String.format("%" + lineWidth + "s%s%" + lineWidth + "s", "", line, "");
        // Integer division runs before the float conversion. Example: "Hi" at width 6 pads to 14
        // chars, offset 7 - 3 = 4, giving "  Hi  ". With odd leftovers the extra space lands on
        // the right, and overlong text is cut evenly from both ends.
        float offset = padded.length() / 2 - lineWidth / 2;
        return padded.substring((int) offset, (int) (offset + lineWidth));
    }

    /**
     * Centers all lines on terminal display with given line width.
     *
     * @param lines string array where each element is a line.
     * @param lineWidth line width to center lines on.
     * @return centered lines.
     */

    public static String[] centerArrayLines(String[] lines, int lineWidth) {
        // A non-positive width returns the same array unchanged rather than a centered copy.
        if (lineWidth > 0) {
            String[] result = new String[lines.length];
            for (int i=0; i < lines.length; i++) {
                result[i] = center(lines[i], lineWidth);
            }
            return result;
        } else {
            return lines;
        }
    }

    /**
     * Returns existing locale based on the selected one. If not exact match was found returns
     * locale with same language or default locale.
     *
     * @param locale the desired locale.
     * @return matching locale.
     */

    public static Locale checkAndAssignLocaleWithFallbackToLanguage(Locale locale) {
        if (locale != null) {
            for (Locale supportedLocale : supportedLocales) {
                if (supportedLocale.equals(locale)) {
                    return supportedLocale;
                }
            }

            // Checking just for matched language and returning first one
            for (Locale supportedLocale : supportedLocales) {
                if (supportedLocale.getLanguage().equals(locale.getLanguage())) {
                    return supportedLocale;
                }
            }

            return FALLBACK_DEFAULT;
        } else {
            return FALLBACK_DEFAULT;
        }
    }

    private String displaySizeForAccessory(int lineWidth) {
        for (int[] size : DISPLAY_SIZES) {
            if (lineWidth >= size[0]) {
                return size[0] + "x" + size[1];
            }
        }
        return DEFAULT_DISPLAY_SIZE;
    }

    /**
     * Generates file path for i18n prompts and errors.
     *
     * @param type 'errors' or 'displays'.
     * @param size string denoting display size, for example "40x2" or "20x4".
     * @param language locale as string, for example "en_US".
     * @param fileName "errors", "prompts" or "reasons".
     * @return generated file path.
     */

    private String generateFilePath(String type, String size, String language, String fileName) {
        return "i18n/" + type + "/" + size + "/" + fileName + "-" + size + "-" + language + ".json";
    }

    public static String getInApiFormat(Locale locale) {
        return locale.toString().replace("_", "-");
    }

    /**
     * Get localization array for the given prompt.
     *
     * @param prompt the id for the prompt to be loaded.
     * @param locale the locale for which prompt must be loaded
     * @param lineWidth the display's line width for which prompt must be loaded.
     * @return loaded string array or null if not found.
     */

    private String[] getLocalizationArray(String prompt, Locale locale, int lineWidth) {
        String[] result = null;
        String key = buildKey(locale, lineWidth);

        if (!prompt.equals("")) {
            String[] promptArray = internalLoadFromCache(key, prompt);
            if (promptArray != null) {
                result = centerArrayLines(promptArray, lineWidth);
            } else {
                // Runs only on a miss. The map for this key is replaced and both prompt files are
                // read again, so a prompt missing from the assets is reloaded on every request.
                internalLoadIntoCache(key);

                promptArray = internalLoadFromCache(key, prompt);
                if (promptArray != null) {
                    result = centerArrayLines(promptArray, lineWidth);
                } else {
                    Log.w(TAG, "Could not load localization for prompt="+prompt+", key="+key+", locale="+locale+", lineWidth=" + lineWidth);
                }
            }
        }

        return result;
    }

    private String[] internalLoadFromCache(String key, String promptKey) {
        Map<String, String[]> contentMap = mCache.get(key);
        if (contentMap != null) {
            String[] value = contentMap.get(promptKey);
            // Returns a copy so that the token substitution in getCenteredLocalizationArray does
            // not alter the cached lines.
            return value == null ? null : Arrays.copyOf(value, value.length);
        }
        return null;
    }

    private void internalLoadIntoCache(String key) {
        // The empty map goes in first because readAssetIntoCache adds entries through
        // mCache.get(key).
        mCache.put(key, new HashMap<String, String[]>());

        String size = key.split(KEY_SEPARATOR)[0];
        String language = key.split(KEY_SEPARATOR)[1];

        for (String type : LOCALIZATION_FILES_PREFIXES) {
            String path = generateFilePath("displays", size, language, type);

            readAssetIntoCache(key, path);
        }
    }

    private void readAssetIntoCache(String key, String path) {
        String assetString = AssetsHandler.getInstance().readAssetIntoString(path);
        try {
            // The asset must hold an object under "localization" whose values are arrays of lines.
            // A parse error is logged and leaves the entries read so far in the cache.
            JSONObject promptObject = new JSONObject(assetString).getJSONObject("localization");
            Iterator<String> iterator = promptObject.keys();
            while (iterator.hasNext()) {
                String promptKey = iterator.next();
                // optJSONArray yields null for a value that is not an array, and the following
                // length() call then throws.
                JSONArray lineArrayObject = promptObject.optJSONArray(promptKey);

                String[] array = new String[lineArrayObject.length()];
                for (int i = 0; i < lineArrayObject.length(); i++) {
                    array[i] = lineArrayObject.getString(i);
                }

                mCache.get(key).put(promptKey, array);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Can't read asset="+path, e);
        }
    }

    /**
     * Clears localization cache.
     */

    public void clearCache() {
        mCache.clear();
    }

    public String[] getCenteredLocalizationArray(Locale locale, int lineWidth, LocalizationPrompt prompt, String... keys) {
        return getCenteredLocalizationArray(locale, lineWidth, prompt.getKey(), keys);
    }
    /**
     * Get localization array and recenter lines.
     *
     * @param locale the locale for which prompt must be loaded
     * @param lineWidth the display's line width for which prompt must be loaded.
     * @param prompt the id for the prompt to be loaded.
     * @param keys substitute items fill prompt items with $TOKEN$.
     * @return loaded string array or null if not found.
     */

    public String[] getCenteredLocalizationArray(Locale locale, int lineWidth, String prompt, String... keys) {
        String[] loadedString = getLocalizationArray(prompt, locale, lineWidth);
        if (loadedString == null) {
            return null;
        }

        // Each key fills the first line still containing a pair of "$". The greedy pattern replaces
        // everything from the first to the last "$" on that line, so a line holding two tokens
        // takes only one value.
        if (keys != null && keys.length > 0) {
            for (String item : keys) {
                for (int i = 0; i < loadedString.length; i++) {
                    if (Pattern.compile("\\$.*\\$").matcher(loadedString[i]).find()) {
                        loadedString[i] = loadedString[i].replaceAll("\\$.*\\$", Matcher.quoteReplacement(item));
                        break;
                    }

                }
            }
        }

        // The lines were already centered when loaded; centering again after substitution realigns
        // lines whose length changed.
        return centerArrayLines(loadedString, lineWidth);
    }

    public String[] getCenteredLocalizationError(Locale locale, int lineWidth, String error) {
        Locale loc = checkAndAssignLocaleWithFallbackToLanguage(locale);
        // Error lines use the exact width with a height of 1 (for example "40x1"), not the
        // DISPLAY_SIZES buckets, so each width has its own cache entry and asset path.
        String key = lineWidth + "x1" + KEY_SEPARATOR + loc.toString();

        // The file is read only on the first request for a key; later misses return null without
        // reloading.
        if (!mCache.containsKey(key)) {
            mCache.put(key, new HashMap<String, String[]>());

            String path = generateFilePath("errors", lineWidth + "x1", loc.toString(), "errors");
            readAssetIntoCache(key, path);
        }

        // Returns the cached array itself, not a copy, so callers that modify it change the cache.
        return mCache.get(key).containsKey(error) ? centerArrayLines(mCache.get(key).get(error), lineWidth) : null;
    }

    /**
     * Replaces every instance of token on provided array and recenters it
     * afterwards
     *
     * @param token token to be replaced.
     * @param text text to be put instead of the token.
     */

    public String[] replaceAndRecenter(String[] input, String token, String text, int lineWidth) {
        String[] output = new String[input.length];
        for (int index = 0; index < input.length; index++) {
            // Trimming removes the earlier centering padding and all backslashes before the token
            // is replaced, then the lines are recentered.
            String temp = input[index].trim().replace("\\","");
            if (!temp.contains(token)) {
                output[index] = temp;
            } else {
                output[index] = temp.replace(token, text);
            }
        }
        return LocalizationServer.centerArrayLines(output, lineWidth);
    }
}
