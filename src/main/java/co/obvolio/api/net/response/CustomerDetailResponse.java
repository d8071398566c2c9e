package co.obvolio.api.net.response;

/**
 * Answer of POST /rest/view/{account_id}/{customer_id}/details; its listener reads nothing of it.
 */
public class CustomerDetailResponse {

    /**
     * The only mapped key; any other keys in the answer are ignored.
     */
    private String status;
}
