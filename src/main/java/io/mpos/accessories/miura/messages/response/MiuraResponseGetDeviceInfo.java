package io.mpos.accessories.miura.messages.response;

import io.mpos.accessories.miura.tlv.TagDeviceInfoKey;
import io.mpos.accessories.miura.tlv.TagDeviceInfoList;
import io.mpos.accessories.miura.tlv.TagDeviceInfoValue;
import io.mpos.specs.bertlv.TlvObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * GET DEVICE INFO APDU response.
 */
public class MiuraResponseGetDeviceInfo extends MiuraResponse {

	/**
	 * A key can map to null when its value could not be read; getDeviceInfoValue returns null in
	 * that case too.
	 */
	private Map deviceInfo = new HashMap();
    
    private MiuraResponseGetDeviceInfo(MiuraResponse response) throws MiuraResponseException {
        super(response);
        validate();
        
        ArrayList o = findAll(TagDeviceInfoList.tag);
        // This cast assumes every result of findAll is a TlvObject; any other type throws
        // ClassCastException here.
        for (TlvObject oo : (ArrayList<TlvObject>) o) {

        	// Declared outside the try so the catch can still store a key that was read before the
        	// value failed.
        	String devInfoKey = null; 
        	try {
        		TagDeviceInfoKey k = null;
        		k = TagDeviceInfoKey.fromPrimitive(findPrimitive(oo, TagDeviceInfoKey.tag));
    			devInfoKey = k.getValueAsString();

    			TagDeviceInfoValue v = null;
        		v = TagDeviceInfoValue.fromPrimitive(findPrimitive(oo, TagDeviceInfoValue.tag));
        		String devInfoValue = v.getValueAsString();

        		// If either string is null, nothing is stored, so the key stays absent instead of
        		// mapping to null.
        		if (devInfoKey != null && devInfoValue != null)
               	    deviceInfo.put(devInfoKey, devInfoValue);

        	} catch (MiuraResponseException e) {
        		// A key without a readable value is stored with a null value
        		if (devInfoKey != null)
            		deviceInfo.put(devInfoKey, null);
        	}

        }
    }

    /**
     * Constructs a new instance of this response wrapper object.
     * @param response response to wrap
     * @return wrapped response
     * @throws MiuraResponseException
     */
    public static MiuraResponseGetDeviceInfo wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseGetDeviceInfo(response);
    }

    /**
     * Gets value for a given device info value.
     * @param deviceInfoName value to get
     * @return matched value, or null if there is none
     */
    public final String getDeviceInfoValue(DeviceInfoField deviceInfoName) {
        // Returns null both for a missing key and for a key stored with a null value; callers
        // cannot tell the two apart.
        if (deviceInfo.containsKey(deviceInfoName.code))
        	return (String) deviceInfo.get(deviceInfoName.code);

        return null;
    }
}
