/*
 * Adds a data-type code and a description to a primitive TLV, and renders the raw value as text
 * according to that code. Subclasses set dataType and supply getDescription. getValueAsString and
 * toString both go through internalToString, which picks a decoding from the code. toString never
 * lets a rendering failure escape and falls back to a fixed note instead.
 */
package io.mpos.specs.bertlv.mapped;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

public abstract class AbstractMappedPrimitiveTlv extends PrimitiveTlv {

    /**
     * Zero is the default of dataType and has no case in internalToString, so a non-empty value
     * with this type makes getValueAsString throw IllegalArgumentException.
     */
    public static final int DATA_TYPE_UNKNOWN_OR_UNDEFINED = 0;

    public static final int DATA_TYPE_ALPHABETIC = 1;
    public static final int DATA_TYPE_ALPHANUMERIC = 2;
    public static final int DATA_TYPE_ALPHANUMERIC_SPECIAL = 3;
    public static final int DATA_TYPE_ALPHANUMERIC_ISO_LATIN1 = 4;

    /**
     * The codes fall into ranges: 1-4 text, 16-18 binary, 32-33 numeric, and 48 variable.
     * internalToString renders the binary range and the variable code alike, as hex.
     */
    public static final int DATA_TYPE_BINARY = 16;
    public static final int DATA_TYPE_BINARY_NUMERIC = 17;
    public static final int DATA_TYPE_BINARY_HEX = 18;
    public static final int DATA_TYPE_NUMERIC = 32;
    public static final int DATA_TYPE_NUMERIC_COMPRESSED = 33;

    public static final int DATA_TYPE_VARIABLE = 48;


    /**
     * Stays DATA_TYPE_UNKNOWN_OR_UNDEFINED unless a subclass assigns it; getValueAsString reads it
     * through getDataType, so overriding that getter changes the rendering as well.
     */
    protected int dataType = DATA_TYPE_UNKNOWN_OR_UNDEFINED;

    /**
     * Delegate-constructor
     */
    @Deprecated
    protected AbstractMappedPrimitiveTlv(byte cla, int tag, byte[] value) {
        super(cla, tag, value);
    }

    protected AbstractMappedPrimitiveTlv(byte[] tag, byte[] value) {
        super(tag, value);
    }

    public int getDataType() {
        return dataType;
    }

    public abstract String getDescription();

    public String getValueAsString() {
        return internalToString(getDataType());
    }

    /**
     * Takes the type as a parameter rather than reading the field, so the same bytes can be
     * rendered another way. A null value yields null and an empty value yields "" before the type
     * is examined, so even an unknown type does not throw for them.
     */
    protected String internalToString(int dataType) {
        String result;
        if (getValue() == null) {
            result = null;
        } else if (getValue().length == 0) {
            result = "";
        } else {
            switch (dataType) {
                case DATA_TYPE_ALPHABETIC:
                    result = EnDecodeHelper.removeAllExceptAlphabetic(EnDecodeHelper.fromAscii(getValue()));
                    break;
                case DATA_TYPE_ALPHANUMERIC:
                    result = EnDecodeHelper.removeAllExceptAlphanumeric(EnDecodeHelper.fromAscii(getValue()));
                    break;
                case DATA_TYPE_ALPHANUMERIC_SPECIAL:
                    result = EnDecodeHelper.fromAscii(getValue());
                    break;
                case DATA_TYPE_ALPHANUMERIC_ISO_LATIN1:
                    result = EnDecodeHelper.fromISOLatin1(getValue());
                    break;
                case DATA_TYPE_BINARY: // fall-through
                case DATA_TYPE_BINARY_NUMERIC: // fall-through
                case DATA_TYPE_BINARY_HEX: // fall-through
                case DATA_TYPE_VARIABLE:
                    result = ByteHelper.toHexShortString(getValue());
                    break;
                case DATA_TYPE_NUMERIC:
                    // Numeric values are hex-decoded, then passed through removeLeadingZeros and
                    // then removeAllExceptNumeric, in that order.
                    result = EnDecodeHelper.removeAllExceptNumeric(EnDecodeHelper.removeLeadingZeros(EnDecodeHelper.fromHex(getValue())));
                    break;
                case DATA_TYPE_NUMERIC_COMPRESSED:
                    // Compressed numeric values keep their leading zeros; only removeTrailingFs is
                    // applied after hex decoding.
                    result = EnDecodeHelper.removeTrailingFs(EnDecodeHelper.fromHex(getValue()));
                    break;
                default:
                    throw new IllegalArgumentException("Cannot handle dataType: " + dataType);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        String stringRepresentation = ", no string representation possible";
        // Any exception from rendering, such as the unknown-type IllegalArgumentException, is
        // swallowed so toString stays usable for debugging, and the fallback text set above is
        // kept.
        try {
            stringRepresentation = ", string representation: " + internalToString(getDataType());
        } catch (Exception ex) {
            // keep the fallback text
        }
        return "AbstractMappedPrimitiveTlv{" +
                getDescription() +
                ", tagBytes=" + ByteHelper.toHexString(getTagBytes()) +
                ", dataType=" + dataType +
                stringRepresentation +
                ", cacheSerialization=" + ByteHelper.toHexString(cacheSerialization) +
                '}';
    }
}
