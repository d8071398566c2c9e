/*
 * Shows one Stripe customer in three tabs (about, activity and billing) and lets the user edit,
 * delete, add or remove cards and start a new charge. The caller sets id and the other cached
 * fields through the setters before the view is created. onCreateView binds the layout and starts
 * LoadCustomerAsync, which fetches the Customer and then refreshes the cached fields, the card
 * rows and the about tab. onResume starts LoadCustomerTransactionsSafeAsync, which keeps this
 * customer's charges, counts the approved ones and sums a converted lifetime value. Edits and
 * deletions go through CustomerEventList with this fragment as Observer, and update() branches on
 * the returned OperationResult code to dismiss the progress dialog and reload.
 */
package co.obvolio.reskin.ui.customers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.obvolio.R;
import co.obvolio.api.net.response.CustomerDetailResponse;
import co.obvolio.api.net.response.ErrorResponse;
import co.obvolio.async.CustomerDetailAsyncTask;
import co.obvolio.async.SafeAsyncTask;
import co.obvolio.model.OperationResult;
import co.obvolio.model.stripe.CustomerEventList;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.model.sugar.TransactionEvent;
import co.obvolio.providers.TransactionEventService;
import co.obvolio.reskin.ui.charges.ChargesAdapter;
import co.obvolio.reskin.ui.charges.NewChargeActivity;
import co.obvolio.reskin.ui.settings.PlanListAdapter;
import co.obvolio.services.AccountsService;
import co.obvolio.ui.TransactionDetailsActivity;
import co.obvolio.ui.fragment.dialog.NewTransactionCustomerDialogFragment;
import co.obvolio.utils.AccountUtils;
import co.obvolio.utils.ActivityUtils;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.AppConfig;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.ConnectionUtils;
import co.obvolio.utils.CurrencyService;
import co.obvolio.utils.DateUtils;
import co.obvolio.utils.PreferenceUtils;
import co.obvolio.utils.PresentationService;
import co.obvolio.utils.UIUtils;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.stripe.Stripe;
import com.stripe.model.Card;
import com.stripe.model.Customer;
import com.stripe.model.Subscription;

import fr.tkeunebr.gravatar.Gravatar;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Observer receives CustomerEventList results. TaskResultListener covers customer detail results,
 * where only the failure callback does any work.
 */
public class CustomerDetailsNewFragment extends Fragment implements Observer, CustomerDetailAsyncTask.TaskResultListener {

    private static String TAG = "CustomerDetailsNewFragment";
    /**
     * Request code given to the card dialog fragments that target this fragment. A RESULT_OK
     * result with it reloads the customer.
     */
    public static final int DIALOG_FRAGMENT = 3;
    /**
     * Request code for the new charge screen. A RESULT_OK result with it reloads only the
     * transactions.
     */
    private static final int NEW_CHARGE_REQUEST_CODE = 1;
    /**
     * Request code for the plan screen. A RESULT_OK result with it reloads the customer.
     */
    private static final int PLAN_REQUEST_CODE = 2;

    /**
     * Self reference for anonymous listeners, where this would name the listener, used as the
     * dialogs' target fragment.
     */
    CustomerDetailsNewFragment fragment;

    /**
     * Also this fragment. It is passed to every CustomerEventList call so each result comes back
     * to update().
     */
    private Observer observer;
    private Activity activity;
    LayoutInflater inflater;
    /**
     * Set by setViewType before onCreateView. Any value containing billing opens the billing tab
     * first, and anything else opens about.
     */
    private String viewType = "";

    private CardsAdapter cardsAdapter;
    private ChargesAdapter chargesAdapter;
    /**
     * Holds only the charges whose customer id equals id. It is cleared and refilled in place, and
     * chargesAdapter, built on it, is then notified.
     */
    private List<TransactionEvent> mTransactionList;
    private LinearLayout chargesView;
    private View mRootView;

    /**
     * True while the about tab shows edit fields. In that state the delete button acts as save.
     */
    private boolean editMode;
    /**
     * Follows whether defaultCard is non-null, and is only kept in step through setDefaultCard.
     */
    private boolean allowCharge;

    /**
     * These views and the edit fields below are looked up in onActivityCreated, not bound in
     * onCreateView, so they stay null until then.
     */
    private View layoutName;
    private View layoutEmail;
    private View layoutPhone;
    private TextView customerName;
    private TextView textEmail;
    private TextView textName;
    private TextView textPhone;
    private EditText editEmail;
    private EditText editName;
    private EditText editPhone;

    /**
     * Cached customer values shown by updateView. They are filled from the setters before loading
     * and overwritten by updateCustomerData once the customer arrives.
     */
    private String name;
    private String id;
    private String email;
    private String defaultCard;
    private String phone;
    private String currency;
    /**
     * Creation time in seconds, which updateView multiplies by 1000.
     */
    private long created;

    /**
     * Written by LoadCustomerAsync.call and read by its onSuccess and the card and edit listeners.
     * It stays null until the first load completes.
     */
    private Customer customer;

