/*
 * Downloads recent transactions for one ApplicationAccount and stores them locally, choosing the
 * provider path from the account's service name. The constructor keeps the screen on and
 * onPreExecute sets a preference flag marking a collection in progress. onPostExecute clears both
 * and notifies the listener, so the Context must be an Activity. Stripe and Conekta accounts go
 * through TransactionEventService with a 30-day argument, either updating with the newest charges
 * or populating the collection. PayPal Classic accounts search the last 30 days and save the
 * payment records in one batch, and the progress dialog appears only for foreground runs.
 */
package co.obvolio.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.WindowManager;

import co.obvolio.model.ServiceType;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.model.sugar.TransactionEvent;
import co.obvolio.paypalapi.Paypal;
import co.obvolio.paypalapi.PaypalApiClassic;
import co.obvolio.paypalapi.model.classic.merchant.TransactionSearchResponse;
import co.obvolio.providers.TransactionEventService;
import co.obvolio.utils.DateUtils;
import co.obvolio.utils.PreferenceUtils;
import co.obvolio.utils.TransactionEventUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CollectDataAsync extends AsyncTask<Void, Integer, Void> {

    private ApplicationAccount applicationAccount;
    private Context context;
    private ProgressDialog progress;
    private CollectDataAsyncListener listener;
    private boolean background;
    /**
     * Passed to TransactionEventService as its limit; the PayPal path does not use it.
     */
    private int limit;
    /**
     * True selects the update path and adds "new " to the progress message.
     */
    private boolean newest;

    public CollectDataAsync(Context context, ApplicationAccount application, int limit, boolean background, boolean newest) {
        this.context = context;
        this.applicationAccount = application;
        this.progress = new ProgressDialog(context);
        this.background = background;
        this.limit = limit;
        this.newest = newest;
        ((Activity)context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void setListener(CollectDataAsyncListener lis) {
        this.listener = lis;
    }

    @Override
    protected void onPreExecute() {
        String message =  "Collecting "+(newest?"new ":"")+"data for account " ;
        message += applicationAccount.getDisplayName();
        if (!this.background) {
            this.progress.setMessage(message);
            this.progress.setIndeterminate(true);
            this.progress.setCancelable(true);
            this.progress.show();
        }
        // The key stays true until onPostExecute sets it back to false.
        PreferenceUtils.getInstance(context).storeBoolean("collect_accounts_in_progress", true);
    }

    protected Void doInBackground(Void... params) {
        // Matching is by enum name, so the service string must be, for example, exactly "STRIPE".
        // Any other value, including null, does no work, and the task still completes and notifies
        // the listener.
        if (ServiceType.STRIPE.name().equals(applicationAccount.getService())) {
            return doInBackgroundStripe(params);
        } else if (ServiceType.PAYPAL_CLASSIC.name().equals(applicationAccount.getService())) {
            return doInBackgroundPaypal(params);
        } else if (ServiceType.CONEKTA.name().equals(applicationAccount.getService())) {
            return doInBackgroundConekta(params);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (!background) {
            if (progress != null && progress.isShowing()) {
                try {
                    progress.dismiss();
                } catch (Exception e) {
                    // If dismissal throws, the reference is dropped instead of letting the
                    // exception escape.
                    progress = null;
                }
            }
        }
        if(listener!=null){
            // Called on every completion, including when nothing was collected, because the
            // background methods report no failure.
            listener.onCollectComplete(applicationAccount);
        }
        PreferenceUtils.getInstance(context).storeBoolean("collect_accounts_in_progress", false);
        ((Activity)context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    private Void doInBackgroundStripe(Void... params) {
        TransactionEventService service = new TransactionEventService();
        if (newest) {
            // Stripe and Conekta use identical service calls with the same 30-day argument.
            service.updateChargeCollection(30, limit, context, applicationAccount);

        } else {
            service.populateChargeCollection(30, limit, context, applicationAccount);
        }
        return null;
    }


    private Void doInBackgroundConekta(Void... params) {
        TransactionEventService service = new TransactionEventService();
        if (newest) {
            service.updateChargeCollection(30, limit, context, applicationAccount);

        } else {
            service.populateChargeCollection(30, limit, context, applicationAccount);
        }
        return null;
    }

    private Void doInBackgroundPaypal(Void... params) {
        // The window runs from 30 days back to the start of tomorrow, so all of today's
        // transactions are included whatever the time.
        Date start = DateUtils.getDayInPast(30);
        Date end = DateUtils.getStartOfTheDay(DateUtils.getDayInFuture(1));
        String token = applicationAccount.getAccessToken();
        // The refresh-token field is used as the PayPal token secret here.
        String tokenSecret = applicationAccount.getRefreshToken();
        PaypalApiClassic api = Paypal.getApiClassic(new String[]{token, tokenSecret});
        TransactionSearchResponse response = api.retrieveTransactions(start, end);
        List<TransactionEvent> events = new ArrayList<>();
        if (response != null) {
            for (int i = 0; i < response.getSize(); i++) {
                // Only rows typed "Payment" become events; rows the converter returns as null are
                // skipped.
                if (response.getType(i).equals("Payment")) {
                    TransactionEvent event = TransactionEventUtils.fromClassicTransaction(applicationAccount, context, response, i);
                    if (event != null) {
                        events.add(event);
                    }
                }
            }
        }
        // Events are saved in one batch, and the save is skipped when nothing matched.
        if (events.size() > 0) {
            TransactionEvent.saveInTx(events);
        }
        return null;
    }


    public interface CollectDataAsyncListener {
        void onCollectComplete(ApplicationAccount applicationAccount);
    }
}
