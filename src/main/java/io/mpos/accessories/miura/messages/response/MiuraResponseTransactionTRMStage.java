/*
 * Re-types a parsed response whose root must carry the TRM stage template tag, and keeps that
 * template's child items. The constructor validates first, so a mismatched or unsolicited response
 * fails before any children are read.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.accessories.miura.tags.TrmStageTemplateTlv;
import io.mpos.specs.bertlv.ConstructedTlv;

import java.util.ArrayList;

public class MiuraResponseTransactionTRMStage extends MiuraResponse {

    private ArrayList items = null;

    private MiuraResponseTransactionTRMStage(final MiuraResponse response)
            throws MiuraResponseException {
        super(response);
        this.validate();
        // The first depth-first match is the root, already checked by validate; its children are
        // exposed through getItems5.
        this.items = ((ConstructedTlv) this.findTlv(TrmStageTemplateTlv.tag)).getItems();
    }

    public static MiuraResponseTransactionTRMStage wrap(final MiuraResponse response)
            throws MiuraResponseException {
        return new MiuraResponseTransactionTRMStage(response);
    }

    @Override
    protected final byte[][] getExpectedTags() {
        return new byte[][]{
                TrmStageTemplateTlv.tag
        };
    }

    public final ArrayList getItems5() {
        return this.items;
    }
}
