/*
 * Builds the dashboard for the active account: today's status counters, a pager of summary pages,
 * a list of the latest transactions and a card-brand breakdown. onCreateView binds the views and
 * adjusts titles, onViewCreated wires the pager and fills each section, and onResume starts a
 * collection through CollectDataAsync. The completion listener, the Observer callback, the
 * new-transaction dialog result and a resume after a pause all lead to updateAll, which rebuilds
 * every section. updateAll reuses the service, list, adapter and container that
 * populateLatestTransactions stores, so that method must have run first. Transaction rows and
 * setTransactionDetails both open TransactionDetailsActivity.
 */
package co.obvolio.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.obvolio.Constants;
import co.obvolio.ControlApplication;
import co.obvolio.R;
import co.obvolio.adapter.DashboardPagerAdapter;
import co.obvolio.adapter.TransactionsAdapter;
import co.obvolio.async.CollectDataAsync;
import co.obvolio.async.SafeAsyncTask;
import co.obvolio.model.AggregationByDay;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.model.sugar.TransactionEvent;
import co.obvolio.providers.TransactionEventService;
import co.obvolio.services.AccountsService;
import co.obvolio.ui.MainActivity;
import co.obvolio.ui.TransactionDetailsActivity;
import co.obvolio.ui.fragment.dialog.NewTransactionDialogFragment;
import co.obvolio.ui.views.CustomURLSpan;
import co.obvolio.ui.views.DashboardCirclePageIndicator;
import co.obvolio.ui.views.DashboardViewPager;
import co.obvolio.utils.AccountUtils;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.ConnectionUtils;
import co.obvolio.utils.DateUtils;
import co.obvolio.utils.PreferenceUtils;
import co.obvolio.utils.UIUtils;
import co.obvolio.utils.WakeLockUtils;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import io.intercom.android.sdk.Intercom;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

// TODO: Consider to handle transactions asynchronously 

public class DashboardFragment extends Fragment implements Observer {

	/**
	 * Request code handed to the new-transaction dialog through setTargetFragment;
	 * onActivityResult refreshes everything only when this code comes back.
	 */
	public static final int DIALOG_FRAGMENT = 2;

	/**
	 * Log tag passed to every AppLog call in this class.
	 */
	private static String TAG = "DashboardFragment";
	private View mRootView;
	private TextView mTodaysTransactions;
	private TextView mLatestTransactions;
	private TextView mCardDistribution;

    // TODO: Refactor this area
    // details view on/off
    private boolean afterPause = false;
    /**
     * Kept from onCreateView so later rebuilds can inflate dividers and card rows without a fresh
     * inflater.
     */
    private LayoutInflater mInflater;
    private View itemView;
    private LinearLayout container;
    private RelativeLayout creditLayout;
    /**
     * Holds at most four card rows; populateCreditCards only appends, so updateAll empties it
     * before refilling.
     */
    private LinearLayout creditCardsView;

    /**
     * Created in populateLatestTransactions and reused by updateLatestTransactions, which hands it
     * the refilled list.
     */
    private TransactionsAdapter transactionsAdapter;
    /**
     * Query service shared by populateLatestTransactions and updateLatestTransactions; it is null
     * until the first populate.
     */
    private TransactionEventService tes;
    /**
     * Cleared and refilled in place by updateLatestTransactions rather than replaced.
     */
    private List<TransactionEvent> transactions;
    private ControlApplication controlApplication;
    private MainActivity mActivity;

    // End TODO: Refactor this area

    private Boolean mHasTransactionDetails = false;

    /**
     * These three values and the flag are set by setTransactionDetails and read in onViewCreated
     * to open one transaction once the dashboard is built.
     */
    private String mTransactionService = null;
    private Long mAccountId = null;
    private String mTransactionId = null;

	private TextView mTotalApproved;

    private TextView mTotalDeclined;

    private TextView mTotalRefunded;

    private TextView mTotalDisputed;

    /**
     * Created lazily by the refresh menu action, then shown again on later refreshes; it is hidden
     * when collection completes or throws.
     */
    private ProgressDialog mProgress;
    private DashboardPagerAdapter dashboardPagerAdapter;
    private DashboardViewPager mViewPager;

