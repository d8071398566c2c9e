package io.mpos.specs.bertlv.mapped;

import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Base of the named constructed tags (templates); the items and their encoding are those of
 * {@link ConstructedTlv}.
 */
public abstract class AbstractMappedConstructedTlv extends ConstructedTlv {

    protected AbstractMappedConstructedTlv(byte[] tag) {
        super(tag);
    }

    /**
     * cla is narrowed to a byte, so only its low eight bits count, e.g. 0x1E0 becomes 0xE0.
     */
    protected AbstractMappedConstructedTlv(int cla, int tag) {
        super((byte) cla, tag);
    }

    /**
     * Printed by toString ahead of the tag and items.
     */
    public abstract String getDescription();

    @Override
    public String toString() {
        return "AbstractMappedConstructedTlv{" +
                getDescription() +
                ", tagBytes=" + ByteHelper.toHexString(getTagBytes()) +
                ", items=" + getItems() +
                '}';
    }
}
