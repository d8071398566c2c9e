/*
 * Shows an empty-transactions screen with one refresh control. Tapping it shows a loading dialog
 * over the current activity, holds a wake lock and runs CollectDataAsync for the active account.
 * When collection completes, or the task cannot be started, the dialog is hidden, the wake lock is
 * released and MainActivity is asked to remove this fragment. The touch listener only changes the
 * control's text colour and lets the click through.
 */
package co.obvolio.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import co.obvolio.ControlApplication;
import co.obvolio.R;
import co.obvolio.async.CollectDataAsync;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.services.AccountsService;
import co.obvolio.ui.MainActivity;
import co.obvolio.utils.PreferenceUtils;
import co.obvolio.utils.WakeLockUtils;

import com.joanzapata.iconify.widget.IconTextView;

public class NoTransactionsFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {

    private IconTextView refreshBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_no_transactions, container, false);

        refreshBtn = (IconTextView) rootView.findViewById(R.id.noTransactionsRefresh);
        refreshBtn.setOnClickListener(this);
        refreshBtn.setOnTouchListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v) {

        // Both activities come from ControlApplication rather than getActivity, so the dialog
        // attaches to whichever activity ControlApplication reports as current.
        final MainActivity mac = ControlApplication.getMainActivity();
        final Activity currentActivity = ControlApplication.getCurrentActivity();

        final ProgressDialog progressDialog = ProgressDialog.show(currentActivity,
                "", currentActivity.getResources().getString(R.string.dialog_loading_data));

        // The wake lock is released on both the completion path and the exception path below,
        // keeping acquire and release paired.
        WakeLockUtils.acquire(getActivity(), WakeLockUtils.dataLimit);

        try {
            CollectDataAsync task = new CollectDataAsync(currentActivity, AccountsService.getActiveAccount(), 10, true, true);
            task.setListener(new CollectDataAsync.CollectDataAsyncListener() {
                @Override
                public void onCollectComplete(ApplicationAccount acc) {
                    if(progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.hide();
                    }

                    WakeLockUtils.release();

                    // The two preference flags are cleared only while the fragment is still
                    // attached to an activity that is not finishing, since getActivity returns
                    // null after detaching.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        PreferenceUtils.getInstance(getActivity()).storeBoolean("pending_charge_notifications", false);
                        PreferenceUtils.getInstance(getActivity()).storeBoolean("transactions_active_account_changed", false);
                    }

                    if (mac != null) {
                        mac.dismissNoTransactionsFragment();
                    }
                }
            });

            task.execute();
        } catch (Exception e) {
            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.hide();
            }

            WakeLockUtils.release();

            // Unlike the completion path, this path leaves both preference flags unchanged.
            if (mac != null) {
                mac.dismissNoTransactionsFragment();
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Only ACTION_DOWN and ACTION_UP change the colour; other touch actions leave it as it is.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                refreshBtn.setTextColor(0xAAAAAA);
                break;
            case MotionEvent.ACTION_UP:
                refreshBtn.setTextColor(getResources().getColor(R.color.dark_blue_background));
                break;
        }

        // Returning false leaves the event unconsumed, so onClick still fires after ACTION_UP.
        return false;
    }
}