    private DashboardCirclePageIndicator dashboardCirclePageIndicator;

    /**
     * Its email addresses are linkified, and a tap opens the messaging composer.
     */
    private TextView mFreemiumMessage;

    // Freemium move to static
    private int[] titles = {R.string.txt_daily_revenue, R.string.txt_weekly_revenue, R.string.txt_weekly_stats, R.string.txt_balance};

    /**
     * Letter spacing passed to UIUtils.applyKerning for the three section headings.
     */
    private float kerning = 0.4f;

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLog.d(TAG, "onCreateView", "started");

		// Without this call onCreateOptionsMenu and onPrepareOptionsMenu would not be called for
		// this fragment.
		setHasOptionsMenu(true);

        mInflater = inflater;

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        mRootView = inflater.inflate(R.layout.fragment_dashboard, container, false);

		// Initialization
		mActivity = ((MainActivity) getActivity());

		// UI Elements
		mTodaysTransactions = (TextView) mRootView.findViewById(R.id.txtTodaysTransactions);
		mLatestTransactions = (TextView) mRootView.findViewById(R.id.txtLatestTransactions);
		mCardDistribution = (TextView) mRootView.findViewById(R.id.txtCardDistribution);

        mTotalApproved = (TextView) mRootView.findViewById(R.id.txtTotalApproved);
        mTotalDeclined = (TextView) mRootView.findViewById(R.id.txtTotalDeclined);
        mTotalRefunded = (TextView) mRootView.findViewById(R.id.txtTotalRefunded);
        mTotalDisputed = (TextView) mRootView.findViewById(R.id.txtTotalDisputed);

        // Freemium
        mViewPager = (DashboardViewPager) mRootView.findViewById(R.id.pager);

        // Freemium detail
        mFreemiumMessage = (TextView) mRootView.findViewById(R.id.freemiumMessage);

        // Apply kerning to section titles
		mTodaysTransactions.setText(UIUtils.applyKerning(getString(R.string.txt_consolidation), kerning));
		mLatestTransactions.setText(UIUtils.applyKerning(getString(R.string.txt_latest_transactions), kerning));
		mCardDistribution.setText(UIUtils.applyKerning(getString(R.string.txt_card_distribution), kerning));

        // Freemium
        Linkify.addLinks(mFreemiumMessage, Linkify.EMAIL_ADDRESSES);
        // Replaces the default link action with a command that opens the messaging SDK's composer.
        CustomURLSpan.clickifyTextView(mFreemiumMessage, new CustomURLSpan.Command() {
            @Override
            public void execute() {
                Intercom.client().displayMessageComposer();
            }
        });

        TextView failedView = (TextView) mRootView.findViewById(R.id.txtDeclined);
        // When activeAccountIsPaypal is true the declined label reads "failed" and page 2 borrows
        // the balance title. The else branch restores page 2, because titles is an instance field
        // that may already have been changed.
        if(AccountsService.activeAccountIsPaypal()) {
            failedView.setText(R.string.txt_failed);
            titles[2] = titles[3];
        } else {
            failedView.setText(R.string.txt_declined);
            titles[2] = R.string.txt_weekly_stats;
        }

