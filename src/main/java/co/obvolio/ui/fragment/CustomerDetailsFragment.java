/*
 * Shows one Stripe customer's details and lets the user switch or cancel the customer's plan from
 * a spinner, delete the customer, or open a new-transaction dialog. The host fills the customer
 * fields through the setters before the fragment is shown. onCreateView builds the plan spinner
 * and starts LoadCustomerAsync to refresh those fields from Stripe, and onActivityCreated fills
 * the views, selects the current plan and loads the avatar. A confirmed spinner change goes
 * through savePlan or cancelPlan, then account checks, then SavePlanAsync, whose result is copied
 * back into the fields and redrawn by updateView. Deletion is handed to CustomerEventList, which
 * reports the outcome through update().
 */
package co.obvolio.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import co.obvolio.Constants;
import co.obvolio.R;
import co.obvolio.async.SafeAsyncTask;
import co.obvolio.model.ServiceType;
import co.obvolio.model.stripe.CustomerEvent;
import co.obvolio.model.stripe.CustomerEventList;
import co.obvolio.model.stripe.PlanEvent;
import co.obvolio.model.stripe.PlanEventList;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.services.AccountsService;
import co.obvolio.ui.fragment.dialog.NewTransactionCustomerDialogFragment;
import co.obvolio.utils.AccountUtils;
import co.obvolio.utils.ActivityUtils;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.ConnectionUtils;
import co.obvolio.utils.CurrencyService;
import co.obvolio.utils.DateUtils;
import co.obvolio.utils.UIUtils;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconButton;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.stripe.model.Customer;
import com.stripe.model.Subscription;

import fr.tkeunebr.gravatar.Gravatar;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so CustomerEventList can report the outcome of deleting this customer back
 * to update().
 */
public class CustomerDetailsFragment extends Fragment implements Observer {

    /**
     * Log tag passed to every AppLog call in this class.
     */
    private static String TAG = "CustomerDetailsFragment";
    /**
     * Request code given to setTargetFragment so the new-transaction dialog can identify this
     * fragment as its caller.
     */
    public static final int DIALOG_FRAGMENT = 3;
    private View mRootView;
    private Activity activity;
    private String email;
    private String id;
    /**
     * Creation time in seconds since the epoch; updateView multiplies it by 1000 to get the
     * milliseconds Date expects.
     */
    private long created;
    private String description;
    private int balance;
    private String currency;
    private String status;
    /**
     * Holds either a plan name or a plan id, since a confirmed change stores an id here, so every
     * lookup tries findPlan first and falls back to findPlanById.
     */
    private String plan;
    Transformation transformation = new RoundTransformation();
    /**
     * A spinner position, not a plan id: the position of the last accepted plan, with 0 meaning no
     * plan. It is -1 until onActivityCreated sets it, and undoSpinner restores it when a change is
     * declined.
     */
    private int prevPlanId;

    private Spinner mInputPlan;
    private ArrayAdapter<String> mInputPlanAdapter;
    private AdapterView.OnItemSelectedListener planListener;
    private IconButton recycleButton;
    /**
     * This fragment kept as a field so the anonymous click listeners can pass it to deleteCustomer
     * as the Observer.
     */
    private Observer observer;
    AccountsService accountsService;
    ProgressDialog ringProgressDialog;
    /**
     * One-shot flag: while true, the next onItemSelected call is swallowed and the flag cleared,
     * so selections made by code do not open a confirmation dialog.
     */
    private boolean inhibitSpinner;
    private String defaultCard;

    /**
     * Active account fetched in savePlan or cancelPlan; verifyStripeAccount reads it afterwards.
     */
    ApplicationAccount mAccount;

    public CustomerDetailsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        inhibitSpinner = false;
        prevPlanId = -1;

        mRootView = inflater.inflate(R.layout.fragment_customer_details, container, false);
        observer = this;
        activity = getActivity();

        mInputPlan = (Spinner) mRootView.findViewById(R.id.planList);

