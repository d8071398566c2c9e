/*
 * Updates a Stripe charge in the background from a map of parameters, showing a progress dialog
 * while it runs and reporting to an optional UpdateListener. Callers configure it through the
 * setters before execution: the account id selects the stored ApplicationAccount whose access
 * token authenticates the Stripe calls, the transaction id names the charge, and params holds the
 * changes. onPreExecute notifies the listener and opens the dialog, call does the work, onSuccess
 * or onException notifies the listener, and onFinally closes the dialog.
 */
package co.obvolio.async;

import android.app.ProgressDialog;
import android.content.Context;

import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.services.AccountsService;
import co.obvolio.utils.AppLog;

import com.stripe.model.Charge;

import java.util.Map;

/**
 * Updates an existing Stripe charge with the given parameters.
 * @param <T>
 */
public class UpdateTransactionAsync<T> extends SafeAsyncTask<T> {
	private static String TAG = "UpdateTransactionSafeAsync";

    public interface UpdateListener<T> {
        public void onPreExecute();
        public void onSuccess() throws Exception;
        public void onException(final Exception e) throws RuntimeException;
    }

    private UpdateListener updateListener;

    private ProgressDialog progress;
    private Context context;
    private String title;
    private T txn;
    private long accountId;
    private String transactionId;
    private Map<String,Object> params;

	public UpdateTransactionAsync(Context context) {
		this.context = context;
        // This is the default dialog text; setTitle replaces it, and only takes effect if called
        // before execution.
        this.title = "Working ...";
	}

    public void setTransactionId(String transactionId){
        this.transactionId = transactionId;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public void setAccountId(long accountId){
        this.accountId = accountId;
    }

    public void setParams(Map<String, Object> params){
        this.params = params;
    }

    public void setUpdateListener(UpdateListener updateListener){
        this.updateListener = updateListener;
    }

    @Override
    protected void onPreExecute() throws Exception {
        AppLog.v(TAG, "onPreExecute", "started");

        if(updateListener!=null) updateListener.onPreExecute();

        // The dialog is shown only when resources are available, which is why onFinally checks
        // progress for null.
        if(context.getResources()!=null) {
            progress = ProgressDialog.show(context, "", title);
        }
    }

	@Override
	public T call() throws Exception {
        AppLog.v(TAG, "call", "started");

        new AccountsService();
        ApplicationAccount applicationAccount = AccountsService.findById(accountId);

        // With no params nothing is sent to Stripe and call still completes, so the listener gets
        // onSuccess.
        if(params!=null) {
            // The charge is fetched and then updated, both times with the account's access token
            // as the API key.
            Charge invoice = Charge.retrieve(transactionId, applicationAccount.getAccessToken());
            invoice.update(params, applicationAccount.getAccessToken());
        }

        return txn;
	}

    @Override
    protected void onSuccess(T t) throws Exception {
        AppLog.v(TAG, "onSuccess", "started");
        if(updateListener!=null) updateListener.onSuccess();
    }

    @Override
    protected void onException(final Exception e) throws RuntimeException {
        AppLog.v(TAG, "onException", "started");
        AppLog.e(TAG, "onException", "exception: " + e.getMessage());

        if(updateListener!=null) updateListener.onException(e);
    }

    @Override
    protected void onFinally() {
        if(progress != null) progress.dismiss();
    }
}
