/*
 * Static helpers over BER-TLV objects: parsing bytes into a flat list of top-level TlvObjects,
 * searching nested ConstructedTlv trees for a tag through TagHierarchyHelper.doesMatch, and
 * serializing, filtering by class, extending and printing arrays. The searches walk depth-first in
 * item order and return the first match, so a tag that occurs several times yields only its
 * earliest occurrence. No state is kept between calls.
 */
package io.mpos.specs.bertlv;

import io.mpos.specs.helper.TagHierarchyHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class TLVHelper {

    /**
     * Deserializes an array of TlvObjects from the given byte array, without inner nesting.
     *
     * Creates a ByteBuffer wrapper around the given byte[] array and passes it to the tags deserialization methods.
     * Stops at the first object that cannot be deserialized.
     *
     * @param rawInputStream the data to deserialize.
     * @return a TlvObject array.
     */
    public static TlvObject[] deserializeFlatTlvObjects(byte[] rawInputStream) {
        // A null input gives null, while any non-null input gives an array, possibly empty.
        if (rawInputStream == null) {
            return null;
        }

        List<TlvObject> tlvObjects = new LinkedList<>();
        ByteBuffer buffer = ByteBuffer.wrap(rawInputStream);

        TlvObject tlvObject;
        // Each pass reads one top-level object, and nested items stay inside their ConstructedTlv.
        // The loop stops at the first null, keeping what was read before it, or once the buffer is
        // drained, so trailing bytes that fail to parse are dropped without error.
        while (true) {
            tlvObject = TlvObject.deserialize(buffer);
            if (tlvObject == null) {
                break;
            }
            tlvObjects.add(tlvObject);
            if (buffer.remaining() <= 0) {
                break;
            }
        }

        return tlvObjects.toArray(new TlvObject[0]);
    }

    /**
     * Finds first tag matching byte[] in nested tlvObject[]
     */
    private static TlvObject findFirstInternal(byte[] searchedTag, TlvObject tlvObjectToSearch) {
        if (tlvObjectToSearch == null || searchedTag == null) {
            return null;
        }

        // A node whose own tag matches is returned before its children are examined, so a matching
        // constructed node hides any match inside it.
        if (TagHierarchyHelper.doesMatch(searchedTag, tlvObjectToSearch)) {
            return tlvObjectToSearch;
        }

        // Only constructed nodes have children. Items are searched in order, depth-first, and the
        // first non-null hit ends the search.
        if (tlvObjectToSearch instanceof ConstructedTlv) {
            for (TlvObject mTlvObject : ((ConstructedTlv) tlvObjectToSearch).getItems()) {
                TlvObject temp = findFirstInternal(searchedTag, mTlvObject);
                if (temp != null) {
                    return temp;
                }
            }
            return null;
        }

        return null;
    }

    public static TlvObject findFirstItemInArray(byte[] searchedTag, TlvObject[] tlvObjects) {
        if (tlvObjects != null) {
            for (TlvObject tlvObject : tlvObjects) {
                // Each top-level object is checked itself before it is descended into, and objects
                // that are neither primitive nor constructed are skipped. Unlike
                // findFirstPrimitiveItemInArray, the result may be a constructed object.
                if (TagHierarchyHelper.doesMatch(searchedTag, tlvObject)) {
                    return tlvObject;
                } else if (!tlvObject.isPrimitive()) {
                    if (tlvObject.isConstructed()) {
                        TlvObject child = TLVHelper.findFirstInternal(searchedTag, tlvObject);
                        if (child != null) {
                            return child;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Finds the first PrimitiveTlv object found in the given array matching the searched tag.
     * This method recurses/looks also into ConstructedTlv objects within the array, unless the searched tag matches the ConstructedTlv.
     */
    public static PrimitiveTlv findFirstPrimitiveItemInArray(byte[] searchedTag, ArrayList<TlvObject> tlvObjects) {
        // A null list throws here, because toArray runs before the array overload's null check.
        return TLVHelper.findFirstPrimitiveItemInArray(searchedTag, tlvObjects.toArray(new TlvObject[tlvObjects.size()]));
    }

    /**
     * Finds the first PrimitiveTlv object found in the given array matching the searched tag.
     * This method recurses/looks also into ConstructedTlv objects within the array, unless the searched tag matches the ConstructedTlv.
     */
    public static PrimitiveTlv findFirstPrimitiveItemInArray(byte[] searchedTag, TlvObject[] tlvObjects) {
        if (tlvObjects == null) {
            return null;
        }

        for (TlvObject tlvObject : tlvObjects) {
            if (tlvObject.isPrimitive()) {
                if (TagHierarchyHelper.doesMatch(searchedTag, tlvObject)) {
                    return (PrimitiveTlv) tlvObject;
                }
            }
            else if (tlvObject.isConstructed()) {
                // If a top-level constructed object itself carries the searched tag, the whole
                // search ends with null, even when a later array element would match.
                if (TagHierarchyHelper.doesMatch(searchedTag, tlvObject)) {
                    return null;
                }
                // findFirstInternal stops at the first matching node. If that node is constructed
                // it is discarded, and the loop moves to the next array element instead of
                // searching deeper inside this one.
                TlvObject temp = TLVHelper.findFirstInternal(searchedTag, tlvObject);
                if (temp != null && temp.isPrimitive()) {
                    return (PrimitiveTlv) temp;
                }
            }
        }

        return null;
    }

    public static TlvObject[] getExtendedWithTlvObject(TlvObject[] currentObjects, TlvObject newObjectToAppend) {
        // Copies into a new array one element longer and leaves the input untouched. For example,
        // 3 objects give a 4-element array with the new object at index 3. A null currentObjects
        // throws.
        TlvObject[] ret = new TlvObject[currentObjects.length + 1];
        System.arraycopy(currentObjects,0,ret,0,currentObjects.length);

        ret[ret.length - 1] = newObjectToAppend;
        return ret;
    }

    public static void internalPrettyPrint(StringBuilder target, TlvObject[] mTlvObjects) {
        if (mTlvObjects == null) {
            target.append("<null>");
            return;
        }
        if (mTlvObjects.length == 0) {
            target.append("<empty>");
            return;
        }

        target.append('{');
        for (int i = 0; i < mTlvObjects.length; i++) {
            final TlvObject tmpObject = mTlvObjects[i];
            if (i > 0) {
                target.append(", ");
            }
            // Both TLV kinds print through their own toString. A null element or any other
            // TlvObject subtype adds nothing, leaving only its separator.
            if (tmpObject instanceof PrimitiveTlv) {
                target.append(tmpObject.toString());
            }
            if (tmpObject instanceof ConstructedTlv) {
                target.append(tmpObject.toString());
            }
        }
        target.append('}');

    }

    public static boolean isTlvNotNullAndContainsValue(PrimitiveTlv primitiveTlv) {
        // True only for a non-null TLV whose value has at least one byte.
        return primitiveTlv != null && primitiveTlv.getValue() != null && primitiveTlv.getValue().length != 0;
    }

    public static String prettyPrint(TlvObject[] mTlvObjects) {
        final StringBuilder stringBuilder = new StringBuilder();
        TLVHelper.internalPrettyPrint(stringBuilder, mTlvObjects);
        return stringBuilder.toString();
    }

    public static byte[] serializeFlatTlvObjects(TlvObject[] flatTlvObjects) {
        // Null input and empty input both give null, not an empty array.
        if (flatTlvObjects == null || flatTlvObjects.length == 0) {
            return null;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        for (TlvObject o : flatTlvObjects) {
            try {
                // Each object's full serialize() output, holding tag, length and value, is
                // appended in array order.
                out.write(o.serialize());
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        return out.toByteArray();
    }

    public static TlvObject[] stripAllTagsWithClass(ArrayList<TlvObject> receivedTlvs, byte CLA) {
        ArrayList<TlvObject> retObj = new ArrayList<>();

        for (TlvObject tmpTlvObject : receivedTlvs) {
            // Keeps objects whose class differs from CLA and preserves their order. Only top-level
            // objects are filtered, so items nested inside a kept ConstructedTlv are left in
            // place.
            if (tmpTlvObject.getCla() != CLA) {
                retObj.add(tmpTlvObject);
            }
        }

        return retObj.toArray(new TlvObject[retObj.size()]);
    }

    public static TlvObject[] stripAllTagsWithClass(TlvObject[] tlvObjects, byte CLA) {
        // Wraps the array in a mutable list and delegates to the list overload, so a null array
        // throws.
        ArrayList<TlvObject> tlvObjectArrayList = new ArrayList<>(Arrays.asList(tlvObjects));

        return TLVHelper.stripAllTagsWithClass(tlvObjectArrayList, CLA);
    }
}
