/*
 * Accepts a secure PAN reply only when the SW code is 16. Codes 65 and 224 throw with their own
 * messages, and every other code throws "Unknown error". So every constructed instance has passed
 * validate() and carried all three data tags.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.accessories.miura.tlv.ResponseTemplateTlv;
import io.mpos.accessories.miura.tlv.SredDataTlv;
import io.mpos.accessories.miura.tlv.SredKeySerialNumberTlv;
import io.mpos.accessories.miura.tlv.TagNumericValue;

public class MiuraResponseGetSecurePAN extends MiuraResponse {

	private MiuraResponseGetSecurePAN(MiuraResponse response) throws MiuraResponseException {
        super(response);        

        if (response.getSWCode() == 16) {
        	validate();

            // Each tag lookup and conversion throws on failure, so a code-16 reply that lacks the
            // SRED data, key serial number or numeric value tag still makes wrap() fail.
            SredDataTlv sredData = SredDataTlv.fromPrimitive(getPrimitive(SredDataTlv.tag));
            SredKeySerialNumberTlv sredSerial = SredKeySerialNumberTlv.fromPrimitive(getPrimitive(SredKeySerialNumberTlv.tag));
            sredData.getValueAsString();
            sredSerial.getValueAsString();

            TagNumericValue pan = TagNumericValue.fromPrimitive(getPrimitive(TagNumericValue.tag));
    		pan.getValueAsString();
        } 
        else
        if (response.getSWCode() == 65) {
        	throw new MiuraResponseException(this, "The operation was aborted/cancelled by the user");
        } else
        if (response.getSWCode() == 224) {
        	throw new MiuraResponseException(this, "SRED is not initialized");
        }
        else {
        	throw new MiuraResponseException(this, "Unknown error");
        }
    }

    public static MiuraResponseGetSecurePAN wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseGetSecurePAN(response);
    }

    @Override
    protected final byte[][] getExpectedTags() {
        // Lists the three tags the constructor reads, alongside the response template tag.
        return new byte[][] {
            ResponseTemplateTlv.tag,
            SredDataTlv.tag,
            SredKeySerialNumberTlv.tag,
            TagNumericValue.tag
        };
    }

}
