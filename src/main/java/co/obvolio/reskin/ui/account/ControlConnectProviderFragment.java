/*
 * Lets the user link a Stripe or PayPal classic account to their Control account from the connect
 * screen. A button click launches the provider's login activity from the host activity with a
 * request code: 1 for Stripe, 111 for PayPal. onActivityResult routes the result by that code to a
 * handler, which reads the returned tokens and hands them to LinkProviderAsync. That task reports
 * back through onLinkSuccess or onLinkFailed. On success, the Stripe branch builds and activates
 * the local account, resets cached lists and starts data collection, while the PayPal branch
 * collects data for the account it saved before linking.
 */
package co.obvolio.reskin.ui.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.obvolio.Constants;
import co.obvolio.Control;
import co.obvolio.R;
import co.obvolio.api.ControlApi;
import co.obvolio.api.model.ControlToken;
import co.obvolio.api.model.PaypalClassicToken;
import co.obvolio.api.model.PaypalPersonalData;
import co.obvolio.api.model.StripeToken;
import co.obvolio.api.net.response.ErrorResponse;
import co.obvolio.async.CollectDataAsync;
import co.obvolio.async.LinkProviderAsync;
import co.obvolio.model.ServiceType;
import co.obvolio.model.stripe.CustomerEventList;
import co.obvolio.model.stripe.PlanEventList;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.paypalapi.Paypal;
import co.obvolio.paypalapi.PaypalApiClassic;
import co.obvolio.paypalapi.model.classic.common.ErrorData;
import co.obvolio.paypalapi.model.classic.perm.GetBasicPersonalDataResponse;
import co.obvolio.paypalapi.model.classic.perm.PersonalAttribute;
import co.obvolio.paypalapi.model.classic.perm.PersonalData;
import co.obvolio.paypalapi.model.classic.perm.PersonalDataList;
import co.obvolio.paypalapi.model.classic.perm.RequestPermissionsResponse;
import co.obvolio.providers.TransactionEventService;
import co.obvolio.services.AccountsService;
import co.obvolio.services.PushManagerService;
import co.obvolio.ui.ConnectActivity;
import co.obvolio.ui.fragment.dialog.ExceededTrialDialogFragment;
import co.obvolio.ui.oauth.PaypalActivityClassic;
import co.obvolio.ui.oauth.PaypalActivityREST;
import co.obvolio.ui.oauth.StripeActivity;
import co.obvolio.utils.AccountUtils;
import co.obvolio.utils.ActivityUtils;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.ApplicationAccountUtils;
import co.obvolio.utils.ConnectionUtils;
import co.obvolio.utils.PreferenceUtils;
import co.obvolio.utils.UIUtils;

import com.google.android.gcm.GCMRegistrar;
import com.stripe.model.Account;

import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so it can be passed to the customer and plan list requests, and
 * LinkProviderListener to receive the outcome of LinkProviderAsync.
 */
public class ControlConnectProviderFragment extends Fragment implements Observer, LinkProviderAsync.LinkProviderListener {

	private static String TAG = "ControlConnectProviderFragment";
	private View view;
	private TextView buttonLogout;
	private ImageView connectStripeButton;
	private ConnectActivity activity;
	/**
	 * Name given to the Stripe account built in onLinkSuccess, formed from the next account id;
	 * onActivityCreated recomputes it after onCreateView, so the later value is the one used.
	 */
	private String mAccountName;
	private AccountsService mAccountService;
	private CardView connectPaypalButton;

