/*
 * Lets the user enter a chip and PIN reader serial number in a preference dialog, registers it
 * through two chained async tasks, and saves it only when both succeed. Tapping Register calls
 * createMerchant, which locks the input, shows progress and runs PayworksCreateMerchantAsync. Its
 * success callback starts LinkPayworksAsync with values from the active account, and onLinkSuccess
 * stores the serial, updates the summary and closes the dialog. A failure at either step hides the
 * progress bar, shows an error and unlocks the input for a retry. The view fields and
 * preferenceUtils are only set in onBindDialogView, so every callback depends on that having run
 * first.
 */
package co.obvolio.ui.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.obvolio.R;
import co.obvolio.api.net.response.ErrorResponse;
import co.obvolio.async.LinkPayworksAsync;
import co.obvolio.async.PayworksCreateMerchantAsync;
import co.obvolio.services.AccountsService;
import co.obvolio.utils.PreferenceUtils;

/**
 * Custom DialogPreference for entering a chip and PIN reader serial number
 */
public class PayworksDialogPreference extends DialogPreference
        implements PayworksCreateMerchantAsync.PayworksCreateMerchantListener, LinkPayworksAsync.LinkPayworksListener {

    private static final String TAG = "PayworksDialog";

    /**
     * Kept from the constructor and used for string resources, PreferenceUtils and both async
     * tasks.
     */
    private Context context;

    private TextView textRegister;
    private Button buttonCancel;
    private Button buttonRegister;
    private ProgressBar registerProgress;
    private EditText editSN;
    /**
     * Assigned only in onBindDialogView; the click handler and the link callbacks read and write
     * the stored serial through it.
     */
    private PreferenceUtils preferenceUtils;


    public PayworksDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.dialogpreference_payworks);
        this.context = context;
    }

    public PayworksDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setDialogLayoutResource(R.layout.dialogpreference_payworks);
        this.context = context;
    }


    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
      // To disable builder built in buttons
        builder.setTitle(R.string.pref_chip_and_pin_reader);
        // Clearing the default buttons leaves the layout's Cancel and Register buttons as the only
        // controls, so Register can keep the dialog open while registration runs.
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    public void onBindDialogView(View view) {

        editSN = (EditText) view.findViewById(R.id.edit_device_sn);
        registerProgress = (ProgressBar) view.findViewById(R.id.device_registering_bar);
        textRegister = (TextView) view.findViewById(R.id.device_registering_text);

        // Get SN
        preferenceUtils = PreferenceUtils.getInstance(context);
        // Pre-fills the field with the serial stored under "pref_chip_and_pin_reader".
        editSN.setText(preferenceUtils.getString("pref_chip_and_pin_reader"));

        // Cancel button
        buttonCancel = (Button) view.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without storing anything.
                getDialog().dismiss();
            }
        });

        // Register Button
        buttonRegister = (Button) view.findViewById(R.id.buttonRegister);
        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String readerSN = editSN.getText().toString();
                // An empty or unchanged entry closes the dialog with no network call; for example,
                // with "A1" stored, entering "A1" just dismisses.
                if (readerSN.equals(preferenceUtils.getString("pref_chip_and_pin_reader"))
                    || readerSN.equals("")) {
                    getDialog().dismiss();
                }
                else {
                    createMerchant(readerSN);
                }
            }
        });
        super.onBindDialogView(view);
    }

    /**
     * Disabling the field matters because onCheckStatusSuccess and onLinkSuccess re-read its text,
     * so it stays the serial passed to the first task.
     */
    private void createMerchant(String readerSN) {

        editSN.setEnabled(false);
        buttonRegister.setEnabled(false);
        textRegister.setVisibility(View.VISIBLE);
        textRegister.setText(context.getResources().getString(R.string.pref_device_registering));
        registerProgress.setVisibility(View.VISIBLE);

        // This instance is the listener, so the result arrives in onCheckStatusSuccess or
        // onCheckStatusFailed.
        PayworksCreateMerchantAsync payworksAsync = new PayworksCreateMerchantAsync(context, this, readerSN);
        payworksAsync.execute();
    }


    //////////////////////////////////////////////////////////////////////////////////////////
    // PayworksCreateMerchantAsync.PayworksCreateMerchantListener
    //////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCheckStatusSuccess() {
        Log.d(TAG , "getMerchantId: " + AccountsService.getActiveAccount().getMerchantId());

        // The second task takes the stored login email, the active account's id, merchant id and
        // merchant key as read at callback time, and the still-locked serial field.
        LinkPayworksAsync linkPayworksAsync = new LinkPayworksAsync(context,
                preferenceUtils.getString("pref_user_logged_email"),
                AccountsService.getActiveAccount().getAccountId(),
                AccountsService.getActiveAccount().getMerchantId(),
                AccountsService.getActiveAccount().getMerchantKey(),
                editSN.getText().toString()
        );

        // The result arrives in onLinkSuccess or onLinkFailed.
        linkPayworksAsync.setListener(this);
        linkPayworksAsync.execute();
    }

    @Override
    public void onCheckStatusFailed(Exception e) {
        Log.d(TAG, "createMerchant exeption: "+ e.toString());
        // Error text stays visible while the controls are re-enabled, so the user can edit the
        // serial and try again.
        registerProgress.setVisibility(View.INVISIBLE);
        textRegister.setText(context.getResources().getString(R.string.pref_device_registering_error));
        editSN.setEnabled(true);
        buttonRegister.setEnabled(true);
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // LinkPayworksAsync.LinkPayworksListener
    //////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onLinkSuccess() {
        registerProgress.setVisibility(View.INVISIBLE);
        textRegister.setText(context.getResources().getString(R.string.pref_device_is_registered));

        String readerSN = editSN.getText().toString();
        // The serial is persisted only here, after both tasks succeed.
        preferenceUtils.storeString("pref_chip_and_pin_reader", readerSN);
        // The preference summary then shows the new serial.
        setSummary(readerSN);

        // The dialog may already be closed when the task finishes, in which case getDialog returns
        // null.
        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    @Override
    public void onLinkFailed(ErrorResponse e) {
        Log.d(TAG, "createMerchant exeption: "+ e.toString());
        // Same recovery as a failed first step.
        registerProgress.setVisibility(View.INVISIBLE);
        textRegister.setText(context.getResources().getString(R.string.pref_device_registering_error));
        editSN.setEnabled(true);
        buttonRegister.setEnabled(true);
    }
}
