/*
 * Jackson-bound response to key generation, nested three levels deep. The data object holds the
 * HSM public key plus one KeyIksn for pin and one for sred; each KeyIksn may carry a
 * TerminalManagement key with its signature. Every value stays a string, and nothing here parses
 * or checks it.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

/**
 * Keys generated for a reader: the HSM public key and the SRED and PIN keys with their IKSNs.
 */
public class BackendGenerateKeysAccessoryServiceResponseDTO {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * Read from JSON shaped as {"hsmPublicKey": ..., "pin": {...}, "sred": {...}}, because Jackson
     * takes these property names from the getters and setters.
     */
    public static class Data {

        private String hsmPublicKey;
        private KeyIksn pin;
        private KeyIksn sred;

        public String getHsmPublicKey() {
            return hsmPublicKey;
        }

        public void setHsmPublicKey(String hsmPublicKey) {
            this.hsmPublicKey = hsmPublicKey;
        }

        public KeyIksn getPin() {
            return pin;
        }

        public void setPin(KeyIksn pin) {
            this.pin = pin;
        }

        public KeyIksn getSred() {
            return sred;
        }

        public void setSred(KeyIksn sred) {
            this.sred = sred;
        }
    }

    /**
     * One type serves both keys, so pin and sred have the same fields: iksn, key and
     * terminalManagement.
     */
    public static class KeyIksn {

        private String iksn;
        private String key;
        /**
         * Null when the backend sends no terminalManagement object for this key.
         */
        private TerminalManagement terminalManagement;

        public String getIksn() {
            return iksn;
        }

        public void setIksn(String iksn) {
            this.iksn = iksn;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public TerminalManagement getTerminalManagement() {
            return terminalManagement;
        }

        public void setTerminalManagement(TerminalManagement terminalManagement) {
            this.terminalManagement = terminalManagement;
        }
    }

    /**
     * The key and its signature are stored side by side exactly as received; no signature check
     * happens here.
     */
    public static class TerminalManagement {

        private String key;
        private String signature;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getSignature() {
            return signature;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }
    }
}
