/*
 * Jackson-bound request body for generating reader keys. It is written as a certificates object
 * holding three named certificate strings, plus an iksn string, all passed on exactly as set.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

/**
 * Body of a key generation request: the reader's certificates and its suggested IKSN.
 */
public class BackendGenerateKeysAccessoryServicePayloadDTO {

    /**
     * A single Certificate object, not a list, even though the JSON property name is the plural
     * certificates.
     */
    private Certificate certificates;
    private String iksn;

    public Certificate getCertificates() {
        return certificates;
    }

    public void setCertificates(Certificate certificates) {
        this.certificates = certificates;
    }

    public String getIksn() {
        return iksn;
    }

    public void setIksn(String iksn) {
        this.iksn = iksn;
    }

    /**
     * A static nested type with setters and a default constructor, so Jackson can build and write
     * it on its own.
     */
    public static class Certificate {

        private String productSigning;
        private String temporaryKeyLoading;
        private String terminal;

        public String getProductSigning() {
            return productSigning;
        }

        public void setProductSigning(String productSigning) {
            this.productSigning = productSigning;
        }

        public String getTemporaryKeyLoading() {
            return temporaryKeyLoading;
        }

        public void setTemporaryKeyLoading(String temporaryKeyLoading) {
            this.temporaryKeyLoading = temporaryKeyLoading;
        }

        public String getTerminal() {
            return terminal;
        }

        public void setTerminal(String terminal) {
            this.terminal = terminal;
        }
    }
}
