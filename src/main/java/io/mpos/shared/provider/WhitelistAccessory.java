package io.mpos.shared.provider;

import io.mpos.accessories.AccessoryType;
import io.mpos.paymentdetails.PaymentDetailsScheme;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

/**
 * A server-side whitelist entry for one accessory, with its status, versions and update
 * requirements. Equality is value-based over most fields.
 */
public class WhitelistAccessory {

    private String mIdentifier;
    private String mStatus;
    private String mSerialNumber;
    private String mTerminalIdentifier;
    private List<WhitelistAccessoryRequirement> mRequiredConfiguration;
    private List<WhitelistAccessoryRequirement> mRequiredSoftware;
    private List<WhitelistAccessoryRequirement> mRequiredFirmware;
    private String mConfigurationVersion;
    private String mSoftwareVersion;
    private String mFirmwareVersion;
    private Integer mTransactionCounter;
    private UpdateStatus mUpdateStatus;
    private EncryptionStatus mEncryptionStatus;
    /**
     * Starts as an empty set rather than null, and the setter keeps it non-null, so callers can
     * test membership without a null check.
     */
    private EnumSet<RequiredEncryption> mRequiredEncryption = EnumSet.noneOf(RequiredEncryption.class);
    private AccessoryType mType;
    private HashMap<PaymentDetailsScheme, String> mTerminalIds;


    public enum UpdateStatus {
        UNKNOWN,
        DEVICE_PERFORMS_CHECK,
        OK,
        INVALID
    }

    public enum EncryptionStatus {
        UNKNOWN,
        OK,
        INVALID
    }

    public enum RequiredEncryption {
        SRED,
        PIN,

        GENERIC
    }

    /**
     * Constructs a new {@link WhitelistAccessory} instance.
     *
     * @param serialNumber The serial number of the accessory.
     * @param status The status of the accessory, i.e. whether it is active.
     * @param identifier The identifier of the accessory.
     * @param type The type of the accessory.
     * @param terminalIdentifier The terminal identifier of the accessory.
     */
    public WhitelistAccessory(String serialNumber, String status, String identifier, AccessoryType type, String terminalIdentifier, String transactionCounter) {
        mIdentifier = identifier;
        mStatus = status;
        mType = type;
        mSerialNumber = serialNumber;
        mTerminalIdentifier = terminalIdentifier;

        // A null counter stays null. A non-numeric string throws NumberFormatException from
        // Integer.valueOf.
        mTransactionCounter = transactionCounter != null ? Integer.valueOf(transactionCounter) : null;
    }

    /**
     * Adds a required configuration item.
     *
     * @param req The requirement to add.
     */
    public void addConfigRequirement(WhitelistAccessoryRequirement req) {
        // The requirement lists are created lazily. A getter returns null until something is added
        // or set, never an empty list.
        if(mRequiredConfiguration == null) {
            mRequiredConfiguration = new ArrayList<>();
        }
        mRequiredConfiguration.add(req);
    }

    /**
     * Adds a required firmware item.
     *
     * @param req The requirement to add.
     */
    public void addFirmwareRequirement(WhitelistAccessoryRequirement req) {
        if(mRequiredFirmware == null) {
            mRequiredFirmware = new ArrayList<>();
        }
        mRequiredFirmware.add(req);
    }

    /**
     * Adds a required software item.
     * @param req The requirement to add.
     */
    public void addSoftwareRequirement(WhitelistAccessoryRequirement req) {
        if(mRequiredSoftware == null) {
            mRequiredSoftware = new ArrayList<>();
        }
        mRequiredSoftware.add(req);
    }

    /**
     * Uses instanceof, so subclasses can compare equal. mUpdateStatus, mEncryptionStatus,
     * mRequiredEncryption and mTerminalIds are ignored. Two null lists are equal, but a null list
     * and an empty one are not.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WhitelistAccessory)) return false;

        WhitelistAccessory that = (WhitelistAccessory) o;

        if (mConfigurationVersion != null ? !mConfigurationVersion.equals(that.mConfigurationVersion) : that.mConfigurationVersion != null)
            return false;
        if (mFirmwareVersion != null ? !mFirmwareVersion.equals(that.mFirmwareVersion) : that.mFirmwareVersion != null)
            return false;
        if (mIdentifier != null ? !mIdentifier.equals(that.mIdentifier) : that.mIdentifier != null)
            return false;
        if (mRequiredConfiguration != null ? !mRequiredConfiguration.equals(that.mRequiredConfiguration) : that.mRequiredConfiguration != null)
            return false;
        if (mRequiredFirmware != null ? !mRequiredFirmware.equals(that.mRequiredFirmware) : that.mRequiredFirmware != null)
            return false;
        if (mRequiredSoftware != null ? !mRequiredSoftware.equals(that.mRequiredSoftware) : that.mRequiredSoftware != null)
            return false;
        if (mSerialNumber != null ? !mSerialNumber.equals(that.mSerialNumber) : that.mSerialNumber != null)
            return false;
        if (mSoftwareVersion != null ? !mSoftwareVersion.equals(that.mSoftwareVersion) : that.mSoftwareVersion != null)
            return false;
        if (mStatus != null ? !mStatus.equals(that.mStatus) : that.mStatus != null) return false;
        if (mTerminalIdentifier != null ? !mTerminalIdentifier.equals(that.mTerminalIdentifier) : that.mTerminalIdentifier != null)
            return false;
        if (mTransactionCounter != null ? !mTransactionCounter.equals(that.mTransactionCounter) : that.mTransactionCounter != null)
            return false;
        if (mType != that.mType) return false;

        return true;
    }

    /**
     * @return The configuration version.
     */
    public String getConfigurationVersion() {
        return mConfigurationVersion;
    }

