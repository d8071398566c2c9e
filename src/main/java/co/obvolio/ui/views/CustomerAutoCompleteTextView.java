package co.obvolio.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;

import co.obvolio.ui.fragment.dialog.NewTransactionDialogFragment;

/**
 * Customer field of the new-transaction dialog. A back press while the soft keyboard shows is
 * taken by the keyboard before any key listener sees it, so it is caught here and hands the
 * dialog back its other fields.
 */
public class CustomerAutoCompleteTextView extends AutoCompleteTextView {

    private NewTransactionDialogFragment mDialog;

    public CustomerAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDialog(NewTransactionDialogFragment dialog) {
        mDialog = dialog;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // This acts only on the key-up of back, with a dialog set and this field focused. Every
        // other event goes on to the keyboard as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && mDialog != null && hasFocus()) {
            mDialog.hideKeyboard();
            clearFocus();
            mDialog.showFieldsOverCustomer();
            // Returning true stops the keyboard from also handling this back press.
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
