package io.mpos.ui.shared;

import android.app.Activity;
import android.content.Intent;

import io.mpos.provider.ProviderMode;
import io.mpos.transactions.parameters.TransactionParameters;
import io.mpos.ui.shared.model.MposUiConfiguration;

/**
 * Stand-in for the card-reader SDK's UI library (not served): keeps the provider mode, merchant
 * credentials and configuration, and makes the intent that runs a charge in its own activity.
 */
public class MposUi {

    public static final int RESULT_CODE_APPROVED = 2001;
    public static final int RESULT_CODE_FAILED = 2002;

    private static MposUi instance;

    private final ProviderMode providerMode;
    private final String merchantIdentifier;
    private final String merchantSecretKey;
    private final MposUiConfiguration configuration = new MposUiConfiguration();
    private TransactionParameters transactionParameters;

    private MposUi(ProviderMode providerMode, String merchantIdentifier, String merchantSecretKey) {
        this.providerMode = providerMode;
        this.merchantIdentifier = merchantIdentifier;
        this.merchantSecretKey = merchantSecretKey;
    }

    public static MposUi initialize(Activity activity, ProviderMode providerMode, String merchantIdentifier,
                                    String merchantSecretKey) {
        instance = new MposUi(providerMode, merchantIdentifier, merchantSecretKey);
        return instance;
    }

    public static MposUi getInitializedInstance() {
        return instance;
    }

    public MposUiConfiguration getConfiguration() {
        return configuration;
    }

    public Intent createTransactionIntent(TransactionParameters transactionParameters) {
        this.transactionParameters = transactionParameters;
        return new Intent().setClassName("co.obvolio", "io.mpos.ui.shared.TransactionActivity");
    }

    public ProviderMode getProviderMode() {
        return providerMode;
    }

    public String getMerchantIdentifier() {
        return merchantIdentifier;
    }

    public String getMerchantSecretKey() {
        return merchantSecretKey;
    }

    public TransactionParameters getTransactionParameters() {
        return transactionParameters;
    }
}
