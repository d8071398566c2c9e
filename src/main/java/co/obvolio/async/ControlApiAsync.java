/*
 * Base task for Control API calls. Subclasses override call() to make the request, and this class
 * handles the shared steps around it. Before running, it fails when there is no internet
 * connection, initialises ControlApi when that has no device id yet, and shows a progress dialog
 * for an Activity context that has a loading message. Afterwards it logs, dismisses the dialog and
 * notifies the generic listener. On failure it also stores the mapped ErrorResponse in the
 * protected error field, which subclasses read after calling super.onException.
 */
package co.obvolio.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import co.obvolio.Control;
import co.obvolio.ControlApplication;
import co.obvolio.api.ControlApi;
import co.obvolio.api.ControlEnvironment;
import co.obvolio.api.net.response.ErrorResponse;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.ConnectionUtils;
import co.obvolio.utils.PreferenceUtils;

import java.util.Locale;

public class ControlApiAsync<T> extends SafeAsyncTask<T> {

    public final static String TAG = ControlApiAsync.class.getSimpleName();

    protected ProgressDialog mProgress = null;
    /**
     * Set only by onException; it stays null when the exception cannot be mapped.
     */
    protected ErrorResponse error = null;
    /**
     * Read from preferences at construction; the subclasses shown skip their request when it is
     * null.
     */
    protected String deviceId;
    protected String loadingMessage = null;
    protected Context context;
    protected ControlApiAsyncListener mListener;

    public ControlApiAsync(Context context) {
        this.deviceId = PreferenceUtils.getInstance(context).getString("control_device_id", null);
        this.context = context;
    }

    public void setListener(ControlApiAsyncListener listener) {
        mListener = listener;
    }

    public void setLoadingMessage(String msg) {
        this.loadingMessage = msg;
    }

    @Override
    public void onPreExecute() throws Exception {
        if(!ConnectionUtils.isConnectedToInternet(this.context)){
            // An offline device fails here, before any request is made, with an exception that has
            // no message.
            throw new Exception();
        }
        ControlEnvironment env = ControlApplication.getEnvironment();

        if(ControlApi.getDeviceId() == null) {
            Locale locale = Locale.getDefault();
            // Forms a tag such as "en-US" from the default locale; an empty country gives "en-".
            String localeCode = locale.getLanguage() + "-" + locale.getCountry();
            ControlApi.init(Control.getString4242(), deviceId, env, true, "1.3.1L",
                localeCode, 151);
        }
        // The dialog is created at most once per task, and only for an Activity context with a
        // loading message.
        if (mProgress == null && context instanceof Activity && loadingMessage != null) {
            mProgress = ProgressDialog.show(context, "", loadingMessage, true, false);
        }
    }

    @Override
    public T call() {
        // The default returns null, so a task that does not override call() succeeds with a null
        // response.
        return null;
    }

    @Override
    protected void onSuccess(T response) throws Exception {
        if (response != null) {
            // An ErrorResponse returned as a normal result is only logged and still reaches the
            // listener's onSuccess.
            if (response instanceof ErrorResponse) {
                final ErrorResponse err = (ErrorResponse) response;
                if (err != null) {
                    AppLog.e(TAG, "ControlApi ", err.getStatus() + ": " + err.getDescription());
                }
            } else {
                AppLog.d(TAG, "onSuccess", "success");
            }
        }
        if (mProgress != null) {
            mProgress.dismiss();
        }
        if (this.mListener != null) {
            mListener.onSuccess(response);
        }
    }

    @Override
    protected void onException(Exception exception) throws RuntimeException {
        exception.printStackTrace();

        error = ControlApi.getError(exception);
        if (error != null) {
            // Descriptions that mention IllegalStateException are replaced with a readable message
            // before logging and before subclasses read the error.
            if (error.getDescription().contains("IllegalStateException")) {
                error.setDescription("Server is temporarily not available");
            }

            AppLog.e(TAG, "onException", error.getStatus() + ": " + error.getDescription());
        } else {
            AppLog.e(TAG, "onException", "exception: " + exception.getMessage());
        }
        if (mProgress != null && mProgress.isShowing()) {
            try {
                mProgress.dismiss();
            } catch (Exception e) {
                mProgress = null;
            }
        }
        if (this.mListener != null) {
            mListener.onException(exception);
        }
    }

    @Override
    protected void onFinally() {
        // Repeats the guarded dismissal so the dialog closes on every outcome; a failed dismissal
        // just drops the reference.
        if (mProgress != null && mProgress.isShowing()) {
            try {
                mProgress.dismiss();
            } catch (Exception e) {
                mProgress = null;
            }
        }
    }

    public interface ControlApiAsyncListener<T> {
        void onSuccess(T response);

        void onException(Exception e);
    }
}
