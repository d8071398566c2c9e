package io.mpos.accessories.miura.tags;

import io.mpos.specs.helper.ByteHelper;

/**
 * Tag of the template the reader sends at the terminal risk management stage.
 */
public final class TrmStageTemplateTlv {

    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xE7);

    /**
     * Private constructor: the class only holds the tag, never instances.
     */
    private TrmStageTemplateTlv() {
    }
}
