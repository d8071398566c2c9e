/*
 * Describes the state of a reader after an update in four parts: one encryption record and three
 * component records of the same shape, one each for firmware, software and configuration. The
 * outer payload takes all four in its constructor and keeps them in final fields, so which records
 * it points to cannot change. The records themselves have setters, though, and can still be
 * changed through the getters. Each component record carries a server version, an updated flag and
 * an array of items, each with a name, version, hash and signature.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

/**
 * Body of an update notice: the reader's encryption state and the firmware, software and
 * configuration it now runs.
 */
public class BackendNotifyAccessoryWasUpdatedServicePayloadDTO {

    /**
     * Final, like the three component fields, so using a different encryption record requires
     * building a new payload.
     */
    private final EncryptionInformationDTO encryption;
    private final ComponentInformationDTO firmware;
    private final ComponentInformationDTO software;
    private final ComponentInformationDTO configuration;

    public BackendNotifyAccessoryWasUpdatedServicePayloadDTO(EncryptionInformationDTO encryption, ComponentInformationDTO firmware,
                                                             ComponentInformationDTO software, ComponentInformationDTO configuration) {
        this.encryption = encryption;
        this.firmware = firmware;
        this.software = software;
        this.configuration = configuration;
    }

    public EncryptionInformationDTO getEncryption() {
        return encryption;
    }

    public ComponentInformationDTO getFirmware() {
        return firmware;
    }

    public ComponentInformationDTO getSoftware() {
        return software;
    }

    public ComponentInformationDTO getConfiguration() {
        return configuration;
    }

    /**
     * Shared by firmware, software and configuration; updated reads false and the version and
     * items read null until set.
     */
    public static class ComponentInformationDTO {

        private String serverVersion;
        private boolean updated;
        private ConfigurationInformationDTO[] items;

        public String getServerVersion() {
            return serverVersion;
        }

        public void setServerVersion(String serverVersion) {
            this.serverVersion = serverVersion;
        }

        public boolean isUpdated() {
            return updated;
        }

        public void setUpdated(boolean updated) {
            this.updated = updated;
        }

        public ConfigurationInformationDTO[] getItems() {
            return items;
        }

        /**
         * Stores the caller's array itself, so later changes to that array show through getItems.
         */
        public void setItems(ConfigurationInformationDTO[] items) {
            this.items = items;
        }
    }

    /**
     * The name, version, hash and signature are fixed by the constructor, with no setters.
     */
    public static class ConfigurationInformationDTO {

        private final String name;
        private final String version;
        private final String hash;
        private final String signature;

        public ConfigurationInformationDTO(String name, String version, String hash, String signature) {
            this.name = name;
            this.version = version;
            this.hash = hash;
            this.signature = signature;
        }

        public String getName() {
            return name;
        }

        public String getVersion() {
            return version;
        }

        public String getHash() {
            return hash;
        }

        public String getSignature() {
            return signature;
        }
    }

    /**
     * updated starts false and available starts null until their setters run; setAvailable keeps
     * the array reference, not a copy.
     */
    public static class EncryptionInformationDTO {

        private boolean updated;
        private String[] available;

        public boolean isUpdated() {
            return updated;
        }

        public void setUpdated(boolean updated) {
            this.updated = updated;
        }

        public String[] getAvailable() {
            return available;
        }

        public void setAvailable(String[] available) {
            this.available = available;
        }
    }
}
