package io.mpos.shared.helper;

import bolts.Task;

import io.mpos.core.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Helper {

    private static final String TAG = "Helper";

    private static ExecutorService mExecutor = Executors.newFixedThreadPool(5);
    private static boolean ENFORCE_SYNCHRONOUS_EXECUTION_ON_SAME_THREAD = false;
    public static long MILLISECONDS_PER_MINUTE = 1000 * 60;

    public static String createRandomUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Decodes the Base64 String to a String
     * @param value encoded value to decode
     * @return decoded String
     */
    public static String decodeBase64(final String value) {
        String result = null;
        if (value != null) {
            // Flag 0 is passed to the Base64 decode. Malformed input is left to Base64.decode;
            // only a null value returns null.
            final byte[] bytes = Base64.decode(value, 0);
            try {
                result = new String(bytes, "utf-8");
            } catch (final UnsupportedEncodingException e) {
                Log.e(TAG, "wtf utf-8 isn't supported???");
            }
        }
        return result;
    }

    public static byte[] decodeBase64AsBytes(final String value) {
        // Unlike decodeBase64, an empty string returns null here rather than being decoded.
        return value == null || value.length() == 0 ? null : Base64.decode(value, 0);
    }

    /**
     * Encodes the String to Base64
     * @param value String to encode
     * @return Base64 encoded String
     */
    public static String encodeBase64(final String value) {
        String result = null;
        if (value != null) {
            try {
                result = Base64.encodeToString(value.getBytes("utf-8"), 0);
            } catch (final UnsupportedEncodingException e) {
                Log.e(TAG, "wtf utf-8 isn't supported???");
            }
        }
        return result;
    }

    /**
     * Null in gives null out; no UTF-8 conversion, unlike the String overload.
     */
    public static String encodeBase64(final byte[] value) {
        return value == null ? null : Base64.encodeToString(value, 0);
    }

    /**
     * Ensures that the given string array will have the specified size. If the given array is smaller than the
     * specified one, the returned array will be padded with empty strings. If the given array is larger than the
     * specified size it will throw an exception.
     *
     * @param array The string array that should be brought to the specified size
     * @param size  the specified size of the array
     * @return an array of the specified size
     */
    public static String[] ensureStringArrayWithSize(final String[] array, final int size) {
        String[] result;
        if (array == null) {
            result = new String[size];
            for (int i = 0; i < size; i++) {
                result[i] = "";
            }
        } else {
            if (array.length > size) {
                throw new RuntimeException("The array size is greater than the required size." + "required:" + size
                        + "given:" + array.length);
            } else {
                if (array.length == size) {
                    result = array;
                } else {
                    result = new String[size];
                    final int inputLength = array.length;
                    for (int i = 0; i < size; i++) {
                        if (i < inputLength) {
                            result[i] = array[i];
                        } else {
                            result[i] = "";
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * A negative count or a null character gives "". The character argument may be longer than one
     * char; it is repeated count times, for example (3, "ab") gives "ababab".
     */
    public static String fillStringWithCharacter(final int count, final String character) {
        String result;
        if (count < 0 || character == null) {
            result = "";
        } else {
            final StringBuilder builder = new StringBuilder(count);
            for (int i = 0; i < count; i++) {
                builder.append(character);
            }
            result = builder.toString();
        }
        return result;
    }


    /**
     * Execute the callable as an async request.
     *
     * @param callable the callable job
     * @param <T>      the result type of the job
     *
     * @return the future object to track completion and the result of the job
     */
    public static <T> Future<T> runAsync(Callable<T> callable) {
        // Runs on the Bolts background executor, not on mExecutor, and ignores the
        // synchronous-execution flag.
        return Task.BACKGROUND_EXECUTOR.submit(callable);
    }

    public static void setEnforceSynchronousExecutionOnSameThread(boolean enforce){
        ENFORCE_SYNCHRONOUS_EXECUTION_ON_SAME_THREAD = enforce;
    }
}
