package co.obvolio.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import co.obvolio.R;
import co.obvolio.reskin.ui.charges.ChargeDetailsFragment;
import co.obvolio.reskin.ui.charges.RefundReleaseCaptureFragment;
import co.obvolio.ui.fragment.TransactionDetailsFragment;
import co.obvolio.utils.PreferenceUtils;
import co.obvolio.utils.UIUtils;

/**
 * Charge details for the extras "accountId", "transactionId" and "service": ChargeDetailsFragment
 * (new design) or TransactionDetailsFragment. Refund/release/capture and invoice screens are pushed
 * on top with startFragment. Finishes with RESULT_OK once an action changed the charge.
 */
public class TransactionDetailsActivity extends ControlActivity {

	/**
	 * This holds either details fragment, and both implement the listener so that
	 * onActionCompleted reaches either one.
	 */
	private RefundReleaseCaptureFragment.RefundReleaseCaptureFragmentListener mDetails;
	/** True while the refund/release/capture screen is shown. */
	private boolean mRefund = false;
	/**
	 * This becomes true once any action has succeeded and stays true. It turns the result into
	 * RESULT_OK when the activity is left.
	 */
	private boolean mChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.layout_container);

		// A missing extra gives 0, which is boxed to Long for the setters.
		Long accountId = getIntent().getLongExtra("accountId", 0L);
		String transactionId = getIntent().getStringExtra("transactionId");
		String service = getIntent().getStringExtra("service");

		if (PreferenceUtils.NEW_DESIGN) {
			ChargeDetailsFragment fragment = new ChargeDetailsFragment();
			fragment.setAccountId(accountId);
			fragment.setTransactionId(transactionId);
			fragment.setService(service);
			mDetails = fragment;
		} else {
			TransactionDetailsFragment fragment = new TransactionDetailsFragment();
			fragment.setAccountId(accountId);
			fragment.setTransactionId(transactionId);
			fragment.setService(service);
			mDetails = fragment;
		}
		// The root screen goes in without a back-stack entry and without animation, and any
		// existing back stack is cleared.
		startFragment((Fragment) mDetails, false, 0);
	}

	public void setRefund(boolean refund) {
		mRefund = refund;
	}

	/** Called by RefundReleaseCaptureFragment when its action succeeded: the details reload. */
	public void onActionCompleted(RefundReleaseCaptureFragment.Action action) {
		mChanged = true;
		// The action screen is done, so back again follows only the back stack.
		mRefund = false;
		mDetails.onActionCompleted(action);
	}

	@Override
	public void onBackPressed() {
		// The result is set on every back press, before deciding whether the activity ends.
		setResult(mChanged ? RESULT_OK : RESULT_CANCELED);
		if (mRefund || getSupportFragmentManager().getBackStackEntryCount() > 0) {
			// Leaves the pushed refund/release/capture or invoice screen.
			mRefund = false;
			super.onBackPressed();
		} else {
			finish();
			UIUtils.overrideActivityTransition(this);
		}
	}

	// animation: 1 slides forward, -1 slides back, anything else uses no custom animation
	public void startFragment(Fragment f, boolean addToBackstack, int animation) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		if (animation == 1) {
			// The order is enter, exit, pop-enter, pop-exit, so popping reverses the forward
			// slide.
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
		if (animation == -1) {
			// This is the mirror of the forward set, so popping slides forward.
			ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
		}

		ft.replace(R.id.frame_container, f);

		if (addToBackstack) {
			ft.addToBackStack("frame");
		} else {
			// A fragment without a back-stack entry becomes the new root. Every entry is popped
			// first, so back then leaves the activity.
			fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		ft.commit();
	}
}
