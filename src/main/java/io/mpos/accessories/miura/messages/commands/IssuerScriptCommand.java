/*
 * Builds the command that passes the approval decision and issuer data to the reader. An approval
 * item is always included, followed by whichever of response code, both script templates and
 * issuer authentication data were supplied. All of it is wrapped in one command template and sent
 * as class 0xDE, instruction 0xD2.
 */
package io.mpos.accessories.miura.messages.commands;

import io.mpos.accessories.miura.tlv.ApprovalTlv;
import io.mpos.accessories.miura.tlv.CommandTemplateTlv;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagAuthorisationResponseCode;
import io.mpos.specs.emv.TagIssuerAuthenticationData;
import io.mpos.specs.emv.TagIssuerScriptTemplate1;
import io.mpos.specs.emv.TagIssuerScriptTemplate2;
import io.mpos.specs.iso7816.ApduCommand;

import java.util.ArrayList;
import java.util.List;

public final class IssuerScriptCommand extends AbstractCommand {

    private TagAuthorisationResponseCode responseCode;
    private TagIssuerScriptTemplate1 script1;
    private TagIssuerScriptTemplate2 script2;
    private TagIssuerAuthenticationData authenticationData;

    private boolean approved;

    public IssuerScriptCommand(boolean approved, TagAuthorisationResponseCode responseCode, TagIssuerScriptTemplate1 script1, TagIssuerScriptTemplate2 script2, TagIssuerAuthenticationData authenticationData) {
        this.approved = approved;
        this.responseCode = responseCode;
        this.script1 = script1;
        this.script2 = script2;
        this.authenticationData = authenticationData;
    }

    @Override
    public final ApduCommand createCommand() {

        // Order is fixed: approval, response code, script template 1, script template 2,
        // authentication data. Null arguments are left out, so with all four null the template
        // holds only the approval item.
        final List<TlvObject> objects = new ArrayList<TlvObject>();
        final ApprovalTlv approvalTag = new ApprovalTlv(this.approved);
        objects.add(approvalTag);
        if (responseCode != null) {
            objects.add(responseCode);
        }
        if (script1 != null) {
            objects.add(script1);
        }
        if (script2 != null) {
            objects.add(script2);
        }
        if (authenticationData != null) {
            objects.add(authenticationData);
        }

        // CommandTemplateTlv takes its items as TlvObject arguments, so the list becomes an array
        // of exactly its size.
        final byte[] data = new CommandTemplateTlv(objects.toArray(new TlvObject[objects.size()])).serialize();
        return buildCommand((byte) 0xDE, (byte) 0xD2, (byte) 0x00, (byte) 0x00, data);
    }
}
