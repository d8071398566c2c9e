/*
 * Holds five strings for a backend reader-entities file: the data, its MD5, SHA-256, signature and
 * version. It is a plain mutable bean with one getter and one setter per field, and nothing here
 * checks or computes a digest.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

public class BackendWhiteListReaderRequiredEntitiesFileDTO {
    /**
     * The fields are package-private, so code in the same package can write them directly without
     * going through the setters.
     */
    String data;
    String md5;
    String sha256;
    String signature;
    String version;

    public String getData() {

        return data;
    }

    public String getMd5() {
        return md5;
    }

    public String getSha256() {
        return sha256;
    }

    public String getSignature() {
        return signature;
    }

    public String getVersion() {
        return version;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setVersion(String version) {
        this.version = version;
    }

}
