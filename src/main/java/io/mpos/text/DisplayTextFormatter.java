package io.mpos.text;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns display text into the line arrays of the process details: split into lines, prefixed with
 * a headline, stripped of the centering padding and fitted into two lines.
 */
public final class DisplayTextFormatter {

    private static final int LINE_COUNT = 2;

    private DisplayTextFormatter() {
    }

    public static String[] toLines(String text) {
        // split drops trailing empty strings, and a null text throws NullPointerException. A "\r"
        // before "\n" stays until formatLines trims it.
        return text.split("\n");
    }

    /**
     * Lines of the text without padding and without empty lines.
     */
    public static String[] splitLines(String text) {
        return formatLines(toLines(text));
    }

    /**
     * The prefix as first line, followed by the lines (null means none).
     */
    public static String[] prefixedLines(String prefix, String[] lines) {
        List<String> result = new ArrayList<>();
        // The prefix is added even when it is null or empty; formatLines drops it later.
        result.add(prefix);
        if (lines != null) {
            for (String line : lines) {
                result.add(line);
            }
        }
        return result.toArray(new String[0]);
    }

    /**
     * Same result as prefixedLines.
     */
    public static String[] combineLines(String first, String[] lines) {
        return prefixedLines(first, lines);
    }

    /**
     * Trims every line and drops null and empty ones.
     */
    public static String[] formatLines(String[] lines) {
        List<String> result = new ArrayList<>();
        if (lines != null) {
            for (String line : lines) {
                // Whitespace-only lines are dropped, so blank padding lines take no slot.
                if (line != null && !line.trim().isEmpty()) {
                    result.add(line.trim());
                }
            }
        }
        return result.toArray(new String[0]);
    }

    /**
     * Exactly two lines: missing lines are empty, further lines are appended to the second.
     */
    public static String[] wrapLines(String[] lines) {
        String[] result = {"", ""};
        for (int i = 0; lines != null && i < lines.length; i++) {
            if (lines[i] == null) {
                continue;
            }
            // Lines from index 1 on join the second line with spaces, so {"a", "b", "c"} gives
            // {"a", "b c"}. A null at index 0 leaves the first line empty.
            int index = Math.min(i, LINE_COUNT - 1);
            result[index] = result[index].isEmpty() ? lines[i] : result[index] + " " + lines[i];
        }
        return result;
    }

    public static String[] format(String[] lines) {
        // Cleaning comes first so that empty lines do not use up one of the two slots.
        return wrapLines(formatLines(lines));
    }
}
