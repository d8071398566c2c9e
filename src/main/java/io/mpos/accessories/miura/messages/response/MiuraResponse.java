/*
 * Wraps an APDU response taken from an ISO block frame as a tagged message. parseMagic splits the
 * frame's information field into status word and data, sets the unsolicited flag from the frame's
 * PCB, and decodes the data into a TLV tree. Subclasses re-type a parsed instance through the
 * protected copy constructor, call validate, and then read values with getPrimitive, findTlv or
 * findAll. validate is steered by two overridable hooks, expectsUnsolicited and getExpectedTags.
 * Every tag lookup walks the tree depth-first from the root tlv field.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.TagHierarchyHelper;
import io.mpos.specs.iso7816.ApduResponse;
import io.mpos.specs.iso7816.IsoBlockFrame;

import java.util.ArrayList;
import java.util.Iterator;

public class MiuraResponse extends ApduResponse {

    /**
     * Root of the decoded data. It stays null when there are no data bytes, or when the lenient
     * parser caught a decode error.
     */
    TlvObject tlv = null;
    private boolean unsolicited;

    private MiuraResponse(byte sw1, byte sw2, byte[] data) {
        super(sw1, sw2, data);
    }

    /**
     * Copies the status word, data, unsolicited flag and TLV tree reference so a subclass can
     * re-type an already parsed response without decoding it again.
     */
    protected MiuraResponse(final MiuraResponse response) {
        super(response.getSw1(), response.getSw2(), response.getData());
        this.tlv = response.tlv;
        this.unsolicited = response.unsolicited;
    }

    // Depth-first search for the first TLV matching the tag, or null if none matches
    private TlvObject searchTlv(final byte[] tagBytes, TlvObject object) throws MiuraResponseException {
        // A null tree raises MiuraResponseException instead of returning null, so tag lookups on a
        // response without data fail with the checked exception.
        if (object == null) {
            throw new MiuraResponseException(this, "The TLV object must not be null");
        }
        if (tagBytes == null) {
            throw new MiuraResponseException(this, "The tagBytes array must not be null");
        }
        // A matching node is returned as it is. Otherwise only constructed nodes are descended,
        // and the first non-null child result wins, so a nested match inside an earlier child
        // beats a later sibling.
        if (!TagHierarchyHelper.doesMatch(tagBytes, object)) {
            TlvObject parent = object;
            object = null;
            if (parent instanceof ConstructedTlv) {
                Iterator<TlvObject> iterator = ((ConstructedTlv) parent).getItems()
                        .iterator();

                while (true) {
                    if (!iterator.hasNext()) {
                        break;
                    }

                    TlvObject item = this.searchTlv(tagBytes, iterator.next());

                    if (item != null) {
                        object = item;
                        break;
                    }
                }
            }
        }

        return object;
    }

    /**
     * Unlike searchTlv, this keeps going after a match. It adds every matching node in pre-order,
     * and a matching constructed node is both added and descended into.
     */
    private void collectTlvs(final byte[] tagBytes, final TlvObject object,
                             final ArrayList list) {
        if (TagHierarchyHelper.doesMatch(tagBytes, object)) {
            list.add(object);
        }
        if (object instanceof ConstructedTlv) {
            Iterator<TlvObject> iterator = ((ConstructedTlv) object).getItems()
                    .iterator();

            while (iterator.hasNext()) {
                this.collectTlvs(tagBytes, iterator.next(), list);
            }
        }
    }

    public static MiuraResponse parseMagic(final IsoBlockFrame block) {
        ApduResponse response = ApduResponse.deserialize(block.getInf());
        MiuraResponse miuraResponse = new MiuraResponse(response.getSw1(), response.getSw2(), response.getData());

        // Bit 0x40 of the PCB marks an unsolicited message; for example, PCB 0x40 gives true and
        // 0x00 gives false.
        miuraResponse.unsolicited = (block.getPcb()
                & 0x40) == 64;

        // Absent or empty data leaves tlv null; any exception from decoding reaches the caller,
        // unlike in parseMagicIgnoreParseErrors.
        if (miuraResponse.getData() != null && miuraResponse.getData().length > 0) {
            miuraResponse.tlv = TlvObject.deserialize(miuraResponse.getData());
        }

        return miuraResponse;
    }

    /**
     * Same steps as parseMagic, but the three listed runtime exceptions from TLV decoding are
     * swallowed. The status word and unsolicited flag are still set, and tlv is left null.
     */
    public static MiuraResponse parseMagicIgnoreParseErrors(final IsoBlockFrame block) {
        ApduResponse response = ApduResponse.deserialize(block.getInf());
        MiuraResponse miuraResponse = new MiuraResponse(response.getSw1(), response.getSw2(), response.getData());

        miuraResponse.unsolicited = ((block.getPcb() & 64) == 64);

        try {
            if (miuraResponse.getData() != null && miuraResponse.getData().length > 0) {
                miuraResponse.tlv = TlvObject.deserialize(miuraResponse.getData());
            }
        } catch (IllegalArgumentException e1) {
        } catch (ArrayIndexOutOfBoundsException e1) {
        } catch (IllegalStateException e1) {
        }

        return miuraResponse;
    }

    /**
     * Turns both a missing tag and a constructed match into MiuraResponseException naming the tag
     * in hex, so callers get either a PrimitiveTlv or the checked exception.
     */
    final PrimitiveTlv findPrimitive(TlvObject object, final byte[] tagBytes)
            throws MiuraResponseException {
        TlvObject item = this.searchTlv(tagBytes, object);

        if (item == null) {
            throw new MiuraResponseException(this,
                    "Could not find the expected tag="
                            + ByteHelper.toHexString(tagBytes));
        }
        if (!(item instanceof PrimitiveTlv)) {
            throw new MiuraResponseException(this,
                    "The tag if found was not primitive="
                            + ByteHelper.toHexString(tagBytes));

        }
        return (PrimitiveTlv) item;
    }

    /**
     * Searches from the root and accepts a primitive or constructed node.
     */
    final TlvObject findTlv(final byte[] tagBytes) throws MiuraResponseException {
        TlvObject item = this.searchTlv(tagBytes, this.tlv);

        if (item == null) {
            throw new MiuraResponseException(this,
                    "Could not find the expected tag "
                            + ByteHelper.toHexString(tagBytes));
        }
        return item;
    }

    /**
     * Default hook: responses must be solicited; validate rejects them otherwise. Unsolicited
     * message subclasses override this to return true.
     */
    protected boolean expectsUnsolicited() {
        return false;
    }

    protected final PrimitiveTlv getPrimitive(final byte[] tagBytes)
            throws MiuraResponseException {
        return this.findPrimitive(this.tlv, tagBytes);
    }

    /**
     * Null makes validate skip all tag checks. With one tag, only the root is compared. With two
     * or more, the first is the parent template and the whole array goes to templateHasAtLeast.
     */
    protected byte[][] getExpectedTags() {
        return null;
    }

    /**
     * Raw list of every matching TlvObject in pre-order; it is empty when nothing matches.
     */
    final ArrayList findAll(final byte[] tagBytes) {
        ArrayList list = new ArrayList();

        this.collectTlvs(tagBytes, this.tlv, list);
        return list;
    }

    /**
     * Subclass constructors call this before reading any tags. The flag is checked in both
     * directions, so a mismatch either way is rejected before the tag checks run.
     */
    protected final void validate() throws MiuraResponseException {
        if ((this.unsolicited) && (!this.expectsUnsolicited())) {
            throw new MiuraResponseException(this,
                    "The response is unsolicited but shouldn't be");
        }
        if ((!this.unsolicited) && (this.expectsUnsolicited())) {
            throw new MiuraResponseException(this,
                    "The response is not unsolicited but should be");
        }
        byte[][] expectedTags = this.getExpectedTags();

        if (expectedTags != null) {
            if (expectedTags.length == 1) {
                // Only the root node's tag is compared here; its children are not inspected.
                if (!TagHierarchyHelper.doesMatch(expectedTags[0], this.tlv)) {
                    throw new MiuraResponseException(this,
                            "Could not match expected tag bytes ("
                                    + ByteHelper.toHexString(expectedTags[0])
                                    + ")" + " with received tag: "
                                    + ByteHelper.toHexString(this.tlv.getTagBytes()));
                }
            } else if (expectedTags.length > 1) {
                byte[] parentTag = expectedTags[0];

                try {
                    // The parent tag is also passed again as the first element of the full array.
                    // An IllegalArgumentException from the helper is rethrown as
                    // MiuraResponseException so callers see one checked failure type.
                    if (!TagHierarchyHelper.templateHasAtLeast(parentTag, expectedTags, this.tlv)) {
                        throw new MiuraResponseException(this,
                                "Could not match hierarchy for template!");
                    }
                } catch (IllegalArgumentException ex) {
                    throw new MiuraResponseException(this,
                            ex.getLocalizedMessage());
                }
            }
        }
    }

    public final TlvObject getTlv() {
        return this.tlv;
    }

    public final boolean isUnsolicited() {
        return this.unsolicited;
    }

    @Override
    public String toString() {
        // Prints the two status bytes as one hex string, followed by the flag and the tree.
        return "MiuraResponse{" +
                "statusWord=" + ByteHelper.toHexString(new byte[]{getSw1(), getSw2()}) +
                ", isUnsolicited=" + unsolicited +
                ", tlv=" + tlv +
                '}';
    }
}
