/*
 * Event that carries a text update for the accessory display, made of the text lines, the update
 * type and a support object. dispatch passes all three to a ProviderComponentListener's
 * onDisplayUpdate. For a PIN update that arrives without text, dispatch first builds the PIN entry
 * text, 40 wide and in the default locale, from the PIN information in the support object.
 */
package io.mpos.shared.events.providercomponent;

import io.mpos.accessories.displayupdate.DisplayUpdateSupport;
import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.accessories.displayupdate.PINDisplayUpdateSupport;
import io.mpos.provider.listener.ProviderComponentListener;
import io.mpos.shared.paymentdetails.DefaultPinInformation;
import io.mpos.shared.provider.AbstractProvider;

public final class AccessoryDisplayedTextUpdateBusEvent extends ProviderComponentEvent {

    String[] mDisplayedText;
    DisplayUpdateType mDisplayUpdateType;
    DisplayUpdateSupport mDisplayUpdateSupport;

    public AccessoryDisplayedTextUpdateBusEvent(String[] displayedText, DisplayUpdateType displayUpdateType, DisplayUpdateSupport displayUpdateSupport) {
        mDisplayedText = displayedText;
        mDisplayUpdateType = displayUpdateType;
        mDisplayUpdateSupport = displayUpdateSupport;
    }

    @Override
    public void dispatch(ProviderComponentListener listener) {
        // With a null listener nothing happens, and the PIN text is not built either.
        if (listener != null) {
            // The cast expects every PIN update to carry a PINDisplayUpdateSupport. The built text
            // is stored in the field, so later dispatches reuse it and getDisplayedText returns it
            // from then on, though it still returns null before the first dispatch.
            if (mDisplayUpdateType == DisplayUpdateType.PIN && mDisplayedText == null) {
                mDisplayedText = DefaultPinInformation.constructPINEntryText(((PINDisplayUpdateSupport) mDisplayUpdateSupport).getPinInformation(), 40, AbstractProvider.DefaultLocale);
            }
            listener.onDisplayUpdate(mDisplayedText, mDisplayUpdateType, mDisplayUpdateSupport);
        }
    }

    public DisplayUpdateSupport getDisplayUpdateSupport() {
        return mDisplayUpdateSupport;
    }

    public String[] getDisplayedText() {
        return mDisplayedText;
    }

}
