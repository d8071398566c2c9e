/*
 * Pairs the answer's status string with the graph view; view may be null when the answer carries
 * none.
 */
package co.obvolio.api.net.response;

import co.obvolio.api.model.ControlRevenueView;

/**
 * Answer of POST /rest/view/{account_id}/{graph_id}: one revenue graph.
 */
public class RevenueResponse {

    private String status;
    private ControlRevenueView view;

    public String getStatus() {
        return status;
    }

    public ControlRevenueView getView() {
        return view;
    }
}
