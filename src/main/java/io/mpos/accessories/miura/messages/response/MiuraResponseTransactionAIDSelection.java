/*
 * Pairs each application identifier in a validated reply with the application label at the same
 * position, and stores the pairs in a map.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.accessories.miura.tlv.DecisionRequiredTemplateTlv;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.emv.TagApplicationIdentifier;
import io.mpos.specs.emv.TagApplicationLabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MiuraResponseTransactionAIDSelection extends MiuraResponse {

    private final Map aidLabels = new HashMap<byte[], String>();

    private MiuraResponseTransactionAIDSelection(MiuraResponse response) throws MiuraResponseException {
        super(response);
        validate();

        ArrayList aidsIds = findAll(TagApplicationIdentifier.TAG_BYTES);
        ArrayList aidLables = findAll(TagApplicationLabel.TAG_BYTES);

        // The counts must match before pairing: 2 identifiers and 1 label throw "Number of AIDs
        // (2) does not match the number of labels (1)". Zero of both leaves the map empty.
        if (aidsIds.size() != aidLables.size()) {
            throw new MiuraResponseException(this, "Number of AIDs (" + aidsIds.size() + ") does not match the number of labels (" + aidLables.size() + ")");
        } else {
            for (int i = 0; i < aidsIds.size(); i++) {
            	
            	TagApplicationIdentifier tagAID = 
            			TagApplicationIdentifier.wrap((PrimitiveTlv)aidsIds.get(i));
            	
				TagApplicationLabel tagApl =
				TagApplicationLabel.wrap((PrimitiveTlv)aidLables.get(i));
				
                // Keys are byte arrays, which HashMap compares by identity, so a lookup needs the
                // same array object.
                aidLabels.put(tagAID.getValue(), tagApl.getValueAsString());
            }
        }
    }

    public static MiuraResponseTransactionAIDSelection wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseTransactionAIDSelection(response);
    }

    @Override
    protected final byte[][] getExpectedTags() {
        // The label tag is not listed here, even though the constructor requires as many labels as
        // identifiers.
        return new byte[][] {
        	DecisionRequiredTemplateTlv.tag,
        	TagApplicationIdentifier.TAG_BYTES
        };
    }

}
