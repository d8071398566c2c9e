/*
 * Re-types a parsed response whose root must carry the online authorisation template tag, and
 * keeps the template's child items. wrap runs validate first, so only a solicited response with
 * that root tag gets as far as reading children.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.accessories.miura.tags.OnlineAuthorisationTemplateTlv;
import io.mpos.specs.bertlv.ConstructedTlv;

import java.util.ArrayList;

public class MiuraResponseTransactionOnlineAuthorisation extends MiuraResponse {

    private ArrayList items = null;

    private MiuraResponseTransactionOnlineAuthorisation(final MiuraResponse response)
            throws MiuraResponseException {
        super(response);
        this.validate();
        // findTlv returns the root, which validate has just matched to this tag, and its child
        // list is kept for getItems4.
        this.items = ((ConstructedTlv) this.findTlv(OnlineAuthorisationTemplateTlv.tag)).getItems();
    }

    public static MiuraResponseTransactionOnlineAuthorisation wrap(final MiuraResponse response)
            throws MiuraResponseException {
        return new MiuraResponseTransactionOnlineAuthorisation(response);
    }

    @Override
    protected final byte[][] getExpectedTags() {
        return new byte[][]{
                OnlineAuthorisationTemplateTlv.tag
        };
    }

    public final ArrayList getItems4() {
        return this.items;
    }
}
