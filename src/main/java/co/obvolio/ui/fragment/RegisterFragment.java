/*
 * Sign-up form inside SignupLoginConnectActivity, which it casts its host to. onCreateView wires
 * kerned labels, a clickable terms link, live field validators and the Enter/Done key. signUp()
 * checks that both fields are filled, then runs SignUpAsync. Its listener either hands the result
 * to the activity's signUp and analytics identify, or shows a toast and logs the failure. Both
 * sign-in labels delegate to the activity's showNext.
 */
package co.obvolio.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.obvolio.R;
import co.obvolio.api.net.ApiException;
import co.obvolio.api.net.response.SignUpResponse;
import co.obvolio.async.SignUpAsync;
import co.obvolio.ui.SignupLoginConnectActivity;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.UIUtils;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Represents the registration part of the signup activity.
 *
 */
public class RegisterFragment extends Fragment implements View.OnClickListener {
	
	private static String TAG = "RegisterFragment";
	private SignupLoginConnectActivity fActivity;
	
	private Button mBtnSignUp;
	private EditText mTextEmail;
	private EditText mTextPassword;
	private ProgressBar mProgress;
	private TextView mTxtTerms;
	private TextView mTxtAlreadyHaveAccount;
	private TextView mTxtSignIn;
	private CheckBox mChkAgree;
	private RelativeLayout layout;
	
	/** In order to show error icons and reuse them 
	 * it's necessary to create two iconDrawables
	 * once and reuse it */
	private IconDrawable mErrorIcon;
	private IconDrawable mOkIcon;
	/**
	 * Letter-spacing value passed to UIUtils.applyKerning for the three label texts.
	 */
	private float kerning = (float) 0.5;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLog.v(TAG,"onCreateView","started");
		// Hosting in any other activity type fails this cast with ClassCastException.
		fActivity = (SignupLoginConnectActivity) super.getActivity();
		layout = (RelativeLayout) inflater.inflate(R.layout.fragment_register, container, false);
		mTextEmail = (EditText) layout.findViewById(R.id.txtEmail);
		mTextPassword = (EditText) layout.findViewById(R.id.txtPassword);
		mTxtTerms = (TextView) layout.findViewById(R.id.txtTermsOfService);
		mTxtAlreadyHaveAccount = (TextView) layout.findViewById(R.id.txtAlreadyHaveAccount);
		mTxtSignIn = (TextView) layout.findViewById(R.id.txtSignIn);
		mBtnSignUp = (Button) layout.findViewById(R.id.btnSignUp);
		mProgress = (ProgressBar) layout.findViewById(R.id.progressBar);

		mTxtAlreadyHaveAccount.setText(UIUtils.applyKerning(getString(R.string.txt_already_have_account), kerning));
		mTxtSignIn.setText(UIUtils.applyKerning(getString(R.string.btn_sign_in), kerning));
		mBtnSignUp.setText(UIUtils.applyKerning(getString(R.string.btn_create_account), kerning));

		//Construct HTML for ToS link
		String tosLinkHTML = "<a href='" + getString(R.string.url_control_tos) + "'>" + getString(R.string.txt_tos) + "</a>";
		
		//Remove underlines from ToS hyperlink
		Spannable spannedText = Spannable.Factory.getInstance().newSpannable(Html.fromHtml(tosLinkHTML));
		Spannable processedText = UIUtils.removeUnderlines(spannedText);
		
		//Create new IconDrawables for input errors
		mErrorIcon = new IconDrawable(fActivity, FontAwesomeIcons.fa_exclamation_circle)
			.colorRes(R.color.brand_hinttext).sizeDp(20);
		mOkIcon = new IconDrawable(fActivity, FontAwesomeIcons.fa_check_circle)
			.colorRes(R.color.brand_hinttext).sizeDp(20);
		//Create input validation listeners for input errors
		mTextEmail.addTextChangedListener(new InputValidator(mTextEmail));
		mTextPassword.addTextChangedListener(new InputValidator(mTextPassword));

		//Setting ToS hyperlink text and color
		mTxtTerms.setText(processedText);
		mTxtTerms.setClickable(true);
		// Without LinkMovementMethod the link span would render but not respond to taps.
		mTxtTerms.setMovementMethod(LinkMovementMethod.getInstance());
		
		mBtnSignUp.setOnClickListener(this);
		mTxtAlreadyHaveAccount.setOnClickListener(this);
		mTxtSignIn.setOnClickListener(this);
		