    private CustomerDetailAsyncTask mCustomerDetailsAsyncTask;

    /**
     * Set by the transactions task: how many charges are approved, and the converted total of
     * qualifying charges in major currency units.
     */
    private int approvedCharges;
    private float CLV;

    /**
     * Built in onActivityCreated, or in showProgress if still null. It is shown before each
     * CustomerEventList call and dismissed in update().
     */
    ProgressDialog ringProgressDialog;
    /**
     * Kept from onCreateOptionsMenu so showMenu and hideMenu can change the new charge icon later.
     */
    Menu menu;
    MenuInflater menuInflater;

    @BindView(R.id.cardsView) LinearLayout cardsView;
    @BindView(R.id.containerAbout) View containerAbout;
    @BindView(R.id.containerActivity) View containerActivity;
    @BindView(R.id.containerBilling) View containerBilling;

    @BindView(R.id.progressViewActivity) View progressViewActivity;
    @BindView(R.id.cardViewActivity) View cardViewActivity;

    @BindView(R.id.buttonAbout) Button buttonAbout;
    @BindView(R.id.buttonActivity) Button buttonActivity;
    @BindView(R.id.buttonBilling) Button buttonBilling;
    @BindView(R.id.buttonEdit) Button buttonEdit;

    @BindView(R.id.textCards) TextView textCards;
    @BindView(R.id.textPlans) TextView textPlans;

    @BindView(R.id.buttonAddCard) Button buttonAddCard;

    @BindView(R.id.plansView) View plansView;
    @BindView(R.id.noCustomerPlansView) View noCustomerPlansView;
    @BindView(R.id.plansLayout) LinearLayout plansLayout;
    @BindView(R.id.buttonDeleteCustomer) Button buttonDeleteCustomer;
    @BindView(R.id.customerPlanList) TextView customerPlanList;

    private PlanListAdapter plansAdapter;

    /**
     * Rounds the avatar image loaded with Picasso.
     */
    Transformation transformation = new PresentationService.RoundTransformation();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu is not called for the fragment.
        setHasOptionsMenu(true);
        this.inflater = inflater;
        mRootView = inflater.inflate(R.layout.fragment_customer_details_new, container, false);
        // The @BindView fields can be used only after this line.
        ButterKnife.bind(this, mRootView);
        observer = this;
        activity = getActivity();
        fragment = this;
        setButtonOn(buttonAbout);
        editMode = false;
        setButtons();

        // The task captures id now, so id must be set through setId before the view is created,
        // and a later setId does not affect this load.
        requestCustomerData();
        PreferenceUtils.getInstance(getActivity()).getString("pref_user_logged_token");

        String currency = PreferenceUtils.getInstance(getActivity()).getString("default_currency");
        if (currency.isEmpty()) {
        }

        AccountsService.getActiveAccount();

        // For example, "billing" and "customer_billing" both open billing, while the empty default
        // opens about.
        if (viewType.contains("billing")){
            showBilling();
        }else{
            showAbout();
        }


