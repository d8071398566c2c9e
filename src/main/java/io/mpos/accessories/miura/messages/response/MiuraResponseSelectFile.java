/*
 * Validates a select-file reply and reads its file control information template. From that
 * template, the response message value is turned into an int.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.emv.TagDedicatedFileName;
import io.mpos.specs.emv.TagFileControlInformationTemplate;
import io.mpos.specs.emv.TagResponseMessageTemplateFormat1;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

public class MiuraResponseSelectFile extends MiuraResponse {

    private int responseValue;

    private MiuraResponseSelectFile(MiuraResponse response) throws MiuraResponseException {
        super(response);
        validate();

        // If findTlv yields a node that is not constructed, this cast throws ClassCastException,
        // which nothing here catches.
        TagFileControlInformationTemplate templ = TagFileControlInformationTemplate.wrap((ConstructedTlv) findTlv(TagFileControlInformationTemplate.TAG_BYTES));

        // A MiuraResponseException while reading or decoding the dedicated file name is swallowed,
        // so the name tag is optional.
        try {
	        TagDedicatedFileName name =
        		TagDedicatedFileName.wrap(findPrimitive(templ, TagDedicatedFileName.TAG_BYTES));
	        EnDecodeHelper.fromAscii(name.getValue());
        } catch (MiuraResponseException e) {
        	// Ignore
        }

        // If the response template tag is missing, responseValue keeps its int default of 0. Only
        // MiuraResponseException is swallowed; other exceptions escape.
        try {
	        TagResponseMessageTemplateFormat1 rspTemp =
		        TagResponseMessageTemplateFormat1.wrap(findPrimitive(templ, TagResponseMessageTemplateFormat1.TAG_BYTES));
	        responseValue = ByteHelper.to32BitInteger(rspTemp.getValue());
        } catch (MiuraResponseException e) {
        	// Ignore
        }

    }

    public static MiuraResponseSelectFile wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseSelectFile(response);
    }

    @Override
    protected final byte[][] getExpectedTags() {
        return new byte[][] {
        	TagFileControlInformationTemplate.TAG_BYTES
        };
    }

	/**
	 * @return the responseValue
	 */
	public final int getResponseValue() {
		return responseValue;
	}

}
