/*
 * Validates a transaction-approved reply and keeps the child items of its approved template node
 * for later access.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.accessories.miura.tlv.TransactionApprovedTemplateTlv;
import io.mpos.specs.bertlv.ConstructedTlv;

import java.util.ArrayList;

/**
 * Approve result structure
 */
public class MiuraResponseTransactionApproved extends MiuraResponse {

    private ArrayList items = null;
    
    private MiuraResponseTransactionApproved(MiuraResponse response) throws MiuraResponseException {
        super(response);
        validate();
        
        // A template found as anything other than a constructed node makes this cast throw
        // ClassCastException.
        ConstructedTlv node = (ConstructedTlv)findTlv(TransactionApprovedTemplateTlv.tag);
        items = node.getItems();
    }

    public static MiuraResponseTransactionApproved wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseTransactionApproved(response);
    }

    @Override
    protected final byte[][] getExpectedTags() {
        return new byte[][] {
            TransactionApprovedTemplateTlv.tag
        };
    }
    
    /**
     * Returns the stored list object itself, not a copy.
     */
    public final ArrayList getItems2() {
    	return items;
    }
}