        return mRootView;
    }

    /**
     * Takes effect on the first tab only if called before onCreateView.
     */
    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    /**
     * Used for the first load and again after plan, card and edit results. Each call starts a new
     * task.
     */
    private void requestCustomerData() {
        new LoadCustomerAsync(id).execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The new charge icon shows only once a default card is known. updateCards switches it
        // again after the cards load.
        AppLog.d(TAG, "updateCards", "default card: " + defaultCard + "allowCharge: " + allowCharge);
        this.menu = menu;
        this.menuInflater = inflater;
        inflater.inflate(R.menu.dashboard_menu, menu);
        if (defaultCard != null) {
            showMenu();
        }else {
            hideMenu();
        }
    }

    /**
     * Puts a Font Awesome credit card icon, sized for the action bar, on the new charge item.
     * Requires menu to be set by onCreateOptionsMenu.
     */
    private void showMenu(){
        menu.findItem(R.id.action_transaction_new).setIcon(
                new IconDrawable(getActivity(),
                        FontAwesomeIcons.fa_credit_card)
                        .colorRes(R.color.action_bar_item)
                        .actionBarSize());
    }

    private void hideMenu(){
        // Clears the icon, but the item itself stays in the menu.
        menu.findItem(R.id.action_transaction_new).setIcon(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // The item is handled only while a default card exists. Otherwise the tap falls through to
        // the superclass.
        if ((item.getItemId() == R.id.action_transaction_new) && defaultCard!=null) {
            // An edit in progress is discarded before leaving for the charge screen.
            if (editMode){
                disableEdit();
            }
            AppCompatActivity mActivity = (AppCompatActivity) getActivity();

            AnalyticsUtils.trackEvent("Tapped", "New Customer Charge");

            // The charge screen opens only with a connection. Without one, a toast explains why.
            if (ConnectionUtils.isConnectedToInternet(mActivity)) {
                newTransaction();
            } else {
                //Toast when trying to add a new transaction without internet connection
                Toast.makeText(mActivity, getActivity().getString(R.string.error_no_internet_transaction), Toast.LENGTH_LONG).show();
            }
            // Marked handled even when offline, so the tap is consumed.
            handled = true;
        } else
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * Switches a tab button to its active icon and blue text. A button with any other id only gets
     * the color change.
     */
    private void setButtonOn(Button button){
        switch (button.getId()){
            case R.id.buttonAbout:
                button.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.icon_about_active), null, null);
                break;
            case R.id.buttonActivity:
                button.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.icon_activity_active), null, null);
                break;
            case R.id.buttonBilling:
                button.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.icon_billing_active), null, null);
                break;
        }
        button.setTextColor(getResources().getColor(R.color.control_regular_blue));
    }

    /**
     * Reverse of setButtonOn: the normal icon and grey text.
     */
    private void setButtonOff(Button button){
        switch (button.getId()){
            case R.id.buttonAbout:
                button.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.icon_about_normal), null, null);
                break;
            case R.id.buttonActivity:
                button.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.icon_activity_normal), null, null);
                break;
            case R.id.buttonBilling:
                button.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.icon_billing_normal), null, null);
                break;
        }
        button.setTextColor(getResources().getColor(R.color.control_grey));
    }

    @Override
    public void onResume() {
        super.onResume();

        // The host must be an AppCompatActivity with a support action bar, which gets the centered
        // customer title.
        AppCompatActivity mActivity = (AppCompatActivity) getActivity();
        UIUtils.setActionBarTitleCentered(mActivity, mActivity.getSupportActionBar(), getResources().getString(R.string.title_customer), false, false);
        // Transactions reload on every resume, so returning from another screen shows new charges.
        updateData();
    }


    private void updateData() {
        new LoadCustomerTransactionsSafeAsync().execute();
    }

    /**
     * Swaps the read-only name, email and phone for edit fields prefilled from the cached values,
     * and turns the delete button into a save button. disableEdit reverses each of these steps.
     */
    private void enableEdit(){
        editMode = true;
        textName.setVisibility(View.GONE);
        textEmail.setVisibility(View.GONE);
        textPhone.setVisibility(View.GONE);
        layoutName.setBackgroundColor(getResources().getColor(R.color.control_light_grey));
        layoutEmail.setBackgroundColor(getResources().getColor(R.color.control_light_grey));
        layoutPhone.setBackgroundColor(getResources().getColor(R.color.control_light_grey));
        editName.setVisibility(View.VISIBLE);
        editEmail.setVisibility(View.VISIBLE);
        editPhone.setVisibility(View.VISIBLE);

        editName.setText(name);
        editEmail.setText(email);
        editPhone.setText(phone);
        // From here on, the same button's listener validates and saves instead of deleting.
        buttonDeleteCustomer.setText(getResources().getString(R.string.btn_save));
        buttonDeleteCustomer.setBackgroundDrawable(getResources().getDrawable(R.drawable.control_button_rounded));
        buttonEdit.setVisibility(View.GONE);
    }

    /**
     * Leaves editing without saving. Typed values stay in the hidden fields until enableEdit
     * overwrites them.
     */
    private void disableEdit(){
        editMode = false;
        textName.setVisibility(View.VISIBLE);
        textEmail.setVisibility(View.VISIBLE);
        textPhone.setVisibility(View.VISIBLE);

        layoutName.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        layoutEmail.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        layoutPhone.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        editName.setVisibility(View.GONE);
        editEmail.setVisibility(View.GONE);
        editPhone.setVisibility(View.GONE);

        buttonDeleteCustomer.setText(getResources().getString(R.string.btn_del_customer));
        buttonDeleteCustomer.setBackgroundDrawable(getResources().getDrawable(R.drawable.control_button_rounded_red));
        buttonEdit.setVisibility(View.VISIBLE);
    }

    /**
     * Wires the listeners once per created view. They read editMode, id and observer when clicked,
     * not when wired.
     */
    private void setButtons(){

        buttonDeleteCustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside edit mode, the button deletes the customer after a yes/no confirmation.
                if (!editMode) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(getResources().getString(R.string.dialog_delete_customer))
                            .setPositiveButton(getResources().getString(R.string.dialog_btn_dialog_yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    AnalyticsUtils.trackEvent(getActivity().getApplication(),
                                            getString(R.string.category_clicks),
                                            getString(R.string.action_click),
                                            getString(R.string.event_unlink_account));
                                    // The non-cancelable dialog stays up until update() receives
                                    // the delete result.
                                    showProgress();
                                    CustomerEventList.getInstance().deleteCustomer(id, observer);
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.dialog_btn_dialog_no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    AnalyticsUtils.trackEvent(getActivity().getApplication(),
                                            getString(R.string.category_clicks),
                                            getString(R.string.action_click),
                                            getString(R.string.event_unlink_cancel));
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }else{

                    // In edit mode the button saves. The name must not be blank, and the email
                    // must not be blank and must match Android's email pattern. The phone is not
                    // checked.
                    String sName = editName.getText().toString();
                    String sEmail = editEmail.getText().toString();
                    String sPhone = editPhone.getText().toString();

                    // The checks run in this order, so an email of only spaces reports missing
                    // rather than invalid.
                    if (sName.trim().equals("")){
                        Toast.makeText(activity, getResources().getString(R.string.error_name_missing), Toast.LENGTH_LONG).show();
                    } else if (sEmail.trim().equals("")){
                        Toast.makeText(activity, getResources().getString(R.string.error_email_missing), Toast.LENGTH_LONG).show();
                    } else if (!isValidEmail(sEmail)){
                        Toast.makeText(activity, getResources().getString(R.string.error_email_invalid), Toast.LENGTH_LONG).show();
                    }else{
                        // These flags compare the typed values with the shown text, ignoring case,
                        // so "abc" typed over "ABC" counts as unchanged. They only feed the
                        // analytics event.
                        boolean nameChanged = (!sName.equalsIgnoreCase(textName.getText().toString()))?true:false;
                        boolean emailChanged = (!sEmail.equalsIgnoreCase(textEmail.getText().toString()))?true:false;
                        boolean phoneChanged = (!sPhone.equalsIgnoreCase(textPhone.getText().toString()))?true:false;
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("Name", nameChanged);
                        params.put("Email", emailChanged);
                        params.put("Phone", phoneChanged);
                        AnalyticsUtils.trackEvent("Edited Customer Details", params);

                        // The save is sent even if no field changed.
                        showProgress();
                        // On success, update() leaves edit mode and reloads the customer.
                        CustomerEventList.getInstance().updateCustomer(id, sName, sEmail, sPhone, observer);
                    }

                }
            }
        });

        buttonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableEdit();
            }
        });

        buttonAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAbout();
            }
        });

        buttonActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActivity();
            }
        });

        buttonBilling.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBilling();
            }
        });

        // Opens the plan screen for this customer. A RESULT_OK result comes back with
        // PLAN_REQUEST_CODE and reloads the customer.
        noCustomerPlansView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, PlanCustomerActivity.class);
                intent.putExtra("customerId", id);
                startActivityForResult(intent, PLAN_REQUEST_CODE);
            }
        });

        buttonAddCard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentManager fm = getActivity()
                        .getSupportFragmentManager();
                AddCardDialogFragment df = new AddCardDialogFragment();
                // fragment is used here because inside the listener, this names the listener.
                // Using DIALOG_FRAGMENT routes the result to onActivityResult.
                df.setTargetFragment(fragment, DIALOG_FRAGMENT);
                Bundle args = new Bundle();
                args.putString("customerId", id);
                df.setArguments(args);
                df.show(fm, "AddCardDialogFragment");
            }
        });
    }

    /**
     * Only this tab shows the edit button. Unlike the other two tabs, it does not call
     * disableEdit, so an edit in progress stays open.
     */
    private void showAbout(){
        containerActivity.setVisibility(View.GONE);
        containerBilling.setVisibility(View.GONE);
        containerAbout.setVisibility(View.VISIBLE);
        buttonEdit.setVisibility(View.VISIBLE);

        setButtonOn(buttonAbout);
        setButtonOff(buttonActivity);
        setButtonOff(buttonBilling);
    }

    /**
     * Leaving the about tab ends any edit in progress before the tab is hidden.
     */
    private void showActivity(){
        if (editMode){
            disableEdit();
        }
        containerAbout.setVisibility(View.GONE);
        containerBilling.setVisibility(View.GONE);
        containerActivity.setVisibility(View.VISIBLE);
        buttonEdit.setVisibility(View.GONE);

        setButtonOn(buttonActivity);
        setButtonOff(buttonAbout);
        setButtonOff(buttonBilling);

        AnalyticsUtils.trackEvent("Viewed Customer Activity");
    }

    private void showBilling(){
        if (editMode){
            disableEdit();
        }
        containerAbout.setVisibility(View.GONE);
        containerActivity.setVisibility(View.GONE);
        containerBilling.setVisibility(View.VISIBLE);
        buttonEdit.setVisibility(View.GONE);

        setButtonOn(buttonBilling);
        setButtonOff(buttonAbout);
        setButtonOff(buttonActivity);

        AnalyticsUtils.trackEvent("Viewed Customer Billing Info");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Plan and card dialog results reload the customer, and a new charge result reloads only
        // the transactions. Any result other than RESULT_OK changes nothing.
        if (requestCode == PLAN_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                requestCustomerData();
            }
        }else if (requestCode == DIALOG_FRAGMENT) {
            if (resultCode == Activity.RESULT_OK) {
                requestCustomerData();
            }
        }else if (requestCode == NEW_CHARGE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                updateData();
            }
        }
    }

    /**
     * Copies the cached fields into the views. It needs the views looked up in onActivityCreated.
     */
    private void updateView(){
        textEmail.setText(email);
        ((TextView)mRootView.findViewById(R.id.textId)).setText(id);
        // A null or blank name shows as empty in both places. A null or blank phone shows N/A.
        if (name!=null && !name.trim().equals("")) {
            textName.setText(name);
            customerName.setText(name);
        }else{
            textName.setText("");
            customerName.setText("");
        }

        if (phone!=null && !phone.trim().equals("")){
            textPhone.setText(phone);
        }else{
            textPhone.setText("N/A");
        }

        String planList = "";

        // Joins plan names with commas. For example, plans Gold and Basic give "Gold, Basic".
        if ((customer != null && customer.getSubscriptions() != null)) {
            for (int i = 0; i < customer.getSubscriptions().getData().size(); i++) {
                Subscription sub = customer.getSubscriptions().getData().get(i);
                String plan = sub.getPlan().getName();
                if (!planList.isEmpty()){
                    planList += ", ";
                }
                planList += plan;
            }

            // Uses the singular for one: 1 subscription gives "1 PLAN", 3 give "3 PLANS" and 0
            // gives "0 PLANS".
            String plansCount = ""+String.valueOf(customer.getSubscriptions().getData().size()) + ((customer.getSubscriptions().getData().size() == 1)?" " + "PLAN":" " + "PLANS");
            textPlans.setText(plansCount);
        }else{
            textPlans.setText("");
        }

        // With no plans, the list text keeps whatever it showed before.
        if (!planList.isEmpty()) {
            customerPlanList.setText(planList);
        }
        noCustomerPlansView.setVisibility(View.VISIBLE);
        plansView.setVisibility(View.GONE);

        // created is in seconds and Date takes milliseconds, hence the factor of 1000. A created
        // value of 0 shows the epoch date.
        String customerSince = "" + DateUtils.formatDate(DateUtils.getMonthDayYearFormat(), new Date(created*1000));
        ((TextView)mRootView.findViewById(R.id.customerSince)).setText(customerSince);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // Built here because the activity is attached by now. showProgress builds one itself if
        // this has not run.
        ringProgressDialog = new ProgressDialog(activity);
        ringProgressDialog.setMessage("Please wait...");
        ringProgressDialog.setCancelable(false);

        // Looked up here rather than bound, and the updateView call below depends on them.
        layoutName = mRootView.findViewById(R.id.layoutName);
        layoutEmail = mRootView.findViewById(R.id.layoutEmail);
        layoutPhone = mRootView.findViewById(R.id.layoutPhone);
        textName = (TextView)mRootView.findViewById(R.id.textName);
        textEmail = (TextView)mRootView.findViewById(R.id.textEmail);
        textPhone = (TextView)mRootView.findViewById(R.id.textPhone);
        customerName = (TextView)mRootView.findViewById(R.id.customerName);
        editName = (EditText) mRootView.findViewById(R.id.editName);
        editEmail = (EditText) mRootView.findViewById(R.id.editEmail);
        editPhone = (EditText) mRootView.findViewById(R.id.editPhone);

        // A new empty list for the adapter, which the transactions task fills later.
        mTransactionList = new ArrayList<>();
        chargesView = (LinearLayout) mRootView.findViewById(R.id.chargesView);
        chargesAdapter = new ChargesAdapter(activity, mTransactionList);
        // The first render uses only the values passed through the setters, since the customer may
        // not be loaded yet.
        updateView();

        String url;
        // Builds a Gravatar URL for the cached email, with force404 and size 2048. If building it
        // throws NullPointerException, a fixed fallback address is used instead.
        try {
            url = Gravatar.init().with(email)
                    .force404()
                    .size(2048)
                    .build();
        } catch (NullPointerException ex) {
            url = Gravatar.init()
                    .with("test@example.com")
                    .force404()
                    .size(2048)
                    .build();
        }

        // Shows the logo while loading and on failure, and rounds the loaded image.
        Picasso.with(getActivity())
                .load(url)
                .placeholder(R.drawable.control_logo)
                .error(R.drawable.control_logo)
                .transform(transformation)
                .into(((ImageView)mRootView.findViewById(R.id.customerImage)));

        AnalyticsUtils.trackView(getString(R.string.view_customers_details));

    }

    /**
     * Builds the dialog if it is still missing, then shows it. Because it is not cancelable, only
     * dismissProgress removes it.
     */
    private void showProgress(){
        if (ringProgressDialog == null) {
            ringProgressDialog = new ProgressDialog(this.activity);
            ringProgressDialog.setMessage("Please wait...");
            ringProgressDialog.setCancelable(false);
        }
        ringProgressDialog.show();
    }

    /**
     * Does nothing when no dialog was ever built.
     */
    private void dismissProgress(){
        if (ringProgressDialog != null){
            ringProgressDialog.dismiss();
        }
    }

    /**
     * Within this class, called only from the menu item, after a default card and a connection are
     * confirmed. The request is started on the activity, not the fragment.
     */
    public void newTransaction(){
        Intent intent = new Intent(activity, NewChargeActivity.class);
        intent.putExtra("customerId", id);
        activity.startActivityForResult(intent, NEW_CHARGE_REQUEST_CODE);
    }

    private void showNewTransactionDialog() {
        // The dialog is shown only when AccountUtils accepts the account status.
        if (AccountUtils.checkAccountStatus(getActivity())) {
            FragmentManager fm = getActivity()
                    .getSupportFragmentManager();
            NewTransactionCustomerDialogFragment df = new NewTransactionCustomerDialogFragment();
            df.setTargetFragment(this, DIALOG_FRAGMENT);
            Bundle args = new Bundle();
            args.putString("customerId", id);
            df.setArguments(args);
            df.show(fm, "newTransactionDialog");
        }
    }

    /**
     * Rebuilds the activity list from mTransactionList. It hides the progress view, removes old
     * rows, then adds one row per charge with a divider between rows, so three charges give three
     * rows and two dividers.
     */
    private void updateCharges(){
        progressViewActivity.setVisibility(View.GONE);
        cardViewActivity.setVisibility(View.VISIBLE);

        chargesView.removeAllViews();
        if (mTransactionList != null && mTransactionList.size() > 0) {
            for (int i = 0; i < mTransactionList.size(); i++) {
                // Rows come straight from the adapter with no list view, so each call inflates new
                // views.
                View v = chargesAdapter.getView(i, null, null);
                // A final copy of i for the click listener, which looks the charge up when
                // clicked.
                final int index = i;
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Details open only when AppConfig does not block charge.details.
                        if (!AppConfig.getInstance().blocked("charge.details")) {
                            TransactionEvent transaction = mTransactionList.get(index);
                            Intent intent = new Intent(getActivity().getBaseContext(), TransactionDetailsActivity.class);
                            intent.putExtra("accountId", transaction.getAccountId());
                            intent.putExtra("transactionId", transaction.getTransactionId());
                            intent.putExtra("service", transaction.getService());

                            Activity activity = getActivity();
                            activity.startActivity(intent);
                            UIUtils.overrideActivityTransition(activity);
                        }
                    }
                });
                chargesView.addView(v);
                if (i != mTransactionList.size() - 1) {
                    View divider = inflater.inflate(R.layout.view_items_divider, chargesView, false);
                    chargesView.addView(divider);
                }
            }
        }
    }

    /**
     * Requires customer to be loaded, or it throws. The adapter is made again on each call, so it
     * marks the customer's current default card.
     */
    public void updateCards() {
        // The card rows are rebuilt from scratch on each load, with the same divider pattern as
        // the charge rows.
        AppLog.d(TAG, "updateCards", "default card: " + defaultCard);
        cardsAdapter = new CardsAdapter(activity, customer.getCards(), defaultCard);
        cardsAdapter.setList(customer.getCards());
        cardsAdapter.notifyDataSetChanged();
        // Removing the old rows first keeps repeated loads from duplicating them.
        cardsView.removeAllViews();
        if (customer.getCards() != null && customer.getCards().getData().size() > 0) {
            // Requires menu to be set by onCreateOptionsMenu by the time cards load.
            showMenu();
            // For example, 1 card gives "1 " plus the singular label, and 2 cards give "2 " plus
            // the plural label.
            String cardsCount = customer.getCards().getData().size()+" ";
            if (customer.getCards().getData().size() == 1) {
                cardsCount += getResources().getString(R.string.txt_divider_card);
                textCards.setText(cardsCount);
            } else {
                cardsCount += getResources().getString(R.string.txt_divider_cards);
                textCards.setText(cardsCount);
            }
            // A final copy for the listeners, so they keep the id used to draw these rows.
            final String customerId = id;
            for (int i = 0; i < customer.getCards().getData().size(); i++) {
                View v = cardsAdapter.getView(i, null, null);
                final Card card = (Card) cardsAdapter.getItem(i);
                AppLog.d(TAG, "updateCards", "card N: " + i);
                Button editCard = (Button)v.findViewById(R.id.buttonEditCard);
                Button removeCard = (Button)v.findViewById(R.id.buttonRemoveCard);
                editCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentManager fm = getActivity()
                                .getSupportFragmentManager();
                        EditCardDialogFragment df = new EditCardDialogFragment();
                        // This dialog also targets the fragment with DIALOG_FRAGMENT, so a
                        // RESULT_OK result reloads the customer.
                        df.setTargetFragment(fragment, DIALOG_FRAGMENT);
                        Bundle args = new Bundle();
                        args.putString("cardId", card.getId());
                        args.putString("customerId", customerId);
                        args.putString("cardLast4", card.getLast4());
                        args.putString("cardType", card.getType());
                        args.putInt("cardExpMonth", card.getExpMonth());
                        args.putInt("cardExpYear", card.getExpYear());
                        // Marks whether this card is the default. defaultCard must be non-null
                        // when the button is tapped.
                        args.putBoolean("cardDefault", (defaultCard.equals(card.getId())));
                        df.setArguments(args);
                        df.show(fm, "EditCardDialogFragment");
                    }
                });
                removeCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(getResources().getString(R.string.dialog_delete_card))
                                .setPositiveButton(getResources().getString(R.string.dialog_btn_dialog_yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        showProgress();
                                        // The result arrives in update(), which reloads the
                                        // customer when the card is removed.
                                        CustomerEventList.getInstance().deleteCard(customerId, card.getId(), observer);
                                    }
                                })
                                .setNegativeButton(getResources().getString(R.string.dialog_btn_dialog_no), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
                cardsView.addView(v);
                if (i != customer.getCards().getData().size() - 1) {
                    View divider = inflater.inflate(R.layout.view_items_divider, cardsView, false);
                    cardsView.addView(divider);
                }
            }
        } else {
            hideMenu();
            // With no cards, the text shows 0 with the plural label and the new charge icon is
            // cleared.
            String cardsCount = "0" + getResources().getString(R.string.txt_divider_cards);
            textCards.setText(cardsCount);
        }
    }

    /**
     * Null gives false. Otherwise the whole text must match Android's email pattern.
     */
    public static boolean isValidEmail(CharSequence target) {
        if (target == null)
            return false;
        else
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * A null currency falls back to usd.
     */
    public void setCurrency(String currency) {
        if(currency != null) {
            this.currency = currency;
        }else{
            this.currency = "usd";
        }
    }

    public void setId(String id){
        this.id = id;
    }

    public void setEmail(String email){
        this.email = email;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public void setDescription(String description) {
        // The description serves as the display name unless customer metadata later supplies one.
        this.name = description;
    }

    public void setDefaultCard(String card){
        // allowCharge and defaultCard stay in step only when defaultCard is set through this
        // method.
        defaultCard = card;
        allowCharge = (defaultCard != null);
    }

    /**
     * Refreshes the cached fields from the loaded customer. Metadata "name" and "phone" take
     * priority over the description and empty phone.
     */
    private void updateCustomerData(){
        if (customer!=null) {
            // Going through the setter refreshes allowCharge too.
            setDefaultCard(customer.getDefaultCard());
            email = customer.getEmail();
            id = customer.getId();
            created = customer.getCreated();
            Map<String, String> metadata = customer.getMetadata();
            name = (customer.getDescription());
            // Reset on each load, so a phone removed from metadata disappears.
            phone = "";
            if (metadata != null){
                // These locals shadow the fields, so the assignments below need this. to reach the
                // fields.
                String name = metadata.get("name");
                String phone = metadata.get("phone");
                if (name != null){
                    this.name = name;
                }
                if (phone != null){
                    this.phone = phone;
                }
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // The observer is removed on the first result. Each CustomerEventList call in this class
        // passes it again.
        observable.deleteObserver(this);

        // Data of any other type is ignored.
        if (data instanceof OperationResult) {

            OperationResult result = (OperationResult) data;

            // customer deleted
            if (15 ==
                    result.returnCode) {
                // After deletion the app moves to the customers screen.
                dismissProgress();
                ActivityUtils.startCustomersFragment(activity);
                AnalyticsUtils.trackEvent("Deleted Customer");
            // customer updated
            }else if (20 ==
                    result.returnCode) {
                // Edit mode ends before the reload, so refreshed values show in the read-only
                // views.
                disableEdit();
                dismissProgress();
                requestCustomerData();
            // card removed
            }else if (50 ==
                    result.returnCode) {
                dismissProgress();
                requestCustomerData();
                AnalyticsUtils.trackEvent("Removed Credit Card");
            }else if (60 ==
                    result.returnCode) {
                // This code redraws from the cached fields without a reload.
                dismissProgress();
                updateView();
            }else {
                // Any other code counts as an error. The toast shows the exception's message if
                // there is one, or else a generic message.
                dismissProgress();
                if (result.exception != null) {
                    String message = result.exception.getLocalizedMessage();
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity,
                            getResources().getString(R.string.error_unknown),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    @Override
    public void onSuccess(CustomerDetailResponse controlResponse) {
    }

    @Override
    public void onFailed(ErrorResponse e) {
        AppLog.d(TAG, "onCustomerDetailFailed", "ERROR:"+e.getDescription());
        // The view changes are posted with runOnUiThread, so this callback may run on another
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView clv = ((TextView)mRootView.findViewById(R.id.textCLV));
                TextView approvedCharges = ((TextView)mRootView.findViewById(R.id.customerApprovedCharges));
                clv.setText("N/A");
                approvedCharges.setText("N/A");
            }
        });

    }


    /**
     * Shows CLV in cents with the default currency. For example, a CLV of 25.5 becomes 2550 for
     * formatValueWithCentsWithCurrency. An empty preference falls back to USD.
     */
    void updateCustomerIndicators() {
        TextView clvText = (TextView) mRootView.findViewById(R.id.textCLV);
        TextView approvedChargesText = (TextView) mRootView.findViewById(R.id.customerApprovedCharges);

        // The cast drops any fraction of a cent, so 12.349 gives 1234.
        Integer clvValue = (int)(CLV*100.0);

        String currency = PreferenceUtils.getInstance(getActivity()).getString("default_currency");
        if (currency.isEmpty()) {
            currency = "USD";
        }
        clvText.setText(CurrencyService.formatValueWithCentsWithCurrency(clvValue, currency));
        approvedChargesText.setText(""+approvedCharges);
    }

    /**
     * Loads the active account's charges for this customer, then fills the activity list and
     * derives approvedCharges and CLV.
     */
    private class LoadCustomerTransactionsSafeAsync extends SafeAsyncTask<List<TransactionEvent>> {

        @Override
        protected void onPreExecute() throws Exception {
            ((AppCompatActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(true);
        }

        @Override
        public List<TransactionEvent> call() throws Exception {
            TransactionEventService service = new TransactionEventService();
            // Reads id when it runs, not when the task was created.
            return service.collectStripeChargesForCustomer(activity, AccountsService.getActiveAccount(), id);
        }

        @Override
        protected void onSuccess(final List<TransactionEvent> t) throws Exception {
            AppLog.d(TAG, "LoadCustomerTransactionsSafeAsync.onSuccess","onSuccess: "+t.size());
            // Creates the list if it is still missing.
            if (mTransactionList == null) {
                mTransactionList = new ArrayList<>();
            }

            int count = 0;
            double total = 0;

            String defaultCurrency = PreferenceUtils.getInstance(getActivity()).getString("default_currency");

            // Clearing before refilling makes a reload replace the list rather than append to it.
            mTransactionList.clear();
            for (TransactionEvent event: t) {
                // Only events whose customer id equals id are kept. Events with no customer id are
                // skipped.
                if (event.getCustomerId() != null && event.getCustomerId().equals(id)) {
                    mTransactionList.add(event);
                    // Every approved event counts here, refunded ones included.
                    if (event.isApproved()) {
                        count++;
                    }
                    // Only positive, captured, approved and unrefunded amounts add to the total.
                    // For example, an event of 2500 whose rate to the default currency is 1.0 adds
                    // 25.0, and the same event refunded adds nothing.
                    if (event.getAmount() > 0 && event.isCapture() && event.isApproved() && !event.isRefunded()) {
                        double charge = event.getAmount() / 100.0;
                        // The rate is asked for with the default currency first and the event's
                        // currency second.
                        double exchangeRate = CurrencyService.exchangeRateTo(getActivity(), defaultCurrency, event.getCurrency());
                        double exchanged = charge * exchangeRate;
                        total += exchanged;
                    }
                }
            }

            // Stored in fields so updateCustomerIndicators can show them.
            approvedCharges = count;
            CLV = (float)total;

            chargesAdapter.notifyDataSetChanged();
            updateCharges();
            updateCustomerIndicators();

            ((AppCompatActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(false);
        }

        @Override
        protected void onException(final Exception e) throws RuntimeException {
            AppLog.e(TAG, "LoadCustomerTransactionsSafeAsync.onException",e.getMessage());
            e.printStackTrace();

            // On failure both indicators show N/A. The activity progress view is not hidden here.
            TextView clvText = (TextView) mRootView.findViewById(R.id.textCLV);
            TextView approvedChargesText = (TextView) mRootView.findViewById(R.id.customerApprovedCharges);

            clvText.setText("N/A");
            approvedChargesText.setText("N/A");
            ((AppCompatActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(false);
        }
    }

    /**
     * Fetches the Stripe customer using the active account's access token and keeps it in the
     * outer customer field.
     */
    private class LoadCustomerAsync extends SafeAsyncTask<String>  {

        private String customerId;

        public LoadCustomerAsync(String customerId){
            this.customerId = customerId;
        }

        @Override
        public String call() throws Exception {
            ApplicationAccount account = AccountsService.getActiveAccount();
            // Stripe.apiKey is static, so this sets the key for every later Stripe call in the
            // process.
            Stripe.apiKey = account.getAccessToken();

            customer = Customer.retrieve(customerId);
            return "";
        }

        @Override
        protected void onException(final Exception e) throws RuntimeException {
            // A failed load is only logged, and the screen keeps the values passed through the
            // setters.
            AppLog.e(TAG, "LoadCustomerAsync onException", "message: " + e.getMessage() + " type: " + String.valueOf(e.getClass()));
        }

        @Override
        protected void onSuccess(final String t) throws Exception {

            AppLog.d(TAG, "onSuccess", "customer loaded successfully");
            AppLog.d(TAG, "onSuccess", customer.toString());

            // Order matters: updateCustomerData refreshes defaultCard and the cached fields that
            // updateCards and updateView then read.
            updateCustomerData();
            updateCards();
            updateView();
        }
    }
}
