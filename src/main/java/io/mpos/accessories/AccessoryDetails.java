package io.mpos.accessories;

/**
 * Identification data read from the connected device; all values are strings exactly as the device
 * reports them.
 */
public interface AccessoryDetails {

	/**
	 * Accessory serial number as reported from the device
	 * @return Device specific serial number
	 */
	String getSerialNumber();

	/**
	 * The device type, may contain model identification
	 * @return Device type
	 */
	String getType();

	/**
	 * Software version on the device.
	 * @return Software version
	 */
	String getSoftwareVersion();

	/**
	 * Os version on the device
	 * @return Os version
	 */
	String getOsVersion();

}
