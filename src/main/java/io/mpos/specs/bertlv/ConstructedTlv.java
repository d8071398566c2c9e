package io.mpos.specs.bertlv;

import io.mpos.specs.helper.ByteHelper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;

public class ConstructedTlv extends TlvObject {

    protected ArrayList<TlvObject> items = new ArrayList<>();

    /**
     * Deserialize a ConstructedTlv and its nested items from the given buffer.
     */
    static TlvObject deserialize(byte[] tagBytedConstructed, int lenTagged, ByteBuffer buf) {
        final ConstructedTlv retObj = new ConstructedTlv(tagBytedConstructed);

        final int startPos = buf.position();
        TlvObject tmpTLV;
        // Items are read until the declared length from the start position has been consumed; a
        // nested item can read past that end, and the loop then stops.
        while (buf.position() < (startPos + lenTagged)) { // iterate through all data. This is a base iteration
            final int itemPos = buf.position();
            tmpTLV = TlvObject.deserialize(buf);
            // A null item is skipped only if the buffer moved forward; if it did not move, the
            // loop would never end, so it breaks.
            if (tmpTLV == null) {
                if (buf.position() <= itemPos) {
                    break;
                }
                continue;
            } else {
                retObj.addItem(tmpTLV);
            }
        }

        return retObj;
    }

    /**
     * Build a ConstructedTlv from a class byte and a tag number. Tags are encoded into this datatype and cannot be altered afterwards.
     *
     * @param CLA the encoded class must be 0 <= CLA <= 3.
     * @param tagNumber number of the tag.
     */
    public ConstructedTlv(byte CLA, int tagNumber) {
        // Only the upper bound is checked; a negative CLA byte passes this test.
        if (CLA > 3) {
            throw new IllegalArgumentException("CLA must be 0x00, 0x01, 0x02 or 0x03.");
        }
        this.tagBytes = super.buildTagBytes(CLA, tagNumber);
    }

    /**
     * Build a ConstructedTlv from given tag's bytes. Here you can use multiple bytes. This is raw array. Use wisely and use buildTagBytes method.
     * After using this make sure the tagBytes are encoded correctly.
     *
     * @param tagBytes the tag of the object as array of bytes
     */
    public ConstructedTlv(byte[] tagBytes) {
        if (tagBytes == null) {
            throw new IllegalArgumentException("The tagBytes must not be null.");
        }
        if (tagBytes.length < 1) {
            throw new IllegalArgumentException("The tagBytes must have length >= 1.");
        }
        this.tagBytes = tagBytes;
    }

    /**
     * Add item to this constructed Object.
     *
     * @param item item to add.
     */
    public void addItem(TlvObject item) {
        // Each mutator drops the cached serialization so the next serialize() rebuilds it;
        // changing the list returned by getItems() directly skips this.
        this.cacheSerialization = null;
        this.items.add(item);
    }

    /**
     * Add a collection of items to this constructed Object.
     *
     * @param mItems a collection of items.
     */
    public void addItems(Collection<TlvObject> mItems) {
        this.cacheSerialization = null;
        this.items.addAll(mItems);
    }

    /**
     * Add an array of items to this constructed Object.
     *
     * @param mItems the items to add.
     */
    public void addItems(TlvObject... mItems) {
        this.cacheSerialization = null;
        for (TlvObject mItem : mItems)
            this.items.add(mItem);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ConstructedTlv tlvs = (ConstructedTlv) o;

        // Items are compared in list order, so the same children in another order are not equal.
        return !(items != null ? !items.equals(tlvs.items) : tlvs.items != null);

    }

    @Deprecated
    /**
     * Returns a shallow copy of the items list.
     */
    public ArrayList<TlvObject> getFlatCopyOfItems() {
        return (ArrayList<TlvObject>) this.items.clone();
    }

    public ArrayList<TlvObject> getItems() {
        return this.items;
    }

    @Override
    protected int getLen() {
        // Each child is fully serialized to measure it, so this length is the sum of the
        // children's encoded sizes, not a count of items.
        int ret = 0;
        for (TlvObject tmp : this.items)
            ret += tmp.serialize().length;
        return ret;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (items != null ? items.hashCode() : 0);
        return result;
    }

    @Override
    public byte[] serialize() {
        // The cache is cleared only by the add methods, so changes made inside a child after this
        // call do not show here.
        if (this.cacheSerialization != null) {
            return this.cacheSerialization;
        }
        ByteBuffer tmpBuffer = ByteBuffer.allocate(this.getLen());
        for (TlvObject tmp : this.items)
            tmpBuffer.put(tmp.serialize());

        byte[] tmpLens = tmpBuffer.array();
        // The length field covers only the children's bytes, not this tag or the length bytes
        // themselves.
        byte[] lenBytes = super.buildLenBytes(tmpLens.length);

        ByteBuffer retBuffer = ByteBuffer.allocate(this.tagBytes.length + lenBytes.length + tmpLens.length);
        retBuffer.put(this.tagBytes);
        retBuffer.put(lenBytes);
        retBuffer.put(tmpLens);

        this.cacheSerialization = retBuffer.array();
        return this.cacheSerialization;
    }

    @Override
    public String toString() {
        String itemsDescription = "none";

        if (items != null && items.size() > 0) {
            StringBuilder stringBuilder = new StringBuilder();

            for (TlvObject item : items) {
                stringBuilder.append(item.toString()).append(", ");
            }

            itemsDescription = stringBuilder.toString();
        }

        return "ConstructedTlv{" +
                "tagBytes=" + ByteHelper.toHexString(getTagBytes()) +
                ", cacheSerialization=" + ByteHelper.toHexString(cacheSerialization) +
                ", items=[" + itemsDescription +
                "\n]" +
                '}';
    }
}
