/*
 * Parses a validated reset reply into the device serial number plus the OS and MPI version strings
 * taken from software-information nodes. The serial number tag must be present, while the software
 * nodes are optional. Fields left unset keep their defaults: -1 for osType and null for the
 * strings.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.accessories.miura.tlv.ResponseTemplateTlv;
import io.mpos.accessories.miura.tlv.SoftwareInformationTlv;
import io.mpos.accessories.miura.tlv.TagConfigurationValue;
import io.mpos.accessories.miura.tlv.TagConfigurationKey;
import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.emv.TagInterfaceDeviceSerialNumber;

import java.util.ArrayList;

/**
 * Parsed RESET APDU command response.
 */
public class MiuraResponseReset extends MiuraResponse {

    private int osType = -1;
    private String serialNumber = null;
    private String osVersion = null;
    private String mpiVersion = null;

    private MiuraResponseReset(MiuraResponse response) throws MiuraResponseException {
        super(response);
        validate();

        // A lookup failure here propagates, so a reply without the serial number tag cannot be
        // wrapped.
        serialNumber = TagInterfaceDeviceSerialNumber.wrap(getPrimitive(TagInterfaceDeviceSerialNumber.TAG_BYTES)).getValueAsString();

        ArrayList softnodes = findAll(SoftwareInformationTlv.tag);
        for (Object o : softnodes) {
        	
            if (o instanceof ConstructedTlv) {
            	
            	SoftwareInformationTlv softwareInfo = 
            			SoftwareInformationTlv.fromConstructed((ConstructedTlv) o);
            	
            	TagConfigurationKey key = TagConfigurationKey.fromPrimitive(findPrimitive(softwareInfo, TagConfigurationKey.tag));
                TagConfigurationValue val = TagConfigurationValue.fromPrimitive(findPrimitive(softwareInfo, TagConfigurationValue.tag));
                
                // Both key and value are upper-cased first, so a key such as "ProdOs" matches the
                // suffix tests, and versions are returned in upper case.
                String config = key.getValueAsString().toUpperCase();
                String value = val.getValueAsString().toUpperCase();

                // The MPI test runs first. A key ending in OS sets osType to 0 only when it ends
                // in PRODOS: "PRODOS" gives 0 and "TESTOS" gives 1. Keys matching neither suffix
                // are ignored, and a later matching node overwrites an earlier one.
                if (config.endsWith("MPI")) {
                	mpiVersion = value;
                } else if (config.endsWith("OS")) {
                	osVersion = value;

                	osType = (config.endsWith("PRODOS") ? 0 : 1);
                }
            }
        }
    }

    public static MiuraResponseReset wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseReset(response);
    }

    /**
     * Gets expected set of TLV nodes.
     * @return array of expected TLV tags.
     */
    @Override
    protected final byte[][] getExpectedTags() {
        return new byte[][] {
        	ResponseTemplateTlv.tag,
        	TagInterfaceDeviceSerialNumber.TAG_BYTES
        };
    }

	/**
	 * @return the serialNumber
	 */
	public final String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * @return the osVersion
	 */
	public final String getOsVersion() {
		return osVersion;
	}

	/**
	 * @return the mpiVersion
	 */
	public final String getMpiVersion() {
		return mpiVersion;
	}

	/**
	 * @return the osType
	 */
	public final int getOsType() {
		return osType;
	}

}