	/**
	 * When true, onCreateView launches the Stripe flow at once and onActivityCreated hides the
	 * Stripe button; it is read only in those callbacks, so setBlind takes effect only if called
	 * before the view is created.
	 */
	private boolean blind = false;
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_control_connect_provider, container, false);

		// Cast without a check: the fragment must be hosted by a ConnectActivity, or this throws
		// ClassCastException.
		this.activity = (ConnectActivity) getActivity();

		connectStripeButton = (ImageView) view.findViewById(R.id.cardButtonStripe);
		connectPaypalButton = (CardView) view.findViewById(R.id.cardButtonPaypal);
		
		mAccountService = new AccountsService();
		mAccountName = "ControlAccount" + AccountsService.getNextAccountId();

		buttonLogout = (TextView) view.findViewById(R.id.connectLogoutLink);

		setWatchers();

		if(blind) startStripeActivity();
		
		return view;
		
	}
	
	public void setBlind(boolean blind){
		this.blind = blind;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Permits every operation on the main thread, including network access, which the PayPal
		// token request, the personal data lookup and the Stripe Account.retrieve calls below
		// perform synchronously on the UI thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		mAccountService = new AccountsService();
		mAccountName = "ControlAccount" + AccountsService.getNextAccountId();

		if(blind){
			connectStripeButton.setVisibility(View.GONE);
		}else {
			connectStripeButton.setVisibility(View.VISIBLE);
		}
		
		// The PayPal card is hidden whatever the blind flag says.
		connectPaypalButton.setVisibility(View.GONE);
		
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsUtils.trackView(getString(R.string.view_stripe));
	}


	private void setWatchers() {
	
		buttonLogout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doLogout();
			}
		});

		// Returns false so the touch is not consumed and the click listener set below still fires.
		connectStripeButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		connectPaypalButton.setOnTouchListener(new View.OnTouchListener(){

			// Darkens the card while pressed and restores the regular colour on release or cancel;
			// returning false leaves the click itself to the click listener.
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					connectPaypalButton.setCardBackgroundColor(getResources().getColor(R.color.brand_darkblue));
				}
				if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction()==MotionEvent.ACTION_UP) {
					connectPaypalButton.setCardBackgroundColor(getResources().getColor(R.color.control_regular_blue));
				}

				return false;
			}
		});

		connectStripeButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				AnalyticsUtils.trackEvent(getString(R.string.event_connected_stripe_account));
				startStripeActivity();
			}
		});

		connectPaypalButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				startPaypalClassicActivity();
			}
		});

	}
	

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}


	/**
	 * Asks for confirmation first; only the positive button calls AccountUtils.logout, while the
	 * negative one just cancels the dialog.
	 */
	public void doLogout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(getResources().getString(R.string.dialog_signout_question)).setPositiveButton(getResources().getString(R.string.dialog_btn_dialog_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				AccountUtils.logout(activity);		
			}
		}).setNegativeButton(getResources().getString(R.string.dialog_btn_dialog_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	
	/**
	 * Passes the Stripe client credentials, callback and read_write scope to StripeActivity;
	 * request code 1 is what onActivityResult maps to handleStripeConnectResult.
	 */
	private void startStripeActivity() {

		Intent stripeActivity = new Intent(activity, StripeActivity.class);
		stripeActivity.putExtra("clientId", Control.getString10());
		stripeActivity.putExtra("clientSecret", Control.getString11());
		stripeActivity.putExtra("callbackUrl",Control.getString12());
		stripeActivity.putExtra("scope", "read_write");
		activity.startActivityForResult(stripeActivity, 1);
		UIUtils.overrideActivityTransition(activity);

	}
	
	private void startPaypalRESTActivity() {

		Intent paypalActivity = new Intent(activity, PaypalActivityREST.class);
		paypalActivity.putExtra("clientId", Control.getString30());
		paypalActivity.putExtra("clientSecret", Control.getString31());
		paypalActivity.putExtra("callbackUrl","https://android.paypal.connect.demo/auth");
		paypalActivity.putExtra("isLiveMode", false);
		paypalActivity.putExtra("scope", "openid profile email");
		activity.startActivityForResult(paypalActivity, 111);
		UIUtils.overrideActivityTransition(activity);

	}

	/**
	 * Fetches a PayPal classic request token, using the active account's tokens, before opening
	 * the login screen, so nothing opens without one. With no connection a toast is shown instead;
	 * an exception while requesting is only logged, and the method returns without telling the
	 * user.
	 */
	private void startPaypalClassicActivity() {

		if(!ConnectionUtils.isConnectedToInternet(activity)){
			Toast.makeText(activity,"An internet connection is required to connect accounts.", Toast.LENGTH_LONG).show();
		} else {

			RequestPermissionsResponse response = null;
			try {

				PaypalApiClassic classicApi = Paypal.getApiClassic(AccountsService.getActiveAccountTokens());
				response = classicApi.requestRequestToken();

			} catch (Exception e) {
				AppLog.d(TAG,"startPaypalClassicActivity",e.getMessage());
				e.printStackTrace();
				return;
			}

			if (response != null) {
				// Only the first error is shown; if that entry is null, the method goes on to
				// launch the login screen with the token.
				if (response.getError().size() > 0) {
					ErrorData err = response.getError().get(0);
					if (err != null) {
						Toast.makeText(activity, err.getMessage(), Toast.LENGTH_LONG).show();
						return;
					}
				}

				AppLog.d(TAG, "startPaypalClassicActivity", response.getToken());

				Intent paypalActivity = new Intent(activity, PaypalActivityClassic.class);
				paypalActivity.putExtra("callbackUrl", "https://android.paypal.connect.demo/auth");
				paypalActivity.putExtra("isLiveMode", Paypal.LIVE_MODE);
				paypalActivity.putExtra("requestToken", response.getToken());
				// Request code 111 routes the result to handlePaypalConnectResult.
				activity.startActivityForResult(paypalActivity, 111);
				UIUtils.overrideActivityTransition(activity);
			} else {
				// A null response is reported to the user as an SSL failure.
				Toast.makeText(activity,"Connection to PayPal not possible: SSL error", Toast.LENGTH_LONG).show();
			}
		}
	}


	/**
	 * Routes results by request code: 1 from StripeActivity and 111 from the PayPal activity; any
	 * other code is only logged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		AppLog.d(TAG, "onActivityResult", "requestCode: " + requestCode);
		AppLog.d(TAG, "onActivityResult", "resultCode: " + resultCode);

		if (requestCode == 1) {
			handleStripeConnectResult(resultCode, data);
		} else if (requestCode == 111) {
			handlePaypalConnectResult(resultCode, data);
		} else {
			AppLog.e(TAG, "onActivityResult", "Invalid requetsCode: " + requestCode);
		}
	}

	/**
	 * Result code 2 carries an error_description to show, and 121 means the classic login returned
	 * an access token and a token secret; any other code is ignored.
	 */
	private void handlePaypalConnectResult(int resultCode, Intent data) {

		switch (resultCode) {

			// error
			case 2:
				String error_description = data.getStringExtra("error_description");
				Toast.makeText(activity.getBaseContext(), error_description, Toast.LENGTH_SHORT).show();
				break;
			// classic account validated
			case 121:

				String accessToken = data.getStringExtra("token");
				String tokenSecret = data.getStringExtra("token_secret");

				PaypalApiClassic classicApi = Paypal.getApiClassic(new String[]{accessToken, tokenSecret});

				// Synchronous call on the calling thread, allowed by the thread policy set in
				// onActivityCreated.
				GetBasicPersonalDataResponse personalDataResponse = classicApi.retrievePersonalData();

				if (personalDataResponse.getError().size() > 0) {
					ErrorData err = personalDataResponse.getError().get(0);
					if (err != null) {
						Toast.makeText(activity, err.getMessage(), Toast.LENGTH_LONG).show();
					}
					break;
				}

				PersonalDataList personalDataList = personalDataResponse.getResponse();
				List<PersonalData> pdl = personalDataList.getPersonalData();

				String classicPayer = "";
				String classicCompany = "";
				String classicFull = "";
				String classicFirst = "";
				String classicEmail = "";

				PersonalData att;
				// Picks four attributes out of the returned list: unlisted keys are ignored, a
				// repeated key keeps its last value, and a missing key leaves its field as an
				// empty string.
				for (int i = 0; i < pdl.size(); i++) {
					att = pdl.get(i);
					PersonalAttribute name = att.getPersonalDataKey();

					String val = att.getPersonalDataValue();

					if (name == PersonalAttribute.HTTPAXSCHEMAORGCOMPANYNAME) {
						classicCompany = val;
					}
					if (name == PersonalAttribute.HTTPSWWWPAYPALCOMWEBAPPSAUTHSCHEMAPAYERID2) {
						classicPayer = val;
					}
					if (name == PersonalAttribute.HTTPAXSCHEMAORGCONTACTEMAIL) {
						classicEmail = val;
					}
					if (name == PersonalAttribute.HTTPAXSCHEMAORGNAMEPERSONFIRST) {
						classicFirst = val;
					}
				}


				PaypalPersonalData pd = new PaypalPersonalData();
				pd.setEmail(classicEmail);
				pd.setFirst(classicFirst);
				pd.setFull(classicFull);
				pd.setCompany(classicCompany);
				pd.setPayer(classicPayer);
				pd.setName("ControlAccount" + AccountsService.getNextAccountId());

				ApplicationAccount acc = ApplicationAccountUtils.makeFromPaypalClassicAccount(activity.getApplicationContext(), pd, accessToken, tokenSecret);

				// Clears the flag on the current active account and saves it before the new
				// account is marked active, so the previous account no longer reports as active.
				if (AccountsService.getActiveAccount() != null) {
					ApplicationAccount account = AccountsService.getActiveAccount();
					account.setActiveAccount(false);
					account.save();
				}

				acc.setActiveAccount(true);
				acc.save();

				// Tells the dashboard, transactions and transfers screens that the active account
				// changed.
				PreferenceUtils.getInstance(getActivity()).storeBoolean("dashboard_active_account_changed", true);
				PreferenceUtils.getInstance(getActivity()).storeBoolean("transactions_active_account_changed", true);
				PreferenceUtils.getInstance(getActivity()).storeBoolean("transfers_active_account_changed", true);

				// Drops the cached customer and plan events that belonged to the previous account.
				CustomerEventList.getInstance().clear();
				PlanEventList.getInstance().clear();

				try {

					PaypalClassicToken ppcToken = new PaypalClassicToken();
					ppcToken.setAccessToken(accessToken);
					ppcToken.setTokenSecret(tokenSecret);

					// Unlike the Stripe path, the local account is built and saved before linking
					// here; onLinkSuccess only looks it up by providerAccountId. A failure to
					// start the task is caught and logged.
					LinkProviderAsync link = new LinkProviderAsync(activity, this, PreferenceUtils.getInstance(getActivity()).getControlAccountId(), acc.getEmail(), acc.getAccountId(), ppcToken);
					link.execute();

				} catch (Exception e) {
					e.printStackTrace();
					AppLog.e(TAG, "handleStripeConnectResult", e.getMessage());

				}

				break;

			default:
				break;
		}
	}

	/**
	 * Result code 1 carries the OAuth response JSON and 2 an error_description; other codes do
	 * nothing.
	 */
	private void handleStripeConnectResult(int resultCode, Intent data) {

		switch (resultCode) {

			// error
			case 2:
				String error_description = data.getStringExtra("error_description");
				Toast.makeText(activity.getBaseContext(), error_description, Toast.LENGTH_SHORT).show();
				break;
			// success
			case 1:

				try {

					HashMap<String, Object> params = new HashMap<String, Object>();
					// Records how many accounts existed, or 0 when the list is null.
					params.put("Number of accounts", (AccountsService.getAccounts() != null ? AccountsService.getAccounts().size() : 0));
					AnalyticsUtils.trackEvent("Connected additional provider account", params);

					String response = data.getStringExtra("response");
					// The JSON response becomes a StripeToken, whose access token retrieves the
					// Stripe account; that account's email and id go into the link request. Any
					// failure here, such as a missing response, is caught and only logged.
					StripeToken token = ControlApi.getGson().fromJson(response, StripeToken.class);

					// use the access token to fetch account
					Account stripeAccount = Account.retrieve(token.getAccessToken());

					LinkProviderAsync link = new LinkProviderAsync(activity, this, PreferenceUtils.getInstance(getActivity()).getControlAccountId(), stripeAccount.getEmail(), stripeAccount.getId(), token);
					link.execute();

				} catch (Exception e) {
				e.printStackTrace();
				AppLog.e(TAG, "handleStripeConnectResult", e.getMessage());
				}
				break;

		}
	}

	/**
	 * Subscribes the account for push only if the device already has a GCM registration; otherwise
	 * nothing is sent. The registration id is also sent as the device id.
	 */
	private void registerForPush(String accountId, String accountType) {
		AppLog.w(TAG, "registerForPush", "registrationId: " + GCMRegistrar.getRegistrationId(activity.getBaseContext()));

		if (GCMRegistrar.isRegistered(activity.getBaseContext())) {
			Intent serviceIntent = new Intent(activity, PushManagerService.class);
			serviceIntent.putExtra("action", Constants.INTENT_SUBSCRIBE_ACCOUNT);
			serviceIntent.putExtra("accountId", accountId);
			serviceIntent.putExtra("accountType", accountType);
			serviceIntent.putExtra("deviceId", GCMRegistrar.getRegistrationId(activity.getBaseContext()));
			activity.startService(serviceIntent);
		}


	}

	@Override
	public void update(Observable observable, Object o) {

	}
	
	/**
	 * Branches on the type of token given to LinkProviderAsync: Stripe accounts are built locally
	 * only now, while PayPal classic accounts were already saved before linking.
	 */
	@Override
	public void onLinkSuccess(String email, String accountId, String providerAccountId, ControlToken token) {
		
		if (token instanceof StripeToken) {
			
			try {
					
				StripeToken stripeToken = (StripeToken) token;
				
				// Retrieves the Stripe account again with the access token, so the local account
				// is built from current data.
				Account stripeAccount = Account.retrieve(stripeToken.getAccessToken());
				
				AppLog.d(TAG, "handleStripeConnectResult", "id: " + stripeAccount.getId());
				AppLog.d(TAG, "handleStripeConnectResult", "charge_enabled: " + stripeAccount.getChargesEnabled());
				AppLog.d(TAG, "handleStripeConnectResult", "email: " + stripeAccount.getEmail());
				AppLog.d(TAG, "handleStripeConnectResult", "details_submitted: " + stripeAccount.getDetailsSubmitted());
				AppLog.d(TAG, "handleStripeConnectResult", "currencies_supported: " + ApplicationAccountUtils.convertListToString(stripeAccount.getCurrenciesSupported()));

				// Built with mAccountName and the AccountsService created in the lifecycle
				// callbacks.
				ApplicationAccount acc = ApplicationAccountUtils.makeFromStripeAccount(getActivity().getApplicationContext(), stripeAccount, mAccountService, stripeToken, null, mAccountName);
				
				// mark the active account as changed for the other screens
				
				PreferenceUtils prefs = PreferenceUtils.getInstance(getActivity());
				
				prefs.storeBoolean("dashboard_active_account_changed", true);
				prefs.storeBoolean("transactions_active_account_changed", true);
				prefs.storeBoolean("transfers_active_account_changed", true);
				
				// ensure next fetch starts at the first page
				TransactionEventService.setFirstPage();
				
				// clear and refetch the customer and plan lists
				CustomerEventList.getInstance().clear();
				// Refills each list after clearing it, passing this fragment as the Observer.
				CustomerEventList.getInstance().requestAny(this);
				
				PlanEventList.getInstance().clear();
				PlanEventList.getInstance().requestAny(this);
				
				// Subscribes the new account for push under the STRIPE service type.
				registerForPush(acc.getAccountId(), ServiceType.STRIPE.name());
				
				ApplicationAccountUtils.setActiveAccount(acc);
				
				if (acc != null) {

					// Collects the account's data in the background; when the collected account
					// comes back non-null, the main screen opens unless onboarding is in progress.
					CollectDataAsync task = new CollectDataAsync(activity, acc, 10, true, false);
					task.setListener(new CollectDataAsync.CollectDataAsyncListener() {
						@Override
						public void onCollectComplete(ApplicationAccount acc) {
							if (acc != null) {
								AppLog.d(TAG, "collect account transactions", "done and list full");

								if (!ActivityUtils.isOnboarding()) {
									ActivityUtils.startMainActivity(activity, -1L);
									UIUtils.overrideActivityTransition(activity);
								}
							}
						}
					});
					task.execute();
				}
				
				// Under the old design, a user who has not onboarded is sent to onboarding for
				// this account, while the collection started above runs in the background.
				if(!PreferenceUtils.NEW_DESIGN&&!prefs.hasOnboarded()) {
					ActivityUtils.startOnboardingActivity(activity.getApplicationContext(), acc.getId());
				} 
				
			} catch (Exception e) {
				// Any failure in the Stripe branch is only logged; the user sees no message.
				AppLog.e(TAG, "handleStripeConnectResult", e.getMessage());
				e.printStackTrace();
			}

		} else if (token instanceof PaypalClassicToken) {

			// Looks up the account saved in handlePaypalConnectResult; if it is not found, nothing
			// further happens.
			ApplicationAccount acc = AccountsService.findByAccountId(providerAccountId);

			if (acc != null) {
				CollectDataAsync task = new CollectDataAsync(activity, acc, 10, true, false);
				task.setListener(new CollectDataAsync.CollectDataAsyncListener() {
					@Override
					public void onCollectComplete(ApplicationAccount acc) {
						// Opens the main screen on the collected account once collection finishes.
						ActivityUtils.startMainActivity(activity.getApplicationContext(), acc.getId());
						UIUtils.overrideActivityTransition(activity);
					}
				});
				task.execute();
			}

		}

	}
	
	/**
	 * Acts on two HTTP status codes from the link request; any other code is only logged.
	 */
	@Override
	public void onLinkFailed(ErrorResponse e) {

	    AppLog.d(TAG, "onLinkFailed", "" +e.getCode());

		AppLog.d(TAG, "onLinkFailed", e.getDescription());

		// 409 (Conflict) means the account limit was reached: a fixed message is shown, and the
		// collect accounts screen is also opened.
		if (e.getCode() == 409) {

			Bundle bundle = new Bundle();
			String message = "You have exceeded your maximum number of Control accounts. Please contact support@app.example";
			bundle.putString("message", message);

			FragmentManager fragmentManager = activity.getSupportFragmentManager();
			ExceededTrialDialogFragment fragment = new ExceededTrialDialogFragment();
			fragment.setArguments(bundle);
			fragment.show(fragmentManager, "Number exceeded");

			ActivityUtils.startCollectAccountsActivity(activity);
			UIUtils.overrideActivityTransition(activity);
		} else if (e.getCode() == 403) {

			// 403 (Forbidden) shows the server's own description in the same dialog type, tagged
			// as already connected, and stays on this screen.
			Bundle bundle = new Bundle();
			String message = e.getDescription();
			bundle.putString("message", message);

			FragmentManager fragmentManager = activity.getSupportFragmentManager();
			ExceededTrialDialogFragment fragment = new ExceededTrialDialogFragment();
			fragment.setArguments(bundle);
			fragment.show(fragmentManager, "Already Connected");
		}

	}

}
