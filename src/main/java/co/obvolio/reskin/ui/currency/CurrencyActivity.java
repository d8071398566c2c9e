/*
 * Hosts the currency picker. It reads the current code from the "currency" extra and places a
 * CurrencyFragment in the container. It finishes with a result: the fragment calls returnCurrency
 * when a row is tapped, which sends back RESULT_OK with the chosen code under the same "currency"
 * key, while Back ends with RESULT_CANCELED and no code.
 */
package co.obvolio.reskin.ui.currency;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import co.obvolio.R;
import co.obvolio.ui.ControlActivity;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.UIUtils;

public class CurrencyActivity extends ControlActivity {

    private static String TAG = CurrencyActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setProgressBarVisibility(true);

        setContentView(R.layout.layout_container);

        final CurrencyFragment fragment = new CurrencyFragment();
        // The fragment reads this value in onCreateView to mark the active row, so it must be set
        // before the transaction is committed.
        fragment.setCurrentCurrency(getIntent().getStringExtra("currency"));

        final FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.frame_container, fragment);
        // Pops every back-stack entry, the first one included. The replace itself is not added to
        // the back stack, so Back is never consumed by a fragment pop here.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentTransaction.commit();

        AnalyticsUtils.trackView("Change Currency");
    }

    public void returnCurrency(String currency)
    {
        final Intent returnIntent = new Intent();
        returnIntent.putExtra("currency", currency);
        setResult(RESULT_OK, returnIntent);
        finish(); // kill CurrencyActivity
    }

    @Override
    public void onBackPressed() {
        UIUtils.overrideActivityTransition(this);
        final Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);
        this.finish(); // kill CurrencyActivity
    }
}
