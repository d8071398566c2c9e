/*
 * On a background thread, reads the settings request from PreferenceUtils and sends it with
 * ControlApi.updateSettings. When deviceId is null, nothing is sent and call() returns null.
 */
package co.obvolio.async;

import android.content.Context;

import co.obvolio.api.ControlApi;
import co.obvolio.api.net.response.ApiResponse;
import co.obvolio.utils.PreferenceUtils;

/**
 * Sends the notification settings stored in the preferences to the Control API.
 */
public class SaveSettingsAsync extends ControlApiAsync<ApiResponse> {

    public SaveSettingsAsync(Context context) {
        super(context);
    }

    @Override
    public ApiResponse call() {
        ApiResponse response = null;
        if (deviceId != null) {
            response = ControlApi.updateSettings(deviceId,
                    PreferenceUtils.getInstance(context).getSettingsRequest());
        }
        return response;
    }
}
