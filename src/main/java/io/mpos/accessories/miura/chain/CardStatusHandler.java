/*
 * Watches for a card being presented or a key pressed on the reader, and reports either one as a
 * card type or a cancel reason to a CardStatusListener2. sendRequest starts card detection, after
 * which unsolicited card-status and key-press messages arrive in onResponse. Each message is
 * checked, mapped and forwarded, and any abnormal message is reported as a generic error through
 * notifyError.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.callbacks.CardStatusListener2;
import io.mpos.accessories.miura.messages.MiuraCommand;
import io.mpos.accessories.miura.messages.commands.CardDetectionCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.unsolicited.MiuraUnsolicitedCardStatusChanged;
import io.mpos.accessories.miura.messages.unsolicited.MiuraUnsolicitedKeyPressed;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule.CancelReason;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule.CardType;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.paymentdetails.MagstripeInformation;

public final class CardStatusHandler extends AbstractMiuraChainHandler {

	private final CardStatusListener2 listener;
	/**
	 * When false, the confirm key is ignored instead of being reported as an opt-out.
	 */
	private boolean optOutAllowed;

	public CardStatusHandler(MiuraPaymentAccessory accessory, CardStatusListener2 listener, boolean optOutAllowed) {
		super(accessory, null);
		this.listener = listener;
		this.optOutAllowed = optOutAllowed;
	}

	@Override
	public void notifyError(DefaultMposError error) {
		if (this.listener != null) {
			this.listener.onError(this, error);
		}
	}

	@Override
	public Class[] getResponseClasses() {
		return new Class[]{
				MiuraUnsolicitedCardStatusChanged.class,
				MiuraUnsolicitedKeyPressed.class
		};
	}

	@Override
	public void sendRequest() {
		MiuraCommand card = new CardDetectionCommand((byte) 29)
				.toMessage();
		accessory.sendData(card.serialize());
	}

	@Override
	public void onResponse(MiuraResponse response) {
		if (response instanceof MiuraUnsolicitedCardStatusChanged) {
			if (!isNormalResponse(response)) {
				response.serialize();
				reportGenericError();
				return;
			}

			MiuraUnsolicitedCardStatusChanged res = (MiuraUnsolicitedCardStatusChanged) response;
			CardType type = CardType.UNKNOWN;

			// The order of checks matters. A chip inserted with a contactless field present counts
			// as EMV, and a chip alone counts as ICC. A swipe counts only when no chip is
			// inserted. With none of these flags set, nothing is reported.
			if (res.getIccInserted() && res.getNfcPresent()) {
				type = CardType.EMV;
			} else if (res.getIccInserted() && !res.getNfcPresent()) {
				type = CardType.ICC;
			} else if (res.getMagstripeSwiped()) {
				type = CardType.MAGSTRIPE;
			} else {
				return;
			}

			// Stays null for chip cards, so the listener gets magstripe details only for a swipe.
			MagstripeInformation magstripeInformation = null;
			if (type == CardType.MAGSTRIPE) {
				String cardholderName = res.getCardholderName();
				magstripeInformation = new MagstripeInformation(cardholderName);
				magstripeInformation.setRawTrack2(res.getRawCardData());
				magstripeInformation.setUnencryptedTrack1(res.getServiceCode());
				magstripeInformation.setUnencryptedTrack2(res.getApplicationLabel());
				magstripeInformation.setUnencryptedTrack3(res.getApplicationId());

				String pan = res.getPan();
				magstripeInformation.setSredData(pan);
				String magstripeFourDigitExpiry = res.getExpiry();
				magstripeInformation.setSredKSN(magstripeFourDigitExpiry);
				magstripeInformation.toString();
			}

			if (listener != null) {
				listener.onCardDetected(this, type, magstripeInformation);
			}

		} else if (response instanceof MiuraUnsolicitedKeyPressed) {

			if (!isNormalResponse(response)) {
				response.serialize();
				reportGenericError();
				return;
			}

			MiuraUnsolicitedKeyPressed res = (MiuraUnsolicitedKeyPressed) response;
			// Key 0x1B always reports USER_CANCELED. Key 0x0D reports USER_OPTED_OUT only when
			// optOutAllowed is set. Every other key is ignored without a callback.
			if (res.getKeyCode() == 0x1B) {
				if (this.listener != null) {
					listener.onCancel(this, CancelReason.USER_CANCELED);
				}
			} else if (res.getKeyCode() == 0x0D && optOutAllowed) {
				if (this.listener != null) {
					listener.onCancel(this, CancelReason.USER_OPTED_OUT);
				}
			}
		}

	}

	/**
	 * Detection needs no teardown here, so abort sends nothing to the reader.
	 */
	@Override
	public void abort() {
		//nothing to do
	}

}
