package io.mpos.specs.bertlv.mapped;

/**
 * Base of the primitive tags whose value is of data type ALPHANUMERIC_SPECIAL.
 */
public abstract class MappedAlphanumericSpecialTlv extends AbstractMappedPrimitiveTlv {

    protected MappedAlphanumericSpecialTlv(byte[] tag, byte[] value) {
        super(tag, value);
        // Assigned after super returns, so this type replaces whatever the base constructor left.
        this.dataType = DATA_TYPE_ALPHANUMERIC_SPECIAL;
    }
}
