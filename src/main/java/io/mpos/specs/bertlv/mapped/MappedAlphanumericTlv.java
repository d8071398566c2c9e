package io.mpos.specs.bertlv.mapped;

/**
 * Base of the primitive tags whose value is of data type ALPHANUMERIC.
 */
public abstract class MappedAlphanumericTlv extends AbstractMappedPrimitiveTlv {

    protected MappedAlphanumericTlv(byte[] tag, byte[] value) {
        super(tag, value);
        // Assigned after super returns, so this type is what subclasses start with.
        this.dataType = DATA_TYPE_ALPHANUMERIC;
    }
}
