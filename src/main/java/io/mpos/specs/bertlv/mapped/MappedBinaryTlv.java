package io.mpos.specs.bertlv.mapped;

/**
 * Base of the primitive tags whose value is of data type BINARY.
 */
public abstract class MappedBinaryTlv extends AbstractMappedPrimitiveTlv {

    protected MappedBinaryTlv(byte[] tag, byte[] value) {
        super(tag, value);
        // Assigned after super returns; a subclass may still replace it afterwards.
        this.dataType = DATA_TYPE_BINARY;
    }
}
