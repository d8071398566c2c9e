package co.obvolio.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import co.obvolio.R;
import co.obvolio.adapter.TransferChargesAdapter;
import co.obvolio.async.LoadTransferDetailsStripeAsync;
import co.obvolio.model.ServiceType;
import co.obvolio.model.stripe.ExpandedTransfer;
import co.obvolio.model.stripe.ExpandedTransferCharge;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.ConnectionUtils;
import co.obvolio.utils.DateUtils;
import co.obvolio.utils.UIUtils;

import com.stripe.exception.AuthenticationException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TransferDetailsFragment extends Fragment {

    private static String TAG = TransferDetailsFragment.class.getSimpleName();

    private Activity activity;
    private LayoutInflater mInflater;
    private View mRootView;
    private ViewGroup mViewGroup;

    /**
     * The list that contains the transfer charges
     */
    private List<ExpandedTransferCharge> mTransferChargesList;
    private TransferChargesAdapter mTransfersChargesAdapter;

    private ListView mListView;

    private String mTransferId;
    private Long mAccountId;
    private String mService;

    private TextView txtDate;
    private TextView txtCount;

    private View scrollViewDetails;
    LinearLayout HeaderProgress;

    public TransferDetailsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = getActivity();
        mInflater = inflater;

        /** The resource references **/
        mViewGroup = container;
        mRootView = inflater.inflate(R.layout.fragment_transfer_details, container, false);
        HeaderProgress = (LinearLayout) mRootView.findViewById(R.id.HeaderProgress);
        scrollViewDetails = mRootView.findViewById(R.id.scrollViewDetails);
        txtDate = (TextView) mRootView.findViewById(R.id.txtDate);
        txtCount = (TextView)mRootView.findViewById(R.id.txtCount);
        mListView = (ListView) mRootView.findViewById(R.id.list);

        // Without a connection only a toast is shown and the progress header keeps its layout
        // default.
        if (ConnectionUtils.isConnectedToInternet(activity)) {
            HeaderProgress.setVisibility(View.VISIBLE);
            if (ServiceType.STRIPE.name().equals(mService)) {
                AppLog.d(TAG, "populateTransferDetails", "start async");
                // mService, mAccountId and mTransferId must be set through the setters before the
                // view is created; with a null or unmatched service no loader starts and the
                // progress header stays visible.
                LoadTransferDetailsStripeAsync transferLoader = new LoadTransferDetailsStripeAsync(mAccountId, mTransferId);
                transferLoader.setLoadTransferStripeListener(loadTransferStripeListener);
                transferLoader.execute();
            } else if (ServiceType.CONEKTA.name().equals(mService)) {
                //TODO: implement Conekta Loader
            }
        }else {
            Toast.makeText(getActivity(),getActivity().getString(R.string.error_no_internet_details_transfer), Toast.LENGTH_LONG).show();
        }

        return mRootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /** Creates the list and adapter **/
        mTransferChargesList = new ArrayList<ExpandedTransferCharge>();
        // The adapter shares mTransferChargesList, so later changes to that list appear once the
        // adapter is notified.
        mTransfersChargesAdapter = new TransferChargesAdapter(activity, mTransferChargesList);
        mListView.setAdapter(mTransfersChargesAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        /** Gets the toolbar and sets the title **/
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        UIUtils.setActionBarTypeface(activity, activity.getSupportActionBar(), getActivity().getString(R.string.title_transfer_details));

        /** tracker hook **/
        AnalyticsUtils.trackView(activity.getApplication(), getString(R.string.title_transfer_details));

    }




    public void setService(String service) {
        mService = service;
    }

    public void setTransferId(String transferId) {
        mTransferId = transferId;
    }

    public void setAccountId(Long accountId) {
        mAccountId = accountId;
    }


    /**
     * Picks the singular string only for exactly one, so zero reads as plural, e.g. "0 transfers"
     * and "1 transfer".
     */
    private String getCount(int count) {
        String text ;
        if (count==1){
             text = count +" "+ activity.getResources().getString(R.string.txt_transfer);

        }
        else
             text = count +" "+activity.getResources().getString(R.string.txt_transfers);

       return text;
    }

    /**
     * Method that checks if the async load transfer doesn't throw an exception and if its not null,
     * when the async is done then populate the page with the values if not stops and displays a
     * error message
     */
    private LoadTransferDetailsStripeAsync.LoadTransferStripeListener loadTransferStripeListener = new LoadTransferDetailsStripeAsync.LoadTransferStripeListener() {

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onException(Exception exeption) throws RuntimeException {
            AppLog.d(TAG, "populateTransferDetails", "listener catch exception and stops");

            // The progress header is hidden and a message is shown for every failure.
            HeaderProgress.setVisibility(View.GONE);
            if(exeption instanceof AuthenticationException){
                Toast.makeText(activity,"Your Stripe Connection has expired. Please remove and add your account again", Toast.LENGTH_LONG).show();

            } else {
                Toast.makeText(activity, "Unable to load transfer details. Please try again later", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onSuccess(ExpandedTransfer transfer) throws Exception {
                // Runs after the view exists because the loader starts only from onCreateView, so
                // the list, adapter and text views used below are already assigned. Strings are
                // read through the held activity, as the fragment may be detached by now.
                populateTransferDetailsStripe(transfer);
        }
    };

    /**
     * Method that prepares and populate the page with the ExpandedTransfer of stripe account
     * @param transfer
     */
    private void populateTransferDetailsStripe(ExpandedTransfer transfer) {

        // The adapter holds this same list instance, so it is refilled in place rather than
        // replaced, followed by notifyDataSetChanged.
        mTransferChargesList.clear();
        mTransferChargesList.addAll(transfer.getCharges());

        /**loads transferdetails**/
        HeaderProgress.setVisibility(View.GONE);
        scrollViewDetails.setVisibility(View.VISIBLE);
        // Transfer dates are Unix seconds; the 1000L multiplier converts to milliseconds as a
        // long, so 1700000000 becomes 1700000000000 without int overflow.
        txtDate.setText(DateUtils.formatDate(DateUtils.getMonthDayYearFormat(), new Date(transfer.getDate() * 1000L)));
        txtCount.setText(getCount(mTransferChargesList.size()));
        mTransfersChargesAdapter.notifyDataSetChanged();
    }
}
