/*
 * Holds four cryptogram strings, one per field, with plain getters and setters.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

/**
 * ICC cryptograms, each a hex string of flat TLV objects.
 */
public class BackendPaymentDetailsIccDataDTO {

    /**
     * All four fields start null, and the setters store each string as given; nothing here parses
     * or checks the hex.
     */
    private String aac;
    private String arpc;
    private String arqc;
    private String tc;

    public String getAac() {
        return aac;
    }

    public void setAac(String aac) {
        this.aac = aac;
    }

    public String getArpc() {
        return arpc;
    }

    public void setArpc(String arpc) {
        this.arpc = arpc;
    }

    public String getArqc() {
        return arqc;
    }

    public void setArqc(String arqc) {
        this.arqc = arqc;
    }

    public String getTc() {
        return tc;
    }

    public void setTc(String tc) {
        this.tc = tc;
    }
}
