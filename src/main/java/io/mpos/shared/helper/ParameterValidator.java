package io.mpos.shared.helper;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;

import java.util.List;

/**
 * Checks of the arguments of public API calls; a failed check throws PARAMETER_MISSING naming the
 * argument.
 */
public final class ParameterValidator {

    private ParameterValidator() {
    }

    /**
     * values and names are parallel lists.
     */
    public static void checkNull(List<?> values, List<String> names) {
        // Stops at the first null. names needs at least as many entries as values, or the lookup
        // throws IndexOutOfBoundsException instead.
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) == null) {
                throw new MposRuntimeException(ErrorType.PARAMETER_MISSING, names.get(i) + " must not be null");
            }
        }
    }

    public static void checkNullOrEmpty(List<String> values, List<String> names) {
        for (int i = 0; i < values.size(); i++) {
            // Null is tested first, so isEmpty never runs on null; a string of spaces passes.
            if (values.get(i) == null || values.get(i).isEmpty()) {
                throw new MposRuntimeException(ErrorType.PARAMETER_MISSING, names.get(i) + " must not be null or empty");
            }
        }
    }
}
