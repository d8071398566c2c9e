/*
 * Carries a PIN entry status and the number of digits entered. It can turn any PinInformation, not
 * only this class, into centered, localized display lines for a screen of a given width.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.paymentdetails.PinInformation;
import io.mpos.paymentdetails.PinInformationStatus;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationServer;

import java.util.Locale;

/**
 * The default implementation of the {@link io.mpos.paymentdetails.PinInformation} interface.
 */
public class DefaultPinInformation implements PinInformation {

    PinInformationStatus mPinInformationStatus;
    int mDigits;

    public DefaultPinInformation(PinInformationStatus status, int digits) {
        this.mPinInformationStatus = status;
        this.mDigits = digits;
    }

    /**
     * Builds a digit mask from the digit count, then picks the prompt by status. COMPLETED shows
     * PIN_OK without the mask, while INCORRECT, STARTED, UPDATED and LAST_TRY pass the mask as an
     * argument. Any other status returns null, and a null status makes the switch throw a
     * NullPointerException.
     */
    public static String[] constructPINEntryText(PinInformation pinInformation, int width, Locale locale) {
        String digits = "";
        // With zero or a negative count the mask stays empty. For example, 3 digits gives a string
        // filled from "*" by Helper, and 0 gives "".
        if (pinInformation.getDigits() > 0) {
            digits = Helper.fillStringWithCharacter(pinInformation.getDigits(), "*");
        }
        String[] result = null;
        switch (pinInformation.getStates()) {
            case COMPLETED:
                result = LocalizationServer.getInstance().getCenteredLocalizationArray(locale, width, LocalizationPrompt.PIN_OK);
                break;
            case INCORRECT:
                result = LocalizationServer.getInstance().getCenteredLocalizationArray(locale, width, LocalizationPrompt.PIN_INCORRECT, digits);
                break;
            case STARTED:
            case UPDATED:
                result = LocalizationServer.getInstance().getCenteredLocalizationArray(locale, width, LocalizationPrompt.PIN_STATUS, digits);
                break;
            case LAST_TRY:
                result = LocalizationServer.getInstance().getCenteredLocalizationArray(locale, width, LocalizationPrompt.PIN_LAST_TRY, digits);
                break;
        }
        return result;
    }

    @Override
    public int getDigits() {
        return mDigits;
    }

    @Override
    public PinInformationStatus getStates() {
        return mPinInformationStatus;
    }

    @Override
    public String toString() {
        return "DefaultPinInformation{" +
                "mPinInformationStatus=" + mPinInformationStatus +
                ", mDigits=" + mDigits +
                '}';
    }
}
