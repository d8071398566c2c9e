/*
 * Result of AccountService.signUp, with the same fields as SignInResponse except providers: a
 * status, the account_id, and the account's detail and settings.
 */
package co.obvolio.api.net.response;

import co.obvolio.api.model.ControlAccountDetail;
import co.obvolio.api.model.ControlSettings;

public class SignUpResponse {

    private String status;
    private String account_id;
    /**
     * Detail and settings stay null when the reply omits them, so a reader must handle null before
     * using either.
     */
    private ControlAccountDetail detail;
    private ControlSettings settings;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAccountId() {
        return account_id;
    }

    public void setAccountId(String accountId) {
        this.account_id = accountId;
    }

    public ControlAccountDetail getDetail() {
        return detail;
    }

    public void setDetail(ControlAccountDetail detail) {
        this.detail = detail;
    }

    public ControlSettings getSettings() {
        return settings;
    }

    public void setSettings(ControlSettings settings) {
        this.settings = settings;
    }

}
