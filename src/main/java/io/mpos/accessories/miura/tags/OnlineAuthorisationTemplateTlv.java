package io.mpos.accessories.miura.tags;

import io.mpos.specs.helper.ByteHelper;

/**
 * Tag of the template the reader sends when a transaction needs online authorisation.
 */
public final class OnlineAuthorisationTemplateTlv {

    /**
     * Built once from 0xE4, and every caller shares this one array.
     */
    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xE4);

    private OnlineAuthorisationTemplateTlv() {
    }
}
