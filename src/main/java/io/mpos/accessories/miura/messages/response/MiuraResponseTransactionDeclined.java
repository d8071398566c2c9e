/*
 * Validates a transaction-declined reply and keeps the child items of its declined template node
 * for later access.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.accessories.miura.tlv.TransactionDeclinedTemplateTlv;
import io.mpos.specs.bertlv.ConstructedTlv;

import java.util.ArrayList;

public class MiuraResponseTransactionDeclined extends MiuraResponse {

    private ArrayList items = null;
    
    private MiuraResponseTransactionDeclined(MiuraResponse response) throws MiuraResponseException {
        super(response);
        validate();
        
        // If the template is found as anything other than a constructed node, this cast throws
        // ClassCastException.
        ConstructedTlv node = (ConstructedTlv)findTlv(TransactionDeclinedTemplateTlv.tag);
        items = node.getItems();        
    }

    public static MiuraResponseTransactionDeclined wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseTransactionDeclined(response);
    }

    @Override
    protected final byte[][] getExpectedTags() {
        return new byte[][] {
            TransactionDeclinedTemplateTlv.tag
        };
    }
    
    /**
     * Returns the stored list object itself rather than a copy.
     */
    public final ArrayList getItems3() {
    	return items;
    }    
}
