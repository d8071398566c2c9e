/*
 * Serializable holder for the four processing-path settings of an identifier request: secret key,
 * institute, account id and charge method. The constructor sets all four at once, and each has a
 * plain getter and setter, so any of them can be changed after construction.
 */
package co.obvolio.payworks.model.identifierRequest.processingPath;

import java.io.Serializable;

public class Details implements Serializable {
    String secretKey;
    String institute;
    String accountId;
    String chargeMethod;

    /**
     * Arguments are stored as given, with no null checks.
     */
    public Details(String secretKey, String institute, String accountId, String chargeMethod) {
        this.secretKey = secretKey;
        this.institute = institute;
        this.accountId = accountId;
        this.chargeMethod = chargeMethod;
    }


    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getChargeMethod() {
        return chargeMethod;
    }

    public void setChargeMethod(String chargeMethod) {
        this.chargeMethod = chargeMethod;
    }

    public String getInstitute() {
        return institute;
    }

    public void setInstitute(String institute) {
        this.institute = institute;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

}
