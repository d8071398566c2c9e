package co.obvolio.api.net.response;

/**
 * Plain Control API answer: the status and, from device routes, the device id (JSON key device_id).
 */
public class ApiResponse {

    private String status;
    private String device_id;

    public String getStatus() {
        return status;
    }

    /**
     * Null on answers from routes that send no device_id.
     */
    public String getDeviceId() {
        return device_id;
    }
}
