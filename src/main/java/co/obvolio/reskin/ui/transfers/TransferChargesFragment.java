/*
 * Shows the charges of one transfer, fetched from Stripe in the background, as cards. The caller
 * must set the service, transfer id and account id before the view is created, because
 * onCreateView reads them to decide whether to load. Only a STRIPE service with a network
 * connection starts LoadTransferDetailsStripeAsync. Its listener either fills the shared charge
 * list and refreshes the cards, or hides the progress and shows an error toast. Without a
 * connection a toast is shown and nothing is loaded.
 */
package co.obvolio.reskin.ui.transfers;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import co.obvolio.R;
import co.obvolio.async.LoadTransferDetailsStripeAsync;
import co.obvolio.model.ServiceType;
import co.obvolio.model.stripe.ExpandedTransfer;
import co.obvolio.model.stripe.ExpandedTransferCharge;
import co.obvolio.reskin.ui.views.CardViewSeparator;
import co.obvolio.reskin.ui.views.CardViewSeparatorListener;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.ConnectionUtils;
import co.obvolio.utils.UIUtils;

import com.stripe.exception.AuthenticationException;

import java.util.ArrayList;
import java.util.List;

public class TransferChargesFragment extends Fragment implements CardViewSeparatorListener {
    private static String TAG = "TransferChargesFragment";
    private Activity activity;
    private View     mRootView;
    private ScrollView   cardContainer;
    private List<ExpandedTransferCharge> mTransferChargesList;
    private co.obvolio.adapter.TransferChargesAdapter mTransfersChargesAdapter;
    private CardViewSeparator cardView;
    private String mTransferId;
    private Long   mAccountId;
    private String mService;
    LinearLayout headerProgress;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.activity = getActivity();
        mRootView = inflater.inflate(R.layout.fragment_transfer_charges, container, false);
        headerProgress = (LinearLayout) mRootView.findViewById(R.id.HeaderProgress);
        cardContainer = (ScrollView) mRootView.findViewById(R.id.cardViewContainer);
        // This one list instance is shared with the adapter and the card view; later updates
        // mutate it in place rather than replacing it.
        mTransferChargesList = new ArrayList<ExpandedTransferCharge>();
        mTransfersChargesAdapter = new co.obvolio.adapter.TransferChargesAdapter(activity, mTransferChargesList);
        cardView = new CardViewSeparator(getActivity(), (ArrayList) mTransferChargesList, cardContainer, this);
        if(ConnectionUtils.isConnectedToInternet(activity)) {
            // The progress header is hidden again only by the Stripe listener callbacks.
            headerProgress.setVisibility(View.VISIBLE);
            if(mService!=null) {
                if (ServiceType.STRIPE.name().equals(mService)) {
                    AppLog.d(TAG, "populateTransferDetails", "start async");
                    LoadTransferDetailsStripeAsync transferLoader = new LoadTransferDetailsStripeAsync(mAccountId, mTransferId);
                    transferLoader.setLoadTransferStripeListener(loadTransferStripeListener);
                    transferLoader.execute();
                } else if (ServiceType.CONEKTA.name().equals(mService)) {
                    // Conekta transfer details are not loaded
                }
            }
        } else {
            Toast.makeText(getActivity(), getActivity().getString(R.string.error_no_internet_details_transfer), Toast.LENGTH_LONG).show();
        }

        return mRootView;
	}

    @Override
    public void onResume() {
        super.onResume();
        // The host activity must be an AppCompatActivity to set the action-bar title; the cast
        // throws otherwise.
        AppCompatActivity appCompatActivity = (AppCompatActivity)getActivity();
        AnalyticsUtils.trackView("Transfer Details");
        UIUtils.setActionBarTitleCentered(appCompatActivity, appCompatActivity.getSupportActionBar(), getResources().getString(R.string.title_transfer_charges), false, false);
    }

    /**
     * These listener methods are left empty, so card clicks and load-more requests have no effect
     * on this screen.
     */
    @Override
    public void onItemClick(int listPosition) {
    }

    @Override
    public void onItemClickObject(Object obj) {
    }

    @Override
    public void onLoadMoreClick(View view) {
    }

    /**
     * The three setters store values that onCreateView reads, so they take effect only when called
     * before it runs.
     */
    public void setService(String service) {
        mService = service;
    }

    public void setTransferId(String tranferId) {
        mTransferId = tranferId;
    }

    public void setAccountId(Long accountId) {
        mAccountId = accountId;
    }

    /**
     * Runs on success with the loaded transfer. Its charges replace the list contents, the
     * progress is hidden, and the card view is redrawn from the same list.
     */
    private void populateTransferDetailsStripe(ExpandedTransfer transfer) {
        mTransferChargesList.clear();
        mTransferChargesList.addAll(transfer.getCharges());
        headerProgress.setVisibility(View.GONE);
        cardView.updateView((ArrayList)mTransferChargesList);
    }

    /**
     * Created with the fragment, so it refers to this fragment's views and list; onPreExecute does
     * nothing.
     */
    private LoadTransferDetailsStripeAsync.LoadTransferStripeListener loadTransferStripeListener =
            new LoadTransferDetailsStripeAsync.LoadTransferStripeListener() {

                @Override
                public void onPreExecute() {

                }

                @Override
                public void onException(Exception e) throws RuntimeException {
                    AppLog.d(TAG, "populateTransferDetails", "listener catch exception and stops");
                    headerProgress.setVisibility(View.GONE);
                    // An authentication failure gets its own message telling the user to reconnect
                    // the Stripe account; any other exception gets a generic retry message.
                    if (e instanceof AuthenticationException) {
                        Toast.makeText(getActivity(), "Your Stripe Connection has expired. Please remove and add your account again", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), "Unable to load transfer details. Please try again later", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onSuccess(ExpandedTransfer transfer) throws Exception {
                    populateTransferDetailsStripe(transfer);
                }
            };
}