		return mRootView;
	}

    /**
     * Assumes the host is an AppCompatActivity; UIUtils applies the custom typeface to the action
     * bar title.
     */
    public void setTitle(String title) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        UIUtils.setActionBarTypeface(activity, activity.getSupportActionBar(), title);
    }

    // TODO: Refactor Freemium
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Freemium
        mViewPager.setOffscreenPageLimit(3);
        // The child fragment manager is used because the pager pages are fragments nested inside
        // this one.
        dashboardPagerAdapter = new DashboardPagerAdapter(getChildFragmentManager());

        // Freemium
        mViewPager.setClipToPadding(false);
        mViewPager.setAdapter(dashboardPagerAdapter);

        // Swiping is allowed only when advanced features are enabled, so other users stay on page
        // 0.
        if(!AccountUtils.advancedFeaturesEnabled(getActivity())) {
            mViewPager.setPagingEnabled(false);
        } else {
            mViewPager.setPagingEnabled(true);
        }
        dashboardCirclePageIndicator = (DashboardCirclePageIndicator) mRootView.findViewById(R.id.indicator);
        dashboardCirclePageIndicator.setViewPager(mViewPager);
        // The indicator follows the same rule as the pager: it is hidden and non-paging unless
        // advanced features are enabled.
        if(!AccountUtils.advancedFeaturesEnabled(getActivity())) {
            dashboardCirclePageIndicator.setVisibility(View.GONE);
            dashboardCirclePageIndicator.setPagingEnabled(false);
        } else {
            dashboardCirclePageIndicator.setVisibility(View.VISIBLE);
            dashboardCirclePageIndicator.setPagingEnabled(true);
        }
        dashboardCirclePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Indexes above 3 are clamped to the last title, so page 5 shows titles[3]; the
                // same string sets the action bar title and is reported as the analytics view.
                String title = getString(titles[(i >= 3) ? 3 : i ]);
                setTitle(title);
                AnalyticsUtils.trackView(getActivity().getApplication(), title);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Freemium

        // populate counters
        populateCounters();

        // Populates latest transactions
        populateLatestTransactions();

        // Populates latest credit cards
        populateCreditCards();

        // check for first indicator
        if (PreferenceUtils.getInstance(mActivity).getBoolean("first_start_cha_ching")) {

            // Plays the cash-register sound once; the preference is set to false straight after
            // start, so later visits stay silent.
            MediaPlayer mMediaPlayer = MediaPlayer.create(mActivity, co.obvolio.R.raw.cash_register);

            // TODO: test simulator sound
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setVolume(100, 100);

            mMediaPlayer.start();
            PreferenceUtils.getInstance(mActivity).storeBoolean("first_start_cha_ching", false);
        }

        // Opens a transaction passed in through setTransactionDetails, after every section has
        // been populated.
        if(mHasTransactionDetails) {
            startTransactionDetailsActivity(mAccountId, mTransactionId, mTransactionService);
        }

    }

    /**
     * Starts four independent tasks sharing one service; each writes only its own TextView, so
     * they may finish in any order.
     */
    private void populateCounters() {
        TransactionEventService tes = new TransactionEventService();

        // load each individual count
        new LoadCountSafeAsync(mTotalApproved, tes, LoadCountSafeAsync.ORIGIN_APPROVED).execute();
        new LoadCountSafeAsync(mTotalDeclined, tes, LoadCountSafeAsync.ORIGIN_DECLINED).execute();
        new LoadCountSafeAsync(mTotalRefunded, tes, LoadCountSafeAsync.ORIGIN_REFUNDED).execute();
        new LoadCountSafeAsync(mTotalDisputed, tes, LoadCountSafeAsync.ORIGIN_DISPUTED).execute();
    }

    // UI Updates
	@Override
	public void update(Observable observable, Object data) {
		// Observable callbacks may arrive off the UI thread, so the rebuild is posted to it. If
		// the fragment is detached, getActivity() returns null and the resulting exception is
		// caught and printed.
		AppLog.d(TAG, "update", "start");

		try {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {

					updateAll();

				} 

			});
		} catch (Exception e) {

			e.printStackTrace();
		} 

	}

	/**
	 * Collects up to 50 transactions for the active account and rebuilds the dashboard when they
	 * arrive. A wake lock is held from the start of the request until the listener runs.
	 */
	private void getTransactions(){
        try {

            // Released in the listener once collection finishes.
            WakeLockUtils.acquire(getActivity(), WakeLockUtils.dataLimit);

            // reset page count
            TransactionEventService.setFirstPage();

            // Collect the latest transactions of the active account
            CollectDataAsync task = new CollectDataAsync(getActivity(), AccountsService.getActiveAccount(), 50, true, true);

            task.setListener(new CollectDataAsync.CollectDataAsyncListener() {

                // The dialog is hidden and the wake lock released before the activity check, so
                // both happen even when the fragment is gone.
                @Override
                public void onCollectComplete(ApplicationAccount acc) {
                    if (mProgress != null) {
                        mProgress.hide();
                    }
                    WakeLockUtils.release();

                    // check if activity has finished
                    if(getActivity() == null || getActivity().isFinishing()) {
                        // Skips the preference writes and UI rebuild because the views may no
                        // longer be attached.
                        return;
                    }

                    // Clears both flags that updateData tests, so it will not collect again until
                    // something sets them.
                    PreferenceUtils.getInstance(getActivity()).storeBoolean("pending_charge_notifications", false);
                    PreferenceUtils.getInstance(getActivity()).storeBoolean("transactions_active_account_changed", false);

                    updateAll();
                }
            });

            task.execute();
        } catch (Exception e) {
            // If setup throws, the progress dialog is hidden; the listener will not run, so
            // updateAll is skipped.
            AppLog.e(TAG, "updateData", e.getMessage());

            if (mProgress != null) {
                mProgress.hide();
            }
        }
    }

	/**
	 * Collects only when a charge notification is pending or the active account has changed.
	 */
	private void updateData() {

		boolean pending_charge = PreferenceUtils.getInstance(getActivity()).getBoolean("pending_charge_notifications");
		boolean active_account = PreferenceUtils.getInstance(getActivity()).getBoolean("transactions_active_account_changed");

		// Update transactions db
		if (pending_charge || active_account) {

			getTransactions();
		}

	}


	/**
	 * Freemium users see only the last day's transactions, others see the last 7 returned by
	 * getLatestTransactions. Each row opens its transaction's details when tapped.
	 */
	private void populateLatestTransactions() {

		tes = new TransactionEventService();

        if (AccountUtils.isFreemiumUser(getActivity())) {
            transactions = tes.getLastDayTransactions();
        } else {
            transactions = tes.getLatestTransactions(7);
        }

        AppLog.d(TAG, "populateLatestTransactions", "transactions.size(): " + transactions.size());

		// Stored for updateLatestTransactions, which clears and refills the same container.
		container = (LinearLayout) mRootView.findViewById(R.id.latestTransactionsContainer);
		container.removeAllViews();

		transactionsAdapter = new TransactionsAdapter(mActivity, transactions);

		if (transactionsAdapter.getCount() > 0) {

			itemView = null;

			// Rows alternate backgrounds starting with the even drawable at index 0. A divider
			// follows every row but the last, so 3 rows give 3 rows plus 2 dividers.
			for (int i = 0; i < transactionsAdapter.getCount(); i++) {

				itemView = transactionsAdapter.getView(i, null, null);
				itemView.setTag(transactionsAdapter.getItem(i));

                // Captured as final so each click listener opens the row it was built for, not the
                // last one in the loop.
                final TransactionEvent transaction = transactions.get(i);
				itemView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startTransactionDetailsActivity(transaction.getAccountId(),
                                transaction.getTransactionId(), transaction.getService());
					}
				});

				itemView.setClickable(true);

				int itemBackground = R.drawable.selectable_background_control;
				if (i % 2 == 0) {
					itemBackground = R.drawable.selectable_background_control_even;
				}
				// Swaps the background while keeping the row's padding, which setting a background
				// resource can reset.
				UIUtils.updateBackgroundResourceWithRetainedPadding(itemView,itemBackground);
				container.addView(itemView);

                if (i < transactionsAdapter.getCount() - 1) {
                    View divider = mInflater.inflate(R.layout.container_diviver_item, container, false);
                    container.addView(divider);
                }

			}
			// Hide message and show list
			mRootView.findViewById(R.id.latestTransactionsContainer).setVisibility(View.VISIBLE);
			mRootView.findViewById(R.id.noTransactionsView).setVisibility(View.GONE);

		} else {
			mRootView.findViewById(R.id.latestTransactionsContainer).setVisibility(View.GONE);
			mRootView.findViewById(R.id.noTransactionsView).setVisibility(View.VISIBLE);

		}

	}

	/**
	 * Sums all card totals first, then adds one row per card with its share as a truncated integer
	 * percentage. Totals of 2 and 1 give a sum of 3, so the rows show 66% and 33%. The section is
	 * hidden when activeAccountIsPaypal is true.
	 */
	private void populateCreditCards() {

		creditCardsView = (LinearLayout) mRootView.findViewById(R.id.cardsContainter);

        if(!AccountsService.activeAccountIsPaypal()) {

            // Get items
            TransactionEventService  tes = new TransactionEventService();
            List<AggregationByDay> list = tes.getCreditCardsCounters();

            AppLog.d(TAG, "populateCreditCards", "list.size(): " + list.size());
            int count = 0;
            int total = 0;

            for (AggregationByDay ag : list) {
                total += ag.getTotal();
            }

            for (AggregationByDay ag : list) {
                creditLayout = (RelativeLayout) mInflater.inflate(R.layout.list_item_card2, creditCardsView, false);
                ((ImageView) creditLayout.findViewById(R.id.imgTransactionCard)).setImageResource(getCard(ag.getLabel()));

                //Percentage
                int perc = (ag.getTotal() * 100) / total;
                ((TextView) creditLayout.findViewById(R.id.txtPercentage)).setText(perc + "%");
                // Reset the progress before setting the percentage
                ((ProgressBar) creditLayout.findViewById(android.R.id.progress)).setProgress(0);
                ((ProgressBar) creditLayout.findViewById(android.R.id.progress)).setProgress(perc);

                creditCardsView.addView(creditLayout);

                count++;

                // Stops after four rows even if more brands exist.
                if (count == 4) {

                    break;
                }

            }
        } else {
            creditCardsView.setVisibility(View.GONE);
        }
	}

	/**
	 * Matches the lowercased label against known brand names and returns the matching drawable id,
	 * or the default icon for anything else. "MC" and "Mastercard" both map to the Mastercard
	 * icon, and "American_Express" maps to the Amex icon.
	 */
	private int getCard(String card) {

		String name = R.drawable.core_card_icon_default_color + "";

		if ("visa".equals(card.toLowerCase())) {
			name = R.drawable.core_card_icon_visa_color + "";

		} else if ("mastercard".equals(card.toLowerCase()) || "mc".equals(card.toLowerCase())) {
			name = R.drawable.core_card_icon_mastercard_color + "";

		} else if ("american express".equals(card.toLowerCase()) || "american_express".equals(card.toLowerCase())) {
			name = R.drawable.core_card_icon_amex_color + "";

		} else if ("jcb".equals(card.toLowerCase())) {
			name = R.drawable.core_card_icon_jcb_color + "";

		} else if ("discover".equals(card.toLowerCase())) {
			name = R.drawable.core_card_icon_discover_color + "";

		}

		// The id was stored as a decimal string, so parsing it gives back the same resource id.
		return Integer.parseInt(name);
	}

	/**
	 * Shows the first page's title; onPageSelected changes it when the user swipes.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AppLog.d(TAG, "onActivityCreated", "started");

        // Adds title
        setTitle(getString(titles[0]));
	}

    /**
     * Rebuilds every section from local data: counters, pager pages, the transaction list, then
     * the card rows. The card rows are cleared first because populateCreditCards appends.
     */
    private void updateAll() {
        populateCounters();
        dashboardPagerAdapter.notifyDataSetChanged();
        updateLatestTransactions();
        creditCardsView.removeAllViews();
        populateCreditCards();
    }

	@Override
	public void onResume() {
		AppLog.d(TAG, "onResume", "started");
		super.onResume();

		((MainActivity) getActivity()).selectMenu(0);
		((MainActivity) getActivity()).setCurrentPosition(0);

		// Transactions Observable
		controlApplication = ((ControlApplication) getActivity().getApplication());

		// Update Data
		getTransactions();

		// Check if afterPause
		if (afterPause) { 
            updateAll();
		}

		// Turn off afterPause
		afterPause = false;

	}

	@Override
	public void onPause() {
		// Turn on afterPause
		afterPause = true;

		super.onPause();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.dashboard_menu, menu);
        MenuItem item = menu.findItem(R.id.action_transaction_new);
        // Uses a font icon tinted with the action bar item colour and sized for the action bar.
        item.setIcon(new IconDrawable(getActivity(), FontAwesomeIcons.fa_credit_card)
                .colorRes(R.color.action_bar_item)
                .actionBarSize());

	}

    @Override
    public void onPrepareOptionsMenu (Menu menu) {
        // The new-transaction action is hidden and disabled while activeAccountIsPaypal is true,
        // and restored otherwise.
        MenuItem item = menu.findItem(R.id.action_transaction_new);
        if(AccountsService.activeAccountIsPaypal()) {
            item.setVisible(false);
            item.setEnabled(false);
        } else {
            item.setVisible(true);
            item.setEnabled(true);
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean response;

		// Logs the click even when offline; the dialog opens only with an internet connection,
		// otherwise a toast explains why.
		if (item.getItemId() == R.id.action_transaction_new) {

			AnalyticsUtils.trackEvent(getActivity().getApplication(),
                    getString(R.string.category_clicks),
                    getString(R.string.action_click),
                    getString(R.string.event_new_transaction));

			if (ConnectionUtils.isConnectedToInternet(getActivity())) {
				newTransaction();

			} else {
				Toast.makeText(getActivity(), getActivity().getString(R.string.error_no_internet_transaction), Toast.LENGTH_LONG).show();

			}

			response = true;

		} else if (item.getItemId() == R.id.action_refresh_transactions) {

			if (ConnectionUtils.isConnectedToInternet(getActivity())) {

                // Arguments are an empty title, the message, indeterminate and cancelable. The
                // dialog is created once and reused on later refreshes.
                if(mProgress == null) {
                    mProgress = ProgressDialog.show(getActivity(), "", "Retrieving new transactions...", true, true);
                }
                else {
                    mProgress.show();
                }

				// Refresh always collects, unlike updateData, which collects only when its flags
				// are set.
				getTransactions();

			} else {
				Toast.makeText(getActivity(), getActivity().getString(R.string.error_no_internet), Toast.LENGTH_LONG).show();
			}

			response = true;

		} else { 
			response = super.onOptionsItemSelected(item);
		}

		return response;
	}

	/**
	 * Both branches show the dialog; in DEV mode a log line is added first.
	 */
	public void newTransaction() {

		if (Constants.DEV) {
			AppLog.d(TAG, "newTransaction", "Application in DEVELOPMENT mode");

			showNewTransactionDialog();
		} else {

			showNewTransactionDialog();
		}

	}

	private void showNewTransactionDialog() {

		// Create an instance of the dialog fragment and show it
		FragmentManager fm = getActivity().getSupportFragmentManager();
		NewTransactionDialogFragment df = new NewTransactionDialogFragment();

		// Results come back to this fragment's onActivityResult with DIALOG_FRAGMENT as the
		// request code.
		df.setTargetFragment(this, DashboardFragment.DIALOG_FRAGMENT);
		// The tag names the dialog inside the activity's fragment manager.
		df.show(fm, "newTransactionDialog");

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLog.d(TAG, "onActivityResult", "start");

		// The result code is ignored; any return from the dialog triggers a full rebuild.
		switch (requestCode) {
		case DIALOG_FRAGMENT:

			updateAll();

			break;

		default:
			break;
		}

	}

	/**
	 * Repeats the query and row building of populateLatestTransactions, but reuses tes, container,
	 * the adapter and the list it stored. Calling this first would fail on those null fields.
	 */
	private void updateLatestTransactions() {

		List<TransactionEvent> temp;

        if (AccountUtils.isFreemiumUser(getActivity())) {
            temp = tes.getLastDayTransactions();
        } else {
            temp = tes.getLatestTransactions(7);
        }

		// Refilled in place so the list the adapter already holds stays the same object.
		transactions.clear();
		transactions.addAll(temp);

        AppLog.d(TAG, "updateLatestTransactions", "transactions.size(): " + transactions.size());

		transactionsAdapter.setList(transactions);

		if (transactionsAdapter.getCount() > 0) {

			mRootView.findViewById(R.id.noTransactionsView).setVisibility(View.GONE);
			// Clears the old rows before rebuilding, so repeated updates do not stack duplicates.
			container.removeAllViews();

			AppLog.d(TAG, "transactionsAdapter.getCount", "transactions.size(): " + transactionsAdapter.getCount());

			itemView = null;

			// Same rules as the first build: alternating backgrounds from the even drawable, a
			// divider after every row but the last, and a click listener bound to each row's own
			// transaction.
			for (int i = 0; i < transactionsAdapter.getCount(); i++) {
				itemView = transactionsAdapter.getView(i, null, null);
				itemView.setTag(transactionsAdapter.getItem(i));

				final TransactionEvent transaction = transactions.get(i);

				itemView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startTransactionDetailsActivity(transaction.getAccountId(),
                                transaction.getTransactionId(), transaction.getService());
					}
				});

				itemView.setClickable(true);

				int itemBackground = R.drawable.selectable_background_control;
				if (i % 2 == 0) {
					itemBackground = R.drawable.selectable_background_control_even;
				}
				UIUtils.updateBackgroundResourceWithRetainedPadding(itemView,itemBackground);

				AppLog.d(TAG, "container.addView", "count: " + i);

				container.addView(itemView);

                if (i < transactionsAdapter.getCount() - 1) {
                    View divider = mInflater.inflate(R.layout.container_diviver_item, container, false);
                    container.addView(divider);
                }

			}
			// Hide message and show list
			mRootView.findViewById(R.id.latestTransactionsContainer).setVisibility(View.VISIBLE);
			mRootView.findViewById(R.id.noTransactionsView).setVisibility(View.GONE);

		} else {

			AppLog.d(TAG, "transactionsAdapter.getCount", "transactions.size(): " + transactionsAdapter.getCount());

            // Hide list and show message
			mRootView.findViewById(R.id.latestTransactionsContainer).setVisibility(View.GONE);
			mRootView.findViewById(R.id.noTransactionsView).setVisibility(View.VISIBLE);

		}

	}

	/**
	 * Passes the account id, transaction id and service as extras named "accountId",
	 * "transactionId" and "service", then applies the app's activity transition.
	 */
	private void startTransactionDetailsActivity(Long accountId, String transactionId, String service) {
		Intent intent = new Intent(getActivity().getBaseContext(),
				TransactionDetailsActivity.class);
		intent.putExtra("accountId", accountId);
		intent.putExtra("transactionId", transactionId);
		intent.putExtra("service", service);

		Activity activity = getActivity();
		activity.startActivity(intent);
		UIUtils.overrideActivityTransition(activity);
	}

	/**
	 * Computes one of four counts for the current day in call, and onSuccess writes it into the
	 * TextView it was given.
	 */
	private class LoadCountSafeAsync extends SafeAsyncTask<Integer>{

        private TransactionEventService mService;
        private TextView mTextView;
        private int mWhich;

        private static final int ORIGIN_APPROVED = 1;

        public static final int ORIGIN_DECLINED  = 2;

        private static final int ORIGIN_REFUNDED = 3;

        private static final int ORIGIN_DISPUTED = 4;

        public LoadCountSafeAsync(TextView textView, TransactionEventService tes, int which) {
            mTextView = textView;
            mService = tes;
            mWhich = which;
        }


        @Override
        public Integer call() throws Exception {
            // Both bounds come from the same current time, then are divided by 1000 to turn
            // milliseconds into seconds, so 1,700,000,000,000 ms becomes 1,700,000,000.
            Date beginOfDay = DateUtils.getStartOfTheDay(new Date());
            Date endOfDay = DateUtils.getEndOfTheDay(new Date());

            // Any code other than 1, 2 or 3 falls through to getTotalUncaptured, so
            // ORIGIN_DISPUTED shows the uncaptured total. ORIGIN_DECLINED counts both declined and
            // failed.
            return (mWhich == ORIGIN_APPROVED) ?
                    mService.getTotalApproved(beginOfDay.getTime()/1000, endOfDay.getTime()/1000)
                    : (mWhich == ORIGIN_DECLINED) ?
                    mService.getTotalDeclinedAndFailed(beginOfDay.getTime()/1000, endOfDay.getTime()/1000)
                    : (mWhich == ORIGIN_REFUNDED) ?
                    mService.getTotalRefunded(beginOfDay.getTime()/1000, endOfDay.getTime()/1000)
                    : mService.getTotalUncaptured(beginOfDay.getTime()/1000, endOfDay.getTime()/1000);

        }

        @Override
        protected void onSuccess(Integer result) throws Exception {
            // The count is padded with a space on each side.
            mTextView.setText(" " + result + " ");
        }

    }

    /**
     * Only stores the values; they are acted on in onViewCreated, so this must be called before
     * the view is created.
     */
    public void setTransactionDetails(Long accountId, String transactionId, String transactionService) {
        mAccountId = accountId;
        mTransactionId = transactionId;
        mTransactionService = transactionService;
        mHasTransactionDetails = true;
    }

}
