package io.mpos.specs.bertlv;

import io.mpos.specs.helper.ByteHelper;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Abstract object class as base for primitive and constructed values.
 * <p/>
 * <p>
 * <ul>
 * <li> Expects a ByteBuffered object which encodes a BER data object.
 * <li> Parses into class => tag; len; value
 * <ul>
 */
public abstract class TlvObject {

	private static final byte MASK_LEN_VALUE_LOWER_THAN_127 = (byte) 0x7F;
	private static final byte MASK_LEN_INDICATOR_GREATER_127 = (byte) 0x80;
	private static final byte MASK_TAG_NEXT = (byte) 0x80;
	private static final byte MASK_TAG_CLA_BITS = (byte) 0xC0;
	private static final byte MASK_TAG_NUMBER = (byte) 0x1F;
	private static final byte MASK_TAG_TYPE_CONSTRUCTED = (byte) 0x20;
	private static final byte MASK_TAG_NEXT_VAL = (byte) 0x7F;

	public static final byte CLASS_BITS_UNIVERSAL = 0x00;
	public static final byte CLASS_BITS_APPLICATION = 0x01;
	public static final byte CLASS_BITS_CONTEXT_SPECIFIC = 0x02;
	public static final byte CLASS_BITS_PRIVATE = 0x03;

	byte[] tagBytes = null;

	protected byte[] cacheSerialization = null;

	/**
	 * Reads from the buffer's current position and leaves it just past the value, so a caller can
	 * call this again for the next sibling. Returns null when only zero padding remains.
	 */
	static TlvObject deserialize(ByteBuffer buffer) {
		TlvObject result = null;
		int len;
		byte tagFirstByte;
		// Zero bytes before a tag are skipped as padding, so a tag whose first byte is 0x00 can
		// never be read here.
		do {
			// ignore padding / leading zeros
			tagFirstByte = buffer.get();
		} while (tagFirstByte == 0x00 && buffer.hasRemaining());
		// If the last byte read was padding or a lone tag byte, nothing is parsed and null is
		// returned.
		if (buffer.hasRemaining()) {
			// The constructed bit (0x20) sits in the first tag byte only, so it is taken before
			// parseTagBytes moves the position.
			boolean isPrimitive = ((tagFirstByte & MASK_TAG_TYPE_CONSTRUCTED) == 0);
			byte[] tagBytes = parseTagBytes(tagFirstByte, buffer);
			len = parseLen(buffer);
			// The length is checked against the bytes still left, so a bad length fails here and
			// not inside the subclass read.
			if (len > buffer.remaining()) {
				throw new IllegalStateException("The parsed length of " + len + " (= 0x"
						+ ByteHelper.toHexString(len) + ") is greater than the remaining buffer length of "
						+ buffer.remaining() + ".");
			}
			if (isPrimitive) {
				// primitive
				result = PrimitiveTlv.deserialize(tagBytes, len, buffer);
			} else {
				// constructed
				result = ConstructedTlv.deserialize(tagBytes, len, buffer);
			}
		}
		return result;
	}

	/**
	 * Parses only the first object in the array. Any bytes after it are ignored.
	 */
	public static TlvObject deserialize(byte[] raw) {
		if (raw == null) {
			throw new IllegalArgumentException("The raw buffer must not be null.");
		}
		if (raw.length == 0) {
			throw new IllegalArgumentException("The raw buffer must have a length > 0.");
		}

		return deserialize(ByteBuffer.wrap(raw));
	}

	private static int parseLen(ByteBuffer buffer) {
		byte lenFirstByte = buffer.get();

		int len = 0;
		// With bit 8 clear, the byte is the length (0 to 127). With it set, the low 7 bits give
		// the number of length bytes that follow, e.g. 0x82 0x01 0x2C gives 300.
		boolean hasTwoByteOrMoreLenVal = ((lenFirstByte & MASK_LEN_INDICATOR_GREATER_127) != (byte) 0x00);
		if (!hasTwoByteOrMoreLenVal) {
			// parse as every byte beside most significant bit (MSB)
			len = (lenFirstByte & MASK_LEN_VALUE_LOWER_THAN_127);
		} else {
			// parse according multiple bytes of value
			int numBytes = (lenFirstByte & MASK_LEN_VALUE_LOWER_THAN_127);
			for (int i = 0; i < numBytes; i++) {
				int tmp = (buffer.get() & 0xFF);
				// Big-endian build. A four-byte length with the top bit set turns negative and is
				// caught below. More than four bytes drops the high bytes.
				len = ((len << 8) & 0xFFFFFF00) | tmp;
			}
			if (len < 0) {
				throw new IllegalStateException("The parsed length should never be smaller than 0: "
						+ ByteHelper.toHexString(len));
			}
		}
		return len;
	}

