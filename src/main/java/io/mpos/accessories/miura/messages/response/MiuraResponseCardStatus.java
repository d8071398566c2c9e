/*
 * Wraps a base response, validates it and then reads the card status tag, so wrap() fails if that
 * tag cannot be read.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.accessories.miura.tlv.CardStatusTags;
import io.mpos.accessories.miura.tlv.ResponseTemplateTlv;

public class MiuraResponseCardStatus extends MiuraResponse {

    private MiuraResponseCardStatus(MiuraResponse response) throws MiuraResponseException {
        super(response);
        validate();

        // Any MiuraResponseException from the lookup or the conversion propagates out of wrap().
        CardStatusTags t = CardStatusTags.fromPrimitive(getPrimitive(CardStatusTags.tag));
        t.getValue();
        t.getValue();
    }

    public static MiuraResponseCardStatus wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseCardStatus(response);
    }

    @Override
    protected final byte[][] getExpectedTags() {
        return new byte[][] {
        	ResponseTemplateTlv.tag,
            CardStatusTags.tag
        };
    }

}
