package io.mpos.ui.shared;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.mpos.Mpos;
import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.transactionprovider.SendReceiptListener;
import io.mpos.transactionprovider.TransactionProcess;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessWithRegistrationListener;
import io.mpos.transactionprovider.TransactionProvider;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatus;
import io.mpos.ui.shared.model.MposUiConfiguration;

/**
 * Stand-in for the card-reader SDK's UI library's charge screen (not served): runs the charge set
 * up in MposUi through the SDK's TransactionProvider with the configured terminal, shows the SDK's
 * status prompts, offers the e-mail receipt when the summary features ask for it, and finishes
 * with MposUi.RESULT_CODE_APPROVED or RESULT_CODE_FAILED. The system property
 * "mpos.mock.accessory" = true uses the SDK's mock reader instead of the configured one.
 */
public class TransactionActivity extends Activity implements TransactionProcessWithRegistrationListener {

    private TransactionProvider provider;
    private TextView status;
    private EditText email;
    private Button send;
    private Button close;
    private String transactionIdentifier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        email = new EditText(this);
        email.setHint("E-mail for the receipt");
        send = new Button(this);
        send.setText("Send receipt");
        close = new Button(this);
        close.setText("Close");
        layout.addView(status);
        layout.addView(email);
        layout.addView(send);
        layout.addView(close);
        email.setVisibility(View.GONE);
        send.setVisibility(View.GONE);
        close.setVisibility(View.GONE);
        setContentView(layout);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReceipt();
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setResult(MposUi.RESULT_CODE_FAILED);

        MposUi ui = MposUi.getInitializedInstance();
        provider = Mpos.createTransactionProvider(getApplicationContext(), ui.getProviderMode(),
                ui.getMerchantIdentifier(), ui.getMerchantSecretKey());
        // The SDK's UI library has no such switch; this stub alone reads mpos.mock.accessory, and
        // when it is true the configured terminal is replaced with the SDK's mock reader.
        AccessoryParameters terminal = Boolean.getBoolean("mpos.mock.accessory")
                ? new AccessoryParameters.Builder(AccessoryFamily.MOCK).mocked().build()
                : ui.getConfiguration().getTerminalParameters();
        provider.startTransaction(ui.getTransactionParameters(), terminal, this);
    }

    @Override
    public void onRegistered(TransactionProcess process, Transaction transaction) {
    }

    @Override
    public void onStatusChanged(TransactionProcess process, Transaction transaction, TransactionProcessDetails details) {
        show(details);
    }

    /** Shows the SDK's prompt (its key and values in the details' information) in the display's words. */
    private void show(TransactionProcessDetails details) {
        List<String> lines = new ArrayList<>();
        for (String line : details.getInformation()) {
            lines.add(line == null ? "" : line);
        }
        String[] text = lines.isEmpty() ? null : LocalizationServer.getInstance().getCenteredLocalizationArray(
                LocalizationServer.checkAndAssignLocaleWithFallbackToLanguage(Locale.getDefault()), 40, lines.get(0),
                lines.subList(1, lines.size()).toArray(new String[0]));
        status.setText(TextUtils.join("\n", text != null ? text : lines.toArray()).trim());
    }

    /** The customer signs the paper receipt. */
    @Override
    public void onCustomerSignatureRequired(TransactionProcess process, Transaction transaction) {
        // This stub always takes the signature on the paper receipt, unlike the SDK's UI library,
        // which can also let the customer sign on screen.
        process.continueWithCustomerSignatureOnReceipt();
    }

    /** The merchant says whether the customer's identity was verified. */
    @Override
    public void onCustomerVerificationRequired(final TransactionProcess process, Transaction transaction) {
        new AlertDialog.Builder(this).setMessage("Customer identity verified?").setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        process.continueWithCustomerIdentityVerified(true);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        process.continueWithCustomerIdentityVerified(false);
                    }
                }).show();
    }

    /** The customer picks the card's application. */
    @Override
    public void onApplicationSelectionRequired(final TransactionProcess process, Transaction transaction,
                                               final List<ApplicationInformation> applications) {
        CharSequence[] names = new CharSequence[applications.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = applications.get(i).getApplicationName();
        }
        new AlertDialog.Builder(this).setCancelable(false).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                process.continueWithSelectedApplication(applications.get(which));
            }
        }).show();
    }

    @Override
    public void onCompleted(TransactionProcess process, Transaction transaction, TransactionProcessDetails details) {
        TransactionStatus result = transaction != null ? transaction.getStatus() : null;
        LocalizationPrompt summary = result == TransactionStatus.APPROVED ? LocalizationPrompt.PROVIDER_APPROVED
                : result == TransactionStatus.DECLINED ? LocalizationPrompt.PROVIDER_DECLINED
                : result == TransactionStatus.ABORTED ? LocalizationPrompt.PROVIDER_ABORTED : LocalizationPrompt.PROVIDER_FAILED;
        status.setText(LocalizationServer.getInstance().getCenteredLocalizationArray(
                LocalizationServer.checkAndAssignLocaleWithFallbackToLanguage(Locale.getDefault()), 40, summary)[0].trim());
        close.setVisibility(View.VISIBLE);
        if (result == TransactionStatus.APPROVED) {
            setResult(MposUi.RESULT_CODE_APPROVED);
            transactionIdentifier = transaction.getIdentifier();
            if (MposUi.getInitializedInstance().getConfiguration().getSummaryFeatures()
                    .contains(MposUiConfiguration.SummaryFeature.SEND_RECEIPT_VIA_EMAIL)) {
                email.setVisibility(View.VISIBLE);
                send.setVisibility(View.VISIBLE);
            }
        }
    }

    private void sendReceipt() {
        send.setEnabled(false);
        provider.getTransactionModule().sendCustomerReceiptForTransaction(transactionIdentifier,
                email.getText().toString(), new SendReceiptListener() {
                    @Override
                    public void onCompleted(String identifier, MposError error) {
                        send.setEnabled(error != null);
                        status.setText(error == null ? "Receipt sent to " + email.getText() : error.getDeveloperInfo());
                    }
                });
    }
}
