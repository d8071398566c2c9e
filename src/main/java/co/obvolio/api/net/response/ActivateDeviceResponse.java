/*
 * Response that DeviceService's activate and existing-register routes parse into, holding a status
 * string and a device_id; either stays null when the JSON omits it.
 */
package co.obvolio.api.net.response;

public class ActivateDeviceResponse {

    private String status;
    private String device_id;

    public String getDeviceId() {
        return device_id;
    }

    public void setDeviceId(String deviceId) {
        this.device_id = deviceId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
