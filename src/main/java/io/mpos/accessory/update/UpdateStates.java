/*
 * Groups the four status records sent to the backend for one update: software, firmware,
 * configuration and encryption. All four start null. startUpdate sets each to a fresh inactive
 * record, and the workflow's steps mark components active and fill in items and versions before
 * registerUpdates sends the object.
 */
package io.mpos.accessory.update;

public class UpdateStates {
    private ComponentStatus softwareStatus;
    private ComponentStatus firmwareStatus;
    private ComponentStatus configurationStatus;
    private EncryptionStatus encryptionStatus;

    public EncryptionStatus getEncryptionStatus() {
        return encryptionStatus;
    }

    public void setFirmwareStatus(ComponentStatus firmwareStatus) {
        this.firmwareStatus = firmwareStatus;
    }

    public void setEncryptionStatus(EncryptionStatus encryptionStatus) {
        this.encryptionStatus = encryptionStatus;
    }

    public ComponentStatus getFirmwareStatus() {
        return firmwareStatus;
    }

    public void setSoftwareStatus(ComponentStatus softwareStatus) {
        this.softwareStatus = softwareStatus;
    }

    public ComponentStatus getSoftwareStatus() {
        return softwareStatus;
    }

    public void setConfigurationStatus(ComponentStatus configurationStatus) {
        this.configurationStatus = configurationStatus;
    }

    public ComponentStatus getConfigurationStatus() {
        return configurationStatus;
    }
}