    /**
     * @return The encryption status.
     */
    public EncryptionStatus getEncryptionStatus() {
        return mEncryptionStatus;
    }

    /**
     * @return The firmware version.
     */
    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    /**
     * @return The identifier.
     */
    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * @return A list of required configuration.
     */
    public List<WhitelistAccessoryRequirement> getRequiredConfiguration() {
        return mRequiredConfiguration;
    }

    /**
     * @return The required encryption.
     */
    public EnumSet<RequiredEncryption> getRequiredEncryption() {
        return mRequiredEncryption;
    }

    /**
     * @return A list of required firmware items.
     */
    public List<WhitelistAccessoryRequirement> getRequiredFirmware() {
        return mRequiredFirmware;
    }

    /**
     * @return A list of required software items.
     */
    public List<WhitelistAccessoryRequirement> getRequiredSoftware() {
        return mRequiredSoftware;
    }

    /**
     * @return The serial number.
     */
    public String getSerialNumber() {
        return mSerialNumber;
    }

    /**
     * @return The software version.
     */
    public String getSoftwareVersion() {
        return mSoftwareVersion;
    }

    /**
     * @return The status of the accessory, i.e. whether it is active.
     */
    public String getStatus() {
        return mStatus;
    }

    /**
     * Returns the terminal ID for a given payment details scheme.
     *
     * @param scheme The payment details scheme.
     * @return If existing the terminal id, 'null' otherwise.
     */
    public String getTerminalId(PaymentDetailsScheme scheme) {
        String res = null;

        // A scheme that maps to null and a scheme that is absent both give null.
        if (mTerminalIds != null && mTerminalIds.containsKey(scheme)) {
            res = mTerminalIds.get(scheme);
        }

        return res;
    }

    /**
     * @return The terminal identifier.
     */
    public String getTerminalIdentifier() {
        return mTerminalIdentifier;
    }

    /**
     * @return The transaction counter.
     */
    public Integer getTransactionCounter() {
        return mTransactionCounter;
    }

    /**
     * @return The accessory type.
     */
    public AccessoryType getType() {
        return mType;
    }

    /**
     * @return The update status.
     */
    public UpdateStatus getUpdateStatus() {
        return mUpdateStatus;
    }

    /**
     * Covers the same fields as equals, so objects that are equal hash equally. Changing any of
     * these fields changes the hash, so entries held in a hash set must not be mutated.
     */
    @Override
    public int hashCode() {
        int result = mIdentifier != null ? mIdentifier.hashCode() : 0;
        result = 31 * result + (mStatus != null ? mStatus.hashCode() : 0);
        result = 31 * result + (mType != null ? mType.hashCode() : 0);
        result = 31 * result + (mSerialNumber != null ? mSerialNumber.hashCode() : 0);
        result = 31 * result + (mTerminalIdentifier != null ? mTerminalIdentifier.hashCode() : 0);
        result = 31 * result + (mConfigurationVersion != null ? mConfigurationVersion.hashCode() : 0);
        result = 31 * result + (mSoftwareVersion != null ? mSoftwareVersion.hashCode() : 0);
        result = 31 * result + (mFirmwareVersion != null ? mFirmwareVersion.hashCode() : 0);
        result = 31 * result + (mTransactionCounter != null ? mTransactionCounter.hashCode() : 0);
        result = 31 * result + (mRequiredSoftware != null ? mRequiredSoftware.hashCode() : 0);
        result = 31 * result + (mRequiredConfiguration != null ? mRequiredConfiguration.hashCode() : 0);
        result = 31 * result + (mRequiredFirmware != null ? mRequiredFirmware.hashCode() : 0);
        return result;
    }

    public void setConfigurationVersion(String configurationVersion) {
        this.mConfigurationVersion = configurationVersion;
    }

    public void setEncryptionStatus(EncryptionStatus encryptionStatus) {
        this.mEncryptionStatus = encryptionStatus;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.mFirmwareVersion = firmwareVersion;
    }

    /**
     * Stores the caller's list itself, so later changes by the caller show through here and in
     * equals/hashCode.
     */
    public void setRequiredConfiguration(List<WhitelistAccessoryRequirement> requiredConfiguration) {
        this.mRequiredConfiguration = requiredConfiguration;
    }

    public void setRequiredEncryption(EnumSet<RequiredEncryption> requiredEncryption) {
        // Null is normalised to an empty set to keep the non-null invariant. A non-null set is
        // stored as given, not copied.
        if (requiredEncryption == null) {
            mRequiredEncryption = EnumSet.noneOf(RequiredEncryption.class);
        } else {
            mRequiredEncryption = requiredEncryption;
        }
    }

    public void setRequiredFirmware(List<WhitelistAccessoryRequirement> requiredFirmware) {
        this.mRequiredFirmware = requiredFirmware;
    }

    public void setRequiredSoftware(List<WhitelistAccessoryRequirement> requiredSoftware) {
        this.mRequiredSoftware = requiredSoftware;
    }

    /**
     * Sets the software version.
     *
     * @param softwareVersion The software version.
     */
    public void setSoftwareVersion(String softwareVersion) {
        this.mSoftwareVersion = softwareVersion;
    }

    /**
     * Sets the terminal ids.
     *
     * @param terminalIds A map representing the terminal ids.
     */
    public void setTerminalIds(HashMap<PaymentDetailsScheme, String> terminalIds) {
        mTerminalIds = terminalIds;
    }

    public void setTransactionCounter(Integer transactionCounter) {
        this.mTransactionCounter = transactionCounter;
    }

    public void setUpdateStatus(UpdateStatus updateStatus) {
        this.mUpdateStatus = updateStatus;
    }
}