	private static byte[] parseTagBytes(final byte tagByteFirst, ByteBuffer buffer) {
		byte[] result = null;
		byte tagByteActual = tagByteFirst;
		// Low five bits not all set means a one-byte tag. Otherwise more bytes follow until one
		// has bit 8 clear.
		if ((tagByteFirst & MASK_TAG_NUMBER) != MASK_TAG_NUMBER) {
			result = new byte[1];
			result[0] = tagByteFirst;
		} else {
			// The first byte was already consumed, so the copy starts one place back to keep it.
			// This uses buffer.array(), so the buffer must be backed by an array starting at
			// offset 0, as ByteBuffer.wrap gives.
			int start = buffer.position() - 1;
			do {
				tagByteActual = buffer.get();
			} while ((tagByteActual & MASK_TAG_NEXT) != 0);
			int end = buffer.position();

			result = new byte[end - start];
			System.arraycopy(buffer.array(), start, result, 0, result.length);
		}
		return result;
	}

	private static int parseTagNumber(byte tagByteFirst, ByteBuffer buffer) {
		int tag = 0;
		if ((tagByteFirst & MASK_TAG_NUMBER) != MASK_TAG_NUMBER) {
			tag = (tagByteFirst & MASK_TAG_NUMBER);
		} else {
			byte tagByteActual;
			do {
				tagByteActual = buffer.get();
				// Each later byte adds 7 bits, e.g. 9F 02 gives tag number 2, 5F 24 gives 0x24.
				tag = ((tag << 7) & 0xFFFFFF80) | (tagByteActual & MASK_TAG_NEXT_VAL);
			} while (((tagByteActual & MASK_TAG_NEXT) != 0));
		}
		return tag;
	}


	byte[] buildLenBytes(int len) {
		byte[] result;
		// Lengths 0 to 127 take one byte. Larger ones take 0x80 plus the count, then the
		// big-endian bytes, e.g. 300 gives 82 01 2C.
		if (len <= 0x7F) {
			result = new byte[1];
			result[0] = (byte) (len & 0x7F);
		} else {
			// len
			byte[] lenBytes = new byte[4];
			int actLen = len;
			int idx = 0;
			while (actLen != 0) {
				lenBytes[idx] = (byte) (actLen & 0xFF);
				// The mask keeps the shift unsigned, so a negative len still ends after four
				// steps.
				actLen = (actLen >> 8) & 0x00FFFFFF;
				idx++;
			}
			// first byte
			result = new byte[idx + 1];
			result[0] = (byte) (idx & 0x7F);
			result[0] |= 0x80;
			for (int i = 0; i < idx; i++) {
				// add len bytes
				result[i + 1] = lenBytes[idx - i - 1];
			}
		}
		return result;
	}

	byte[] buildTagBytes(byte cla, int tag) {
		byte[] result;

		byte tagFirstByte = 0;
		// class bits
		tagFirstByte |= ((cla << 6) & MASK_TAG_CLA_BITS);
		// constructed / primitive
		if (isConstructed()) {
			tagFirstByte |= MASK_TAG_TYPE_CONSTRUCTED;
		}
		// tag number
		if (tag < 0x1F) {
			result = new byte[1];
			tagFirstByte |= (tag & MASK_TAG_NUMBER);
			result[0] = tagFirstByte;
		} else {
			tagFirstByte |= MASK_TAG_NUMBER;

			byte[] tagBytes = new byte[5];
			int actTagNum = tag;
			int idx = 0;
			while (actTagNum != 0) {
				tagBytes[idx] = (byte) (actTagNum & MASK_TAG_NEXT_VAL);
				actTagNum = (actTagNum >> 7) & 0x01FFFFFF;
				idx++;
			}
			result = new byte[idx + 1];
			result[0] = tagFirstByte;
			for (int i = 0; i < idx; i++) {
				result[i + 1] = (byte) tagBytes[idx - i - 1];
				if (i < idx - 1) {
					result[i + 1] |= MASK_TAG_NEXT;
				}
			}
		}

		return result;
	}

