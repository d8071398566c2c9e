/*
 * Collects key/value pairs from every constructed configuration-information node in a validated
 * response into a sorted map. Each node must carry both a key tag and a value tag; a failed lookup
 * in any node aborts the whole wrap.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.accessories.miura.tlv.ResponseTemplateTlv;
import io.mpos.accessories.miura.tlv.ConfigurationInformationTlv;
import io.mpos.accessories.miura.tlv.TagConfigurationValue;
import io.mpos.accessories.miura.tlv.TagConfigurationKey;
import io.mpos.specs.bertlv.ConstructedTlv;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Parsed GET CONFIGURATION APDU response.
 */
public class MiuraResponseGetConfiguration extends MiuraResponse {

    /**
     * A TreeMap keeps entries ordered by key string: keys "B" then "A" iterate as A, B. A repeated
     * key keeps the value from the last node seen.
     */
    final private Map configuration = new TreeMap<String , String>();

    private MiuraResponseGetConfiguration(MiuraResponse response) throws MiuraResponseException {
        super(response);
        validate();

    	ConfigurationInformationTlv config = null;
    	
        ArrayList nodes = findAll(ConfigurationInformationTlv.tag);
        for (Object o : nodes) {
            // Nodes found under the tag that are not constructed are skipped without error.
            if (o instanceof ConstructedTlv) {
                config = ConfigurationInformationTlv.fromConstructed((ConstructedTlv) o);

                TagConfigurationKey key = TagConfigurationKey.fromPrimitive(findPrimitive(config, TagConfigurationKey.tag));
                TagConfigurationValue val = TagConfigurationValue.fromPrimitive(findPrimitive(config, TagConfigurationValue.tag));

                configuration.put(key.getValueAsString(), val.getValueAsString());
            }
        }
    }

    public static MiuraResponseGetConfiguration wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseGetConfiguration(response);
    }

    @Override
    protected final byte[][] getExpectedTags() {
        return new byte[][] {
        	ResponseTemplateTlv.tag,
        	ConfigurationInformationTlv.tag
        };
    }

    /**
     * Returns the internal map itself, so changes made by the caller affect this response.
     */
    public final Map getConfiguration() {
        return configuration;
    }
}
