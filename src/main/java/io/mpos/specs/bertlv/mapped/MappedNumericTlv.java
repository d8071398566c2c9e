package io.mpos.specs.bertlv.mapped;

import io.mpos.specs.helper.EnDecodeHelper;

/**
 * Base of the primitive tags whose value is numeric (n): decimal digits packed two per byte
 * (BCD), right-aligned and padded with leading zeros.
 */
public abstract class MappedNumericTlv extends AbstractMappedPrimitiveTlv {

    protected MappedNumericTlv(byte[] tag, byte[] value) {
        super(tag, value);
        this.dataType = DATA_TYPE_NUMERIC;
    }

    /**
     * Packs the digits as BCD into exactly {@code length} bytes, e.g. ("1234", 3) gives 00 12 34.
     * Throws IllegalArgumentException for non-digits or for more digits than fit.
     */
    public static byte[] encodeValueFixedLength(String digits, int length) {
        // Checked first, so null, signs, spaces or hex letters fail with a message instead of
        // being packed.
        if (digits == null || !digits.matches("[0-9]*")) {
            throw new IllegalArgumentException("Only digits can be encoded as numeric: " + digits);
        }
        if (digits.length() > length * 2) {
            throw new IllegalArgumentException("'" + digits + "' does not fit into " + length + " bytes.");
        }
        StringBuilder padded = new StringBuilder();
        // Adds length * 2 - digits.length() zeros, e.g. "7" into 2 bytes gives "0007"; an empty
        // string pads to all zeros.
        for (int i = digits.length(); i < length * 2; i++) {
            padded.append('0');
        }
        return EnDecodeHelper.toHex(padded.append(digits).toString());
    }
}