        // Position 0 is always the no-plan entry, so a plan's spinner position is one more than
        // its index in PlanEventList, and the listener treats position 0 as a cancel request.
        List<String> list = new ArrayList<>();
        // adding no plan to list
        list.add(getResources().getString(R.string.text_no_plan));

        // adding other plans to list
        List<PlanEvent> planList = PlanEventList.getInstance().getList();
        for (Iterator<PlanEvent> iterator = planList.iterator(); iterator.hasNext();) {
            PlanEvent planEvent = iterator.next();
            list.add(planEvent.getName());
        }

        accountsService = new AccountsService();

        mInputPlanAdapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item, list);

        mInputPlanAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mInputPlan.setAdapter(mInputPlanAdapter);

        planListener = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       final int position, long id) {
                final String planName = mInputPlanAdapter.getItem(position);

                final int pos = position; // must be declared final

                // Consumes the flag set by undoSpinner or onActivityCreated, so their own
                // setSelection calls never reach the dialogs below.
                if (inhibitSpinner) {
                    inhibitSpinner = false;
                    return;
                }

                // Position 0 asks to cancel the subscription and any other position asks to switch
                // to the named plan. Declining either dialog puts the spinner back through
                // undoSpinner, and accepting runs cancelPlan or savePlan.
                if (pos == 0) {
                    // No plan is selected
                    AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setTitle("Plan")
                            .setMessage("Cancel " + email + " subscription?")
                            .setCancelable(false)
                            .setNegativeButton(getResources().getString(R.string.btn_cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            undoSpinner();
                                        }
                                    })
                            .setPositiveButton(getResources().getString(R.string.btn_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            cancelPlan();
                                        }
                                    }).create();
                    dialog.show();
                } else {
                    AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setTitle("Plan")
                            .setMessage("Change " + email + " plan to " + planName + "?")
                            .setCancelable(false)
                            .setNegativeButton(getResources().getString(R.string.btn_cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            undoSpinner();
                                        }
                                    })
                            .setPositiveButton(getResources().getString(R.string.btn_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Turns the visible name into the plan id, so plan
                                            // holds an id from here on. prevPlanId moves to the
                                            // new position before saving, so a later declined
                                            // change reverts to this choice.
                                            plan = PlanEventList.getInstance().findPlan(mInputPlan.getItemAtPosition(pos).toString()).getId();
                                            prevPlanId = pos;

                                            savePlan();
                                        }
                                    }).create();
                    dialog.show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Clears the flag so a pending swallow cannot carry over to a later real
                // selection.
                inhibitSpinner = false;
            }
        };

        mInputPlan.setOnItemSelectedListener(planListener);

        // Uses the id given by setId; on success the loaded values overwrite those set by the host
        // and the views are redrawn.
        new LoadCustomerAsync(id).execute();

        return mRootView;

    }

    /**
     * Returns early when the spinner already shows the previous position; arming the flag then
     * would leave it set with no programmatic selection to consume it, and it would swallow the
     * user's next pick.
     */
    private void undoSpinner() {
        if (mInputPlan.getSelectedItemPosition() == prevPlanId) {
            return;
        }

        inhibitSpinner = true;

        // The flag armed above makes the listener skip the callback this selection triggers.
        mInputPlan.setSelection(prevPlanId);
    }

    /**
     * Redraws the text views from the fields; runs once the activity exists and again after each
     * finished load or save.
     */
    private void updateView() {
        ((TextView) mRootView.findViewById(R.id.txtCustomerEmail)).setText(email);
        ((TextView) mRootView.findViewById(R.id.txtCustomerId)).setText(id);

        ((TextView) mRootView.findViewById(R.id.txtCustomerCreated)).setText(DateUtils
                .formatDate(DateUtils.getMonthDayYearFormat(), new Date(created * 1000L)));
        ((TextView) mRootView.findViewById(R.id.txtCustomerDescription)).setText(description);

        ((TextView) mRootView.findViewById(R.id.txtCustomerBalance)).setText(CurrencyService
                .formatValueWithCentsWithCurrency(balance, currency));

        ((TextView) mRootView.findViewById(R.id.txtCustomerStatus)).setText(status);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getting action bar from hosted activity
        final AppCompatActivity activity = (AppCompatActivity) getActivity();

        UIUtils.setActionBarTypeface(activity,
                activity.getSupportActionBar(), this.getActivity().getString(R.string.title_customer_details));


        // The progress dialog is only created here, so showProgress and dismissProgress work only
        // after onActivityCreated has run.
        ringProgressDialog = new ProgressDialog(activity);
        ringProgressDialog.setMessage("Please wait...");
        ringProgressDialog.setCancelable(false);

        recycleButton = (IconButton) mRootView
                .findViewById(R.id.recycleButton);
        // Deleting asks for confirmation first; on yes the progress dialog is shown and
        // CustomerEventList deletes the customer, reporting back to update(), which closes the
        // dialog.
        recycleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


                builder.setMessage(getResources().getString((R.string.dialog_delete_customer)))
                        .setPositiveButton(getResources().getString(R.string.dialog_btn_dialog_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Action selection
                                AnalyticsUtils.trackEvent(getActivity().getApplication(),
                                        getString(R.string.category_clicks), getString(R.string.action_click),
                                        getString(R.string.event_unlink_account));

                                ringProgressDialog.show();

                                CustomerEventList.getInstance().deleteCustomer(id, observer);
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.dialog_btn_dialog_no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // cancel the dialog
                                AnalyticsUtils.trackEvent(getActivity().getApplication(),
                                        getString(R.string.category_clicks), getString(R.string.action_click),
                                        getString(R.string.event_unlink_cancel));
                                dialog.cancel();
                            }
                        });
                // create alert dialog
                AlertDialog alert = builder.create();
                // show it
                alert.show();
            }
        });

        updateView();

        // Armed before the selection below so the listener skips the callback it causes instead of
        // asking to change the plan.
        inhibitSpinner = true;

        // If plan matches neither a name nor an id, the spinner shows no plan at position 0;
        // otherwise the position of the plan's name is both stored and selected.
        PlanEvent pl = PlanEventList.getInstance().findPlan(plan);

        if (pl == null) {
            pl = PlanEventList.getInstance().findPlanById(plan);
        }

        if (pl == null) {
            prevPlanId = 0;

            mInputPlan.setSelection(0);
        } else {
            prevPlanId = mInputPlanAdapter.getPosition(pl.getName());

            mInputPlan.setSelection(mInputPlanAdapter.getPosition(pl.getName()));
        }

        String convertedImageURL;

        // If the Gravatar builder throws NullPointerException, a fixed fallback address is used,
        // so a URL always exists. force404 makes Gravatar answer 404 when no image exists, which
        // makes Picasso show the error drawable.
        try {
            convertedImageURL = Gravatar.init().with(email).force404().size(2048)
                    .build();
        } catch (NullPointerException e) {
            convertedImageURL = Gravatar.init().with("test@gmail.com").force404().size(2048)
                    .build();
        }

        // Loads asynchronously, showing the placeholder while loading and on failure, and crops
        // the result to a 100 pixel circle with RoundTransformation.
        Picasso.with(getActivity())
                .load(convertedImageURL)
                .placeholder(R.drawable.avatar_placeholder)
                .error(R.drawable.avatar_placeholder)
                .transform(transformation)
                .into(((ImageView) mRootView.findViewById(R.id.imgCustomer)));

        // sending analytics info
        AnalyticsUtils.trackView(activity.getApplication(),
                getString(R.string.view_customers_details));

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Reuses the dashboard menu; onOptionsItemSelected handles only its new-transaction item
        // and passes the rest to the superclass.
        inflater.inflate(R.menu.dashboard_menu, menu);

        menu.findItem(R.id.action_transaction_new).setIcon(
                new IconDrawable(getActivity(), FontAwesomeIcons.fa_credit_card).colorRes(
                        R.color.action_bar_item).actionBarSize());

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean isHandled;

        // Opening the dialog needs a connection; without one only a toast is shown. Either way the
        // item counts as handled.
        if (item.getItemId() == R.id.action_transaction_new) {
            // sends analytics info
            AnalyticsUtils.trackEvent(this.getActivity().getApplication(),
                    getString(R.string.category_clicks),
                    getString(R.string.action_click),
                    getString(R.string.event_new_transaction));

            if (ConnectionUtils.isConnectedToInternet(getActivity())) {
                newTransaction();
            } else {
                Toast.makeText(getActivity(),
                        getActivity().getString(R.string.error_no_internet_transaction), Toast.LENGTH_LONG).show();
            }

            isHandled = true;
        } else {
            isHandled = super.onOptionsItemSelected(item);
        }

        return isHandled;
    }


    /**
     * Crops the centre square of any source bitmap into a fixed 100 by 100 output clipped to a
     * circle of radius 50 centred at 49.5, 49.5. The source is recycled because Picasso requires a transformation to
     * recycle its input when it returns a new bitmap.
     */
    private class RoundTransformation implements Transformation {
        /**
         * Output is always 100 by 100 whatever the source size; only the centred square of the
         * source is drawn, scaled to fit.
         */
        @Override
        public Bitmap transform(Bitmap source) {
            int width = 100;
            int height = 100;
            Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            Path path = new Path();
            // For 100 by 100 the circle has centre 49.5, 49.5 and radius 50, so everything drawn
            // afterwards is clipped to it.
            path.addCircle(((float) width - 1) / 2, ((float) height - 1) / 2, (Math.min(((float) width), ((float) height)) / 2), Path.Direction.CCW);

            canvas.clipPath(path);
            Bitmap bitmap = source;
            // Example: a 300 by 200 source gives size 200, left 50 and top 0, so the rectangle
            // 50,0 to 250,200 is scaled into 0,0 to 100,100.
            int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
            int left = (bitmap.getWidth() - size) / 2;
            int top = (bitmap.getHeight() - size) / 2;
            canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, width, height), null);
            // Recycled only after drawing; the source must not be used after this point.
            source.recycle();
            return output;
        }

        @Override
        public String key() {
            // Constant key, so Picasso treats every use as the same transformation when it builds
            // cache keys.
            return "round()";
        }
    }

    private void verifyStripeAccount() {
        AppLog.v(TAG, "verifyStripeAccount", "started");

        // Outside development mode, plan changes only proceed to processCustomer when the active
        // account can take charges; otherwise a toast is shown and the progress dialog dismissed.
        if (!mAccount.isChargeAccount()) {
            Toast.makeText(getActivity(), "Your Stripe account is not activated. Please activate it in order to accept transactions", Toast.LENGTH_LONG).show();
            dismissProgress();
        } else {
            processCustomer();
        }
    }

    private void showProgress() {
        ringProgressDialog.show();
    }

    private void dismissProgress() {
        ringProgressDialog.dismiss();
    }

    /**
     * Resolves the current plan by name or id and starts a non-cancelling save with its id; the
     * plan must resolve because getId is called on the result directly.
     */
    private void processCustomer() {

        PlanEvent plan = PlanEventList.getInstance().findPlan(this.plan);

        if (plan == null) {
            plan = PlanEventList.getInstance().findPlanById(this.plan);
        }

        new SavePlanAsync(id, plan.getId(), false).execute();

    }

    /**
     * Shows progress first; a missing or non-Stripe account returns without starting any save.
     */
    private void cancelPlan() {
        showProgress();

        new AccountsService();
        mAccount = AccountsService.getActiveAccount();

        if (mAccount == null || !mAccount.getService().equals(ServiceType.STRIPE.name())) {
            return;
        }

        // In non-development mode the cancelling save below only starts when the account can take
        // charges.
        if (!Constants.DEV && !mAccount.isChargeAccount()) {
            Toast.makeText(getActivity(), "Your Stripe account is not activated. Please activate it in order to accept transactions", Toast.LENGTH_LONG).show();
            dismissProgress();
            return;
        }

        PlanEvent plan = PlanEventList.getInstance().findPlan(this.plan);

        if (plan == null) {
            plan = PlanEventList.getInstance().findPlanById(this.plan);
        }

        // In cancelling mode SavePlanAsync acts on the customer's current subscription; the plan
        // id it gets is read only when not cancelling.
        new SavePlanAsync(id, plan.getId(), true).execute();
    }

    /**
     * Shows progress, then requires an active Stripe account. DEV mode goes straight to
     * processCustomer; otherwise verifyStripeAccount first checks that the account can take
     * charges.
     */
    private void savePlan() {
        showProgress();

        new AccountsService();
        mAccount = AccountsService.getActiveAccount();

        if (mAccount == null || !mAccount.getService().equals(ServiceType.STRIPE.name())) {
            return;
        }

        if (Constants.DEV) {
            processCustomer();
        } else {
            verifyStripeAccount();
        }
    }

    /**
     * Both modes open the same dialog; DEV mode only adds a debug log.
     */
    public void newTransaction() {

        if (Constants.DEV) {

            AppLog.d(TAG, "newTransaction",
                    "Application in DEVELOPMENT mode");
            showNewTransactionDialog();

        } else {

            showNewTransactionDialog();
        }
    }

    private void showNewTransactionDialog() {

        // The dialog opens only when AccountUtils accepts the account status for this activity.
        if(AccountUtils.checkAccountStatus(getActivity())) {

            FragmentManager fm = getActivity().getSupportFragmentManager();
            NewTransactionCustomerDialogFragment df = new NewTransactionCustomerDialogFragment();
            df.setTargetFragment(this, DIALOG_FRAGMENT);

            Bundle args = new Bundle();
            // The dialog receives the customer under the key "customerId".
            args.putString("customerId", id);

            df.setArguments(args);

            df.show(fm, "newTransactionDialog");
        }
    }

    /**
     * A null currency falls back to "usd"; the async tasks assign currency directly from the event
     * and do not get this default.
     */
    public void setCurrency(String currency) {

        if (currency != null) {
            this.currency = currency;
        } else {
            this.currency = "usd";
        }
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public void setDefaultCard(String card) { this.defaultCard = card; }

    /**
     * Reads data as an int, so it must be an Integer. Both handled codes remove this observer and
     * close the progress dialog, so later notifications no longer reach the fragment; any other
     * code is ignored and leaves it registered.
     */
    @Override
    public void update(Observable observable, Object data) {

        switch ((int) data) {
            case 15:
                // customer deleted

                // remove the observer from the notifier
                observable.deleteObserver(this);

                ringProgressDialog.dismiss();

                // On success the screen returns to the customers list, since this customer no
                // longer exists.
                ActivityUtils.startCustomersFragment(activity);

                break;

            case 14:
                // deleting the customer failed

                // remove the observer from the notifier
                observable.deleteObserver(this);

                ringProgressDialog.dismiss();

                Toast.makeText(activity,
                        activity.getResources().getText(R.string.error_unknown),
                        Toast.LENGTH_SHORT).show();

                break;

            default:
                break;
        }
    }

    /**
     * Fetches the customer from Stripe in call(), turns it into a CustomerEvent and adds it to the
     * shared CustomerEventList; onSuccess then copies the event into the fragment's fields and
     * redraws. The returned string carries no data.
     */
    private class LoadCustomerAsync extends SafeAsyncTask<String> {

        private String customerId;
        private CustomerEvent event;

        public LoadCustomerAsync(String customerId) {
            this.customerId = customerId;
        }

        @Override
        public String call() throws Exception {

            Customer cus;
            cus = Customer.retrieve(customerId);

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("id", customerId);

            event = CustomerEventList.getInstance().makeCustomerEvent(cus);

            CustomerEventList.getInstance().addCustomer(event);

            return "";
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            // Failure is only logged; the fields keep the values the host set through the setters.
            AppLog.e(TAG,
                    "LoadCustomerAsync onException",
                    "message: " + e.getMessage() + " type: "
                            + e.getClass());
        }

        @Override
        protected void onSuccess(final String result) throws Exception {

            AppLog.d(TAG, "onSuccess",
                    "setting saved successfully");
            AppLog.d(TAG, "onSuccess",
                    "result: " + result);

            // The plan is not copied, so the spinner keeps the selection made in
            // onActivityCreated.
            email = event.getEmail();
            id = event.getCustomerId();
            created = event.getDate();
            description = event.getDescription();
            balance = event.getBalance();
            currency = event.getCurrency();
            status = event.getStatus();

            updateView();
        }
    }

    /**
     * Changes or cancels the customer's subscription on Stripe in call(), records the new plan and
     * status on the customer's CustomerEvent, then copies that event into the fragment's fields
     * and closes the progress dialog.
     */
    private class SavePlanAsync extends SafeAsyncTask<String> {

        private String customerId;
        private String subscriptionId;
        private boolean cancelling;
        private CustomerEvent event;

        public SavePlanAsync(String customerId, String subscriptionId, boolean cancelling) {
            this.customerId = customerId;
            this.subscriptionId = subscriptionId;
            this.cancelling = cancelling;

            event = null;
        }

        @Override
        public String call() throws Exception {
            showProgress();

            Customer cus;
            cus = Customer.retrieve(customerId);
            // A non-null getSubscription marks a legacy single subscription, which is changed
            // through the customer; otherwise the first entry of the subscriptions list is used,
            // or null when the list is missing or empty.
            Subscription currentSubscription = cus.getSubscription();
            boolean legacy = false;


            if (currentSubscription == null) {
                currentSubscription = cus.getSubscriptions() == null ||
                        cus.getSubscriptions().getData().isEmpty() ? null :
                        cus.getSubscriptions().getData().get(0);
            } else {
                legacy = true;
            }

            // The event found in the shared list is the object changed below and read back in
            // onSuccess.
            event = CustomerEventList.getInstance().findCustomer(customerId);

            // at_period_end false makes Stripe end the subscription immediately rather than at the
            // end of the billing period; the event is then marked canceled.
            if (cancelling) {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("at_period_end", false);
                // Stripe errors from these calls are returned as the result instead of thrown, so
                // onSuccess still runs: it logs the message, redraws with the unchanged status and
                // dismisses progress.
                try {
                    currentSubscription.cancel(params).toString();
                } catch (Exception e) {
                    return e.getMessage();
                }
                event.setStatus("canceled");
            } else {
                event.setPlan(subscriptionId);

                // With no subscription a new one is created on the chosen plan; otherwise the
                // existing one is switched to it, through the customer for a legacy subscription
                // or through the subscription itself.
                if (currentSubscription == null) {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("plan", subscriptionId);
                    try {
                        cus.createSubscription(params);
                    } catch (Exception e) {
                        return e.getMessage();
                    }
                    event.setStatus("active");
                } else {

                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("plan", subscriptionId);
                    try {
                        if (legacy) {
                            cus.updateSubscription(params);
                        } else {
                            currentSubscription.update(params);
                        }
                    } catch (Exception e) {
                        return e.getMessage();
                    }
                    event.setStatus("active");
                }
            }

            return "Success";
        }


        @Override
        protected void onException(Exception e) throws RuntimeException {
            AppLog.e(TAG,
                    "SavePlanAsync onException",
                    "message: " + e.getMessage() + " type: "
                            + e.getClass());

            // Closes the non-cancelable progress dialog when call() throws outside its try blocks,
            // for example from Customer.retrieve.
            dismissProgress();
        }

        @Override
        protected void onSuccess(final String result) throws Exception {

            AppLog.d(TAG, "onSuccess",
                    "setting saved successfully");
            AppLog.d(TAG, "onSuccess",
                    "result: " + result);

            // Copies the event's state, including the status set in call(), back into the fields
            // before redrawing.
            email = event.getEmail();
            id = event.getCustomerId();
            created = event.getDate();
            description = event.getDescription();
            balance = event.getBalance();
            currency = event.getCurrency();
            status = event.getStatus();

            updateView();
            dismissProgress();
        }
    }
}
