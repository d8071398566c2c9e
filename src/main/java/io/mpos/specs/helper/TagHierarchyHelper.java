/*
 * Checks TLV trees against expected tag lists. The private recursive check pairs a tree's nodes,
 * visited depth-first with each parent before its children, with successive entries of a flat tag
 * array. templateHasAtLeast looks only at the direct children of one constructed object.
 * doesMatch, a plain byte comparison of tags, is the test both use.
 */
package io.mpos.specs.helper;

import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TlvObject;

import java.util.Arrays;

public class TagHierarchyHelper {

    /**
     * Thrown only to unwind the recursion at the first mismatch; isConform turns it into false.
     */
    private static class DoesNotMatchException extends Exception {}

    /**
     * Returns how many nodes the subtree used, so the caller knows the index where the next
     * sibling starts. With hierarchy {A, B, C} and A holding primitives B and C: B at index 1
     * returns 1, C then starts at index 2 and returns 1, and A returns 3. More nodes than entries,
     * or any tag out of order, throws; entries left over at the end do not.
     */
    private static int checkRecursivelyOrThrowException(int index, byte[][] tagHierarchy, TlvObject tlvObject) throws DoesNotMatchException {
        int itemCount = 1;
        if (index >= tagHierarchy.length) {
            throw new DoesNotMatchException();
        }
        if (!doesMatch(tagHierarchy[index], tlvObject)) {
            throw new DoesNotMatchException();
        } else {
            if (tlvObject instanceof PrimitiveTlv) {
                return itemCount;
            } else if (tlvObject instanceof ConstructedTlv) {
                Iterable<TlvObject> objects = ((ConstructedTlv)tlvObject).getItems();
                int counter = index+1;
                for (TlvObject obj : objects) {
                    int items = checkRecursivelyOrThrowException(counter, tagHierarchy, obj);
                    counter = counter+items;
                    itemCount = itemCount+items;
                }
                return itemCount;
            } else {
                // should not happen
                throw new IllegalStateException("Found object that is neither PrimitiveTlv nor ConstructedTlv. This should not happen.");
            }
        }
    }

    public static boolean doesMatch(byte[] tagBytes, TlvObject tlvObject) {
        return Arrays.equals(tagBytes, tlvObject.getTagBytes());
    }

    private static boolean isConform(byte[][] tagHierarchy, TlvObject tlvObject) {
        // A null or empty hierarchy counts as conforming, so no tree is rejected in that case.
        if (tagHierarchy == null || tagHierarchy.length == 0) {
            // Definition of tag hierarchy is invalid
            return true;
        }
        try {
            checkRecursivelyOrThrowException(0, tagHierarchy, tlvObject);
            return true;
        } catch (DoesNotMatchException e) {
            return false;
        }
    }

    /**
     * Only direct children are searched, so a tag nested deeper counts as missing. Each required
     * tag needs just one matching child in any position, and their order is not checked.
     */
    public static boolean templateHasAtLeast(byte[] checkTemplate, byte[][] hierarchy, TlvObject tlvObject) {
        boolean containsRequiredTags = false;
        int indexToStartWith = 0;
        // required tags from the hierarchy must be embedded in the tlvObject
        if (checkTemplate == null) {
            throw new IllegalArgumentException("The templateBytes array must not be null");
        }
        if (hierarchy == null) {
            throw new IllegalArgumentException("The requiredTags array must not be null");
        }
        if (tlvObject == null) {
            throw new IllegalArgumentException("The TLV object must not be null. Most likely, you tried to wrap a response that does not have any TLV with a class that requires at least one.");
        }
        if (!(tlvObject instanceof ConstructedTlv)) {
            throw new IllegalArgumentException("The TLV object must be a sub class of ConstructedTlv");
        }
        ConstructedTlv constructedTlv = (ConstructedTlv) tlvObject;
        if (hierarchy.length > 0) {
            // When the list begins with the template's own tag, that entry names the parent rather
            // than a child and is skipped: with checkTemplate 77 and hierarchy {77, 9F27}, only
            // 9F27 is looked for. The object's own tag is not compared with checkTemplate.
            if (Arrays.equals(hierarchy[0], checkTemplate)) {
                // both last template and required templates match
                indexToStartWith = 1;
            }
        }
        // found template/tag as required. Check for further hierarchy
        for (int i = indexToStartWith; i < hierarchy.length; i++) {
            boolean contains = false;
            for (TlvObject object : constructedTlv.getItems()) {
                if (doesMatch(hierarchy[i], object)) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                // containsRequiredTags keeps its initial false here, so the first missing tag
                // gives false; an empty list skips the loop and gives true.
                return containsRequiredTags;
            }
        }
        return true;
    }
}