		//Setup listener to allow keyboard sign up button to trigger signUp() method
		mTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			   @Override
			   public boolean onEditorAction(TextView v, int actionId,
			         KeyEvent event) {
			      // Because && binds tighter than ||, this fires on an Enter key event, or on
			      // IME_ACTION_DONE even when event is null. Returning false leaves the action
			      // unconsumed.
			      if((event!=null)&&(event.getKeyCode() == KeyEvent.KEYCODE_ENTER)||(actionId==EditorInfo.IME_ACTION_DONE)){
			          signUp(null);
			        }
			      return false;
			    }
			  });
		
		return layout;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnSignUp:{
				signUp(v);
				break;
			}
			case R.id.txtAlreadyHaveAccount:
			case R.id.txtSignIn:{
				signIn();
				break;
			}
		}
	}
	
	public void signUp(View v){
		
		AppLog.v(TAG,"signUp","started");
		// The click is tracked before any validation, so attempts with empty fields are counted
		// too.
		AnalyticsUtils.trackEvent(getActivity(), 
				getString(R.string.category_clicks),
				getString(R.string.event_create_control_account),
				null);
		
		// Only emptiness is checked. A missing email shows an error and stops; a missing password
		// only takes focus. A password InputValidator marked as weak is still submitted.
		if (mTextEmail.getText().length() == 0) {
			mTextEmail.requestFocus();
			mTextEmail.setError(getString(R.string.txt_email_missing), mErrorIcon);
			UIUtils.updateBackgroundResourceWithRetainedPadding(mTextEmail, R.drawable.rounded_edittext_witherror);

		} else {

            UIUtils.updateBackgroundResourceWithRetainedPadding(mTextEmail, R.drawable.rounded_edittext);

		if (mTextPassword.getText().length() == 0)
		{
			mTextPassword.requestFocus();
		}
		else {
			SignUpAsync.SignUpListener signUpListener = new SignUpAsync.SignUpListener() {

				@Override
				public void onSignUpFailed(Throwable error) throws RuntimeException{
					// An ApiException shows its error description. Other throwables show their
					// message, or the generic string when it is null or empty. The analytics label
					// follows the same split.
					if (error instanceof ApiException) {
						ApiException ae = (ApiException) error;
						Toast.makeText(fActivity, ae.getError().getDescription(), Toast.LENGTH_LONG).show();
                        AnalyticsUtils.trackEvent(fActivity,
                                fActivity.getString(R.string.category_control_server),
                                fActivity.getString(R.string.action_register),
                                fActivity.getString(R.string.label_connection_error));
					} else {
                        String errString = error.getMessage();
                        if(errString  != null && !errString.equals("")){
                            Toast.makeText(fActivity, errString, Toast.LENGTH_LONG).show();
                            AnalyticsUtils.trackEvent(fActivity,
                                    fActivity.getString(R.string.category_control_server),
                                    fActivity.getString(R.string.action_register),
                                    errString);
                        }else{
                            Toast.makeText(fActivity, R.string.error_unknown, Toast.LENGTH_LONG).show();
                            AnalyticsUtils.trackEvent(fActivity,
                                    fActivity.getString(R.string.category_control_server),
                                    fActivity.getString(R.string.action_register),
                                    fActivity.getString(R.string.label_unknown_error));
                        }
					}
				}

				@Override
				public void onSignUpSuccess(SignUpResponse signUpResponse) {
					// The email is re-read from the field when the reply arrives, not taken from
					// the submitted value.
					String email = mTextEmail.getText().toString();
					fActivity.signUp(signUpResponse.getDetail(), 
									signUpResponse.getAccountId(),
									email);
					AnalyticsUtils.trackEvent(fActivity,
							fActivity.getString(R.string.category_control_server),
							fActivity.getString(R.string.action_register),
							fActivity.getString(R.string.label_success));

					HashMap<String, String> traits = new HashMap<>();
					// The plan_name trait is added only when detail is non-null, while the
					// activity's signUp receives detail either way.
					if(signUpResponse.getDetail() != null){
						traits.put("plan_name",signUpResponse.getDetail().getPlanName());
					}
					AnalyticsUtils.identify(email, traits);
				}
				
			};
			SignUpAsync signUpAsync = new SignUpAsync(fActivity, 
					signUpListener, "", 
					mTextEmail.getText().toString(), 
					mTextPassword.getText().toString());
			// Runs in the background; the result comes back only through signUpListener.
			signUpAsync.execute();
		}
		}
		
	}
	
	private void signIn(){
		// Both sign-in labels route here through onClick.
		fActivity.showNext();
	}

	/**
	 * Validation filter added to appropriate EditText, listen for changes in corresponding view
	 * and respond. Pass in the view with its unique ID (for the switch).
	 */
	private class InputValidator implements TextWatcher {

		private EditText et;

		private InputValidator(EditText editText ) {
			et = editText;
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            switch (et.getId()) {
                case R.id.txtPassword: {

					// An empty field clears the error. Otherwise the whole text must be at least 8
					// characters, excluding line terminators, and contain an ASCII lowercase and
					// an ASCII uppercase letter. "abcdefgH" passes, "abcdefgh" fails with no
					// uppercase, and "Ab" fails on length.
					if (charSequence.length() == 0) {
						et.setError(null);
						UIUtils.updateBackgroundResourceWithRetainedPadding(et, R.drawable.rounded_edittext);
					} else if (Pattern.matches(".{8,}+", charSequence)
							&& Pattern.matches(".*[a-z].*", charSequence)
							&& Pattern.matches(".*[A-Z].*", charSequence)) {
						// Clears the error message while passing mOkIcon as the icon.
						et.setError(null, mOkIcon);
						UIUtils.updateBackgroundResourceWithRetainedPadding(et, R.drawable.rounded_edittext);
					} else {
						et.setError(getString(R.string.txt_password_too_weak), mErrorIcon);
						UIUtils.updateBackgroundResourceWithRetainedPadding(et, R.drawable.rounded_edittext_witherror);
					}
					break;
				}

				case R.id.txtEmail: {
					// The email error is only cleared here, never set; emptying the field again
					// leaves the state unchanged until signUp() checks it.
					if (charSequence.length() != 0) {
						et.setError(null);
						UIUtils.updateBackgroundResourceWithRetainedPadding(et, R.drawable.rounded_edittext);
					}
				}
				break;
             }
        }

		public void afterTextChanged(Editable editable) {

		}
	}


}
