package co.obvolio.services;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import co.obvolio.R;
import co.obvolio.ui.fragment.dialog.ExceededTrialDialogFragment;
import co.obvolio.utils.AccountUtils;

/**
 * The plan gate of the paid ("pro") features, for code that holds no context of its own.
 */
public class SaaSService {

    private static Context context;

    public static void init(Context appContext) {
        context = appContext;
    }

    public static boolean isFreemiumUser() {
        return AccountUtils.isFreemiumUser(context);
    }

    /** Tells a free-plan user that the feature needs a paid plan. */
    public static void showProAlert(FragmentActivity activity) {
        Bundle bundle = new Bundle();
        bundle.putString("message", activity.getString(R.string.txt_pro_feature));
        ExceededTrialDialogFragment fragment = new ExceededTrialDialogFragment();
        fragment.setArguments(bundle);
        fragment.show(activity.getSupportFragmentManager(), "Pro feature");
    }
}
