/*
 * Holds a whitelisted reader's details: its serial number, encryption and update state, a
 * transaction counter, terminal identifiers, and what the reader needs in configuration, firmware,
 * software and encryption. The three requirement fields share the nested RequiredEntities type,
 * which pairs a version string with a map of named files. Every property is a plain field with no
 * checks, stored and returned by reference.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import java.util.List;
import java.util.Map;

/**
 * Details of a whitelisted reader: serial number, what it requires and its state.
 */
public class BackendWhiteListReaderDetailsDTO {

    private String encryptionStatus;
    private RequiredEntities requiredConfiguration;
    /**
     * Encryption requirements are a plain list of strings rather than a RequiredEntities, so no
     * version or file map comes with them.
     */
    private List<String> requiredEncryption;
    private RequiredEntities requiredFirmware;
    private RequiredEntities requiredSoftware;
    private String serialNo;
    /**
     * A map from string key to terminal identifier string. It is kept by reference, so edits to
     * the caller's map show up here.
     */
    private Map<String, String> terminalIds;
    /**
     * Kept as a string rather than a number, so no parsing or overflow happens here; callers that
     * need arithmetic must parse it themselves.
     */
    private String transactionCounter;
    private String updateStatus;

    public String getEncryptionStatus() {
        return encryptionStatus;
    }

    public void setEncryptionStatus(String encryptionStatus) {
        this.encryptionStatus = encryptionStatus;
    }

    public RequiredEntities getRequiredConfiguration() {
        return requiredConfiguration;
    }

    public void setRequiredConfiguration(RequiredEntities requiredConfiguration) {
        this.requiredConfiguration = requiredConfiguration;
    }

    public List<String> getRequiredEncryption() {
        return requiredEncryption;
    }

    public void setRequiredEncryption(List<String> requiredEncryption) {
        this.requiredEncryption = requiredEncryption;
    }

    public RequiredEntities getRequiredFirmware() {
        return requiredFirmware;
    }

    public void setRequiredFirmware(RequiredEntities requiredFirmware) {
        this.requiredFirmware = requiredFirmware;
    }

    public RequiredEntities getRequiredSoftware() {
        return requiredSoftware;
    }

    public void setRequiredSoftware(RequiredEntities requiredSoftware) {
        this.requiredSoftware = requiredSoftware;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public Map<String, String> getTerminalIds() {
        return terminalIds;
    }

    public void setTerminalIds(Map<String, String> terminalIds) {
        this.terminalIds = terminalIds;
    }

    public String getTransactionCounter() {
        return transactionCounter;
    }

    public void setTransactionCounter(String transactionCounter) {
        this.transactionCounter = transactionCounter;
    }

    public String getUpdateStatus() {
        return updateStatus;
    }

    public void setUpdateStatus(String updateStatus) {
        this.updateStatus = updateStatus;
    }

    public static class RequiredEntities {

        /**
         * Maps a string name to a file descriptor. It is null until set, and the map is shared by
         * reference.
         */
        private Map<String, BackendWhiteListReaderRequiredEntitiesFileDTO> files;
        private String version;

        public Map<String, BackendWhiteListReaderRequiredEntitiesFileDTO> getFiles() {
            return files;
        }

        public void setFiles(Map<String, BackendWhiteListReaderRequiredEntitiesFileDTO> files) {
            this.files = files;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }
    }
}
