/*
 * Result of AccountService.signIn: a status, the account_id, and the account's providers, detail
 * and settings as nested model objects that Gson builds from matching JSON keys.
 */
package co.obvolio.api.net.response;

import co.obvolio.api.model.ControlAccountDetail;
import co.obvolio.api.model.ControlProviders;
import co.obvolio.api.model.ControlSettings;

public class SignInResponse {

    private String status;
    /**
     * Routes in AccountService, ProviderService and ViewService take an account_id path segment;
     * this is the only account id the sign-in reply carries.
     */
    private String account_id;
    /**
     * Providers appear only on sign-in; SignUpResponse has the same other fields without this one.
     */
    private ControlProviders providers;
    /**
     * Any nested object stays null when the JSON omits its key, so code reading detail or settings
     * must handle null.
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

    public ControlProviders getProviders() {
        return providers;
    }

    public void setProviders(ControlProviders providers) {
        this.providers = providers;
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
