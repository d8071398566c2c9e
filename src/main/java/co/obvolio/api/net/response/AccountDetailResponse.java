package co.obvolio.api.net.response;

import co.obvolio.api.model.ControlAccountDetail;

/**
 * Answer of GET /rest/account/{account_id}/detail: the account's plan details.
 */
public class AccountDetailResponse {

    private String status;
    private ControlAccountDetail detail;

    /**
     * Null when the answer carries no detail key.
     */
    public ControlAccountDetail getDetail() {
        return detail;
    }
}
