/*
 * Wraps two parts of one answer: the period's figures under view and the plan under detail, the
 * latter read back through getAccountDetail.
 */
package co.obvolio.api.net.response;

import co.obvolio.api.model.ControlAccountDetail;
import co.obvolio.api.model.ControlDashboardView;

/**
 * Answer of POST /rest/view/{account_id}/dashboard: the dashboard figures and the plan details.
 */
public class DashboardResponse {

    private String status;
    private ControlDashboardView view;
    private ControlAccountDetail detail;

    public String getStatus() {
        return status;
    }

    public ControlDashboardView getView() {
        return view;
    }

    public ControlAccountDetail getAccountDetail() {
        return detail;
    }

    /**
     * Keeps only the status in the text, so logging it omits the figures.
     */
    @Override
    public String toString() {
        return "DashboardResponse{status=" + status + "}";
    }
}
