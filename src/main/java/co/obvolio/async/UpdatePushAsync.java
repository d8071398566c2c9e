/*
 * Refreshes the device's push token with the Control API. call first asks Google Cloud Messaging
 * for a registration id, using the sender id from Control.getString01, and if one comes back, it
 * replaces the token given to the constructor.
 */
package co.obvolio.async;

import android.content.Context;

import co.obvolio.Control;
import co.obvolio.api.ControlApi;
import co.obvolio.api.net.response.ApiResponse;
import co.obvolio.utils.AppLog;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class UpdatePushAsync extends ControlApiAsync<ApiResponse> {
    public static final String TAG = "UpdatePushAsync";

    private String token;

    public UpdatePushAsync(Context context, String token) {
        super(context);

        this.token = token;
    }

    @Override
    public ApiResponse call() {
        try {
            GoogleCloudMessaging googleCloudMessaging = GoogleCloudMessaging.getInstance(context);

            String senderId = Control.getString01();
            String registrationId = googleCloudMessaging.register(senderId);

            if(registrationId!=null) {
                this.token = registrationId;
            }

        } catch (IOException e) {
            AppLog.e(TAG, "call", e.getMessage());
        }
        return ControlApi.updatePushToken(deviceId, this.token);
    }
}