	/**
	 * Indicates {@link Object#equals(Object)} of this Object.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		TlvObject that = (TlvObject) o;

		// Equality compares the cached serialization, so two objects with the same content can
		// differ if only one has been serialized.
		if (!Arrays.equals(cacheSerialization, that.cacheSerialization)) return false;
		if (!Arrays.equals(tagBytes, that.tagBytes)) return false;

		return true;
	}

	/**
	 * The encoded class - only available as a numeric (0-3)
	 *
	 * @return The class as byte: 0-3
	 */
	public byte getCla() {
		// The class is the top two bits of the first tag byte, e.g. 0x9F gives 2
		// (context-specific).
		return (byte) ((tagBytes[0] & MASK_TAG_CLA_BITS) >> 6 & 0x03);
	}

	/**
	 * The length of the value.
	 *
	 * @return The length as int: 0-.
	 */
	protected abstract int getLen();

	/**
	 * The parsed tag from which the tag bytes originate.
	 *
	 * @return The tag for this data object as int: 0-.
	 */
	public int getTag() {
		// Rebuilds the number from the stored tag bytes on each call and does not cache it.
		ByteBuffer buffer = ByteBuffer.wrap(tagBytes);
		byte tagBytesFirst = buffer.get();
		return parseTagNumber(tagBytesFirst, buffer);
	}

	/**
	 * The bytes from which the tag is parsed.
	 *
	 * @return The byte array representing the tag: 0-.
	 */
	public byte[] getTagBytes() {
		// Returns the internal array, so a change by the caller alters this object's tag.
		return tagBytes;
	}

	/**
	 * True if this object has cached serialization result
	 *
	 * @return True if this object has cached serialization result
	 */
	public boolean hasCachedSerialization() {
		return cacheSerialization != null;
	}

	/**
	 * Whether this object has the given tag. Only works if the comparison parameter is the full tag.
	 *
	 * @param compare A respective tag byte array.
	 * @return True if the tag of this object is the same as the compare parameter
	 */
	public boolean hasThisTag(byte[] compare) {
		if (compare == null) {
			throw new IllegalArgumentException("'compare' must not be null.");
		}
		return Arrays.equals(getTagBytes(), compare);
	}

	/**
	 * Returns {@link Object#hashCode()} for this Object.
	 */
	@Override
	public int hashCode() {
		int result = tagBytes != null ? Arrays.hashCode(tagBytes) : 0;
		result = 31 * result + (cacheSerialization != null ? Arrays.hashCode(cacheSerialization) : 0);
		return result;
	}

	/**
	 * Indicates whether this object is constructed.
	 *
	 * @return <code>true</code> if this is a {@link ConstructedTlv}.
	 */
	public boolean isConstructed() {
		return this instanceof ConstructedTlv;
	}

	/**
	 * Indicates whether this object is primitive.
	 *
	 * @return <code>true</code> if this is a {@link PrimitiveTlv}.
	 */
	public boolean isPrimitive() {
		return this instanceof PrimitiveTlv;
	}

	/**
	 * Returns the serialized Object.
	 *
	 * @return The raw byte array representing an ASN.1 segment.
	 */
	public abstract byte[] serialize();

	/**
	 * The human-readable representation of this class, mainly for debugging.
	 *
	 * @return The string representation of the object.
	 */
	@Override
	public String toString() {
		return "TlvObject{" +
				"tagBytes=" + ByteHelper.toHexString(getTagBytes()) +
				", cacheSerialization=" + ByteHelper.toHexString(cacheSerialization) +
				'}';
	}
}
