package io.mpos.specs.bertlv;

import io.mpos.specs.helper.ByteHelper;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class PrimitiveTlv extends TlvObject {

    protected byte[] value;

    /**
     * Deserializes a PrimitiveTlv from the given buffer.
     */
    static TlvObject deserialize(byte[] tagBytesPrimitive, int lenTagged, ByteBuffer buf) {
        // A negative length or one longer than the remaining bytes yields null, and the buffer
        // position is left unchanged.
        if (lenTagged < 0 || lenTagged > buf.remaining()) {
            return null;
        }
        byte[] valueBytes = new byte[lenTagged];
        buf.get(valueBytes);

        return new PrimitiveTlv(tagBytesPrimitive, valueBytes);
    }

    /**
     * Build a PrimitiveTlv from given class byte, tag number and value. Tags are encoded into this datatype and cannot be altered afterwards.
     *
     * @param CLA the encoded class must be 0 <= CLA <= 3.
     * @param tagNumber number of the tag.
     * @param value the value to represent by this tlv object.
     */
    public PrimitiveTlv(byte CLA, int tagNumber, byte[] value) {
        if (value == null) {
            throw new IllegalArgumentException("The value must not be null.");
        }
        // Only the upper bound is checked; a negative CLA byte passes this test.
        if (CLA > 3) {
            throw new IllegalArgumentException("CLA must be 0x00, 0x01, 0x02 or 0x03.");
        }
        this.tagBytes = super.buildTagBytes(CLA, tagNumber);
        // The array is kept, not copied; changing it later does not clear cacheSerialization, so
        // serialize() may return the old bytes.
        this.value = value;
    }

    /**
     * Build a PrimitiveTlv from given tagBytes and value. This is raw array. Use wisely and use buildTagBytes method. After using this make sure the tagBytes
     * are encoded correctly.
     *
     * @param tagBytes the tag of the object.
     * @param value the value to represent by this tlv object.
     */
    public PrimitiveTlv(byte[] tagBytes, byte[] value) {
        if (value == null) {
            throw new IllegalArgumentException("The value must not be null.");
        }
        if (tagBytes == null) {
            throw new IllegalArgumentException("The tagBytes must not be null.");
        }
        if (tagBytes.length < 1) {
            throw new IllegalArgumentException("The tagBytes must have length >= 1.");
        }
        this.tagBytes = tagBytes;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        PrimitiveTlv that = (PrimitiveTlv) o;

        // Values are compared by content, so two objects with the same tag and bytes are equal.
        return Arrays.equals(value, that.value);

    }

    @Override
    protected int getLen() {
        return this.value.length;
    }

    public byte[] getValue() {
        return this.value;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (value != null ? Arrays.hashCode(value) : 0);
        return result;
    }

    @Override
    public byte[] serialize() {
        // Once built, the encoding is reused even if the value array changed after that.
        if (this.cacheSerialization != null) return this.cacheSerialization;

        byte[] tmpLenBytes = super.buildLenBytes(this.value.length);

        ByteBuffer retBuffer = ByteBuffer.allocate(this.tagBytes.length + tmpLenBytes.length + this.value.length);
        retBuffer.put(this.tagBytes);
        retBuffer.put(tmpLenBytes);
        retBuffer.put(this.value);

        this.cacheSerialization = retBuffer.array();

        return this.cacheSerialization;
    }

    @Override
    public String toString() {
        // The value is printed only inside the cached encoding, and only if serialize() has
        // already run.
        return "PrimitiveTlv{" +
                "tagBytes=" + ByteHelper.toHexString(getTagBytes()) +
                ", cacheSerialization=" + ByteHelper.toHexString(cacheSerialization) +
                '}';
    }
}
